/*
 * An OSGi component collects Resource.Factory services under their "extension" service property
 * and creates a new EMFTextModelAccess on each request. That access gets a read-only view of the
 * live concurrent map, so factories bound or unbound later show through in accesses already handed
 * out. The log service is held in a static field so that EMFTextModelAccess can reach it. Every
 * callback except addLogService logs through it, so the log service has to be bound before the
 * others run.
 */
package com.gs.jenerateit.modelaccess.emftext;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.emf.ecore.resource.Resource;
import org.jenerateit.modelaccess.ModelAccessI;
import org.jenerateit.modelaccess.ModelAccessProviderI;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

public class EMFTextModelAccessProvider implements ModelAccessProviderI {

	private ComponentContext context = null;
	private static LogService logger = null;
	/**
	 * Keys are the text of each factory's extension property, and a second factory with the same
	 * extension replaces the first.
	 */
	protected final Map<String, Resource.Factory> extensionToFactoryMap = new ConcurrentHashMap<>();

	public static LogService getLogService() {
		return logger;
	}

	@Override
	public ModelAccessI getModelAccess() {
		logger.log(LogService.LOG_DEBUG, "Create a new EMFText model access");
		// If no factory is bound yet, the map is empty and the constructor throws
		// IllegalArgumentException.
		return new EMFTextModelAccess(Collections.unmodifiableMap(this.extensionToFactoryMap));
	}

	public void startup(ComponentContext context) {
		logger.log(LogService.LOG_INFO, "Startup");
		this.context = context;
	}

	public void shutdown(ComponentContext context) {
		logger.log(LogService.LOG_INFO, "Shutdown");
		this.context = null;
	}

	public void modified(ComponentContext context) {
		logger.log(LogService.LOG_INFO, "Modified");
		this.context = context;
	}
	
	public void addFactory(final Resource.Factory factory, final Map<?, ?> properties) {
		logger.log(LogService.LOG_DEBUG, "Got factory '" + factory.getClass().getName() + "'");
		if (properties != null && properties.containsKey("extension")) {
			// The property value may be of any type and is turned into the key with toString.
			final String extension = properties.get("extension").toString();
			this.extensionToFactoryMap.put(extension, factory);
			logger.log(LogService.LOG_INFO, "Factory '" + factory.getClass().getName() + "' is added to map with extension '" + extension + "'");
		} else {
			logger.log(LogService.LOG_ERROR, "Factory '" + factory.getClass().getName() + "' does not have an extension property");
		}
	}
	
	public void removeFactory(final Resource.Factory factory, final Map<?, ?> properties) {
		logger.log(LogService.LOG_DEBUG, "Remove factory '" + factory.getClass().getName() + "'");
		if (properties != null && properties.containsKey("extension")) {
			final String extension = properties.get("extension").toString();
			// Removal goes by extension key alone, whichever factory is stored under it.
			this.extensionToFactoryMap.remove(extension);
			logger.log(LogService.LOG_INFO, "Factory '" + factory.getClass().getName() + "' is removed to map with extension '" + extension + "'");
		} else {
			logger.log(LogService.LOG_ERROR, "Factory '" + factory.getClass().getName() + "' does not have an extension property");
		}
	}

	public void addLogService(LogService log) {
		// The static field is shared by every provider instance.
		logger = log;
		logger.log(LogService.LOG_INFO, "Logger service is attached");
	}

	public void removeLogService(LogService log) {
		logger.log(LogService.LOG_INFO, "Logger service is dettached");
		// After this, getLogService returns null.
		logger = null;
	}

}
