package org.eclipse.emf.validation.service;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.Diagnostician;
import org.eclipse.emf.validation.model.EvaluationMode;

/**
 * Stand-in for EMF Validation's service, which runs only inside an Eclipse platform: its validators
 * hand the whole tree under an object on to EMF's Diagnostician, which runs every registered
 * constraint, so live ones are always included.
 */
public class ModelValidationService {

	private static final ModelValidationService INSTANCE = new ModelValidationService();

	public static ModelValidationService getInstance() {
		return INSTANCE;
	}

	public IBatchValidator newValidator(EvaluationMode mode) {
		return new IBatchValidator() {

			// Ignored here, while EMF Validation uses it to decide whether live constraints also
			// run in batch validation.
			@Override
			public void setIncludeLiveConstraints(boolean includeLiveConstraints) {
			}

			@Override
			public IStatus validate(EObject eObject) {
				return BasicDiagnostic.toIStatus(Diagnostician.INSTANCE.validate(eObject));
			}
		};
	}
}
