package org.jenerateit.modelaccess;

/**
 * Stand-in for the generator's service interface that hands out model accesses.
 */
public interface ModelAccessProviderI {

	ModelAccessI getModelAccess();
}
