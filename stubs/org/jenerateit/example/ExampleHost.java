/*
 * Runs the EMFText model access provider from a plain main method: logs to standard error, adds an
 * Ecore factory, loads elements from the file in args[0], prints each class name and name feature,
 * then the access's messages.
 */
package org.jenerateit.example;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.xmi.impl.EcoreResourceFactoryImpl;
import org.jenerateit.modelaccess.MessageProviderModelAccess;
import org.jenerateit.modelaccess.ModelAccessException;
import org.jenerateit.modelaccess.ModelAccessI;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

import com.gs.jenerateit.modelaccess.emftext.EMFTextModelAccessProvider;

/**
 * Example host: does the generator's part for the plug-in, as its OSGi-INF/component.xml declares
 * it, and loads the models in the zip file named by the argument.
 */
public class ExampleHost {

	public static void main(String[] args) throws IOException {
		EMFTextModelAccessProvider provider = new EMFTextModelAccessProvider();
		provider.addLogService(new LogService() {

			@Override
			public void log(int level, String message) {
				System.err.println("[" + level + "] " + message);
			}

			@Override
			public void log(int level, String message, Throwable exception) {
				this.log(level, message + ": " + exception);
			}

			@Override
			public void log(ServiceReference sr, int level, String message) {
				this.log(level, message);
			}

			@Override
			public void log(ServiceReference sr, int level, String message, Throwable exception) {
				this.log(level, message, exception);
			}
		});
		provider.startup(null);
		provider.addFactory(new EcoreResourceFactoryImpl(), Map.of("extension", "ecore"));
		ModelAccessI modelAccess = provider.getModelAccess();
		modelAccess.open();
		try (InputStream input = new FileInputStream(args[0])) {
			for (Object element : modelAccess.loadElements(input, null)) {
				EObject eObject = (EObject) element;
				EStructuralFeature name = eObject.eClass().getEStructuralFeature("name");
				System.out.println(eObject.eClass().getName() + (name == null ? "" : " " + eObject.eGet(name)));
			}
		} catch (ModelAccessException ex) {
			System.out.println(ex.getMessage() + (ex.getCause() == null ? "" : ": " + ex.getCause()));
			System.exit(1);
		}
		for (String message : ((MessageProviderModelAccess) modelAccess).getMessages()) {
			System.out.println(message);
		}
		modelAccess.close();
		provider.shutdown(null);
	}
}
