package com.gs.gapp.language.gapp.resource.gapp.analysis;

import org.eclipse.emf.common.notify.Adapter;

/**
 * Stand-in for the DSL parser bundle's reference cache, an adapter that its parser attaches to the
 * loaded objects.
 */
public interface GappReferenceCache extends Adapter {

	void clear();
}
