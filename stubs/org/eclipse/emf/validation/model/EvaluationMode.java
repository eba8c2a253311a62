package org.eclipse.emf.validation.model;

/**
 * Stand-in for EMF Validation's evaluation modes.
 */
public enum EvaluationMode {
	/**
	 * Only BATCH exists here; EMF Validation also defines LIVE.
	 */
	BATCH
}
