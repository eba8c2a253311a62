/*
 * Loads EMF models from a zipped input stream and returns every object they contain. Each zip
 * entry is parsed into a resource of one fresh resource set, using the factories registered per
 * file extension. Once all entries are loaded, cross-references are resolved and each resource's
 * root object is validated. Parse and validation problems become messages through the inherited
 * add methods instead of being thrown, and adapters are disposed and resources unloaded before the
 * objects are returned. Options from init and loadElements accumulate in one shared options
 * object, and the open flag is never checked by loadElements.
 */
package com.gs.jenerateit.modelaccess.emftext;

import com.gs.gapp.language.gapp.resource.gapp.analysis.GappReferenceCache;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.impl.SingletonAdapterImpl;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.change.util.ChangeRecorder;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.provider.ItemProviderAdapter;
import org.eclipse.emf.validation.model.EvaluationMode;
import org.eclipse.emf.validation.service.IBatchValidator;
import org.eclipse.emf.validation.service.ModelValidationService;
import org.jenerateit.modelaccess.MessageProviderModelAccess;
import org.jenerateit.modelaccess.ModelAccessException;
import org.jenerateit.modelaccess.ModelAccessOptions;
import org.jenerateit.util.StringTools;
import org.osgi.service.log.LogService;

public class EMFTextModelAccess extends MessageProviderModelAccess {

	public static final String PRODUCT_NAME = "EMF model access";

	/**
	 * Maps a file extension to the parser factory for it; must be non-empty and is registered into
	 * each new resource set in loadElements.
	 */
	private final Map<String, Resource.Factory> factoryInstanceMap;
	private boolean open = false;
	/**
	 * Accumulates options across init and every loadElements call; putAll lets later keys
	 * overwrite earlier ones.
	 */
	private ModelAccessOptions maOptions = new ModelAccessOptions();
	
	public EMFTextModelAccess(Map<String, Resource.Factory> factoryInstanceMap) {
		super();
		
		if (factoryInstanceMap == null || factoryInstanceMap.isEmpty()) {
			throw new IllegalArgumentException("Can not start loading EMFText models with no parsers available. " +
					"Please add one or more parser bundles (Eclipse Plug-Ins) to your generation unit or generator setup this EMFText model access needs to load your model files. " +
					"Please see also the documentation about your specific modelling extension for further instructions.");
		}
		
		this.factoryInstanceMap = factoryInstanceMap;
	}

	@Override
	public String getName() {
		return PRODUCT_NAME;
	}

	@Override
	public String getDescription() {
		return "This model access is based on the EMF framework.";
	}

	@Override
	public void init(ModelAccessOptions options) {
		// A null options argument is ignored.
		if (options != null && this.maOptions != null) {
			this.maOptions.putAll(options);
		}
	}

	@Override
	public Object open() {
		open = true;
		return this;
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public void close() {
		open = false;
	}

	@Override
	public boolean isProgram() {
		return false;
	}
	
	@Override
	public void selectElements(Collection<?> elements) {
	}

	/**
	 * 
	 * @see org.jenerateit.modelaccess.ModelAccessI#loadElements(java.io.InputStream, org.jenerateit.modelaccess.ModelAccessOptions)
	 */
	@Override
	public Collection<?> loadElements(InputStream input, ModelAccessOptions options) throws ModelAccessException {
		if (input == null) {
			throw new NullPointerException("The input for an model access may not be null");
		}
		
		if (options != null && this.maOptions != null) {
			this.maOptions.putAll(options);
		}
		
		// A new resource set is used per load, so models from separate calls share no resources.
		ResourceSet rs = getResourceSet();
		for (final String dslFilenameExtension : this.factoryInstanceMap.keySet()) {
			final Resource.Factory factoryInstance = this.factoryInstanceMap.get(dslFilenameExtension);
			// createResource picks a factory by the extension of the entry's URI, so an entry such
			// as "a.gapp" needs a "gapp" key here; with no matching factory EMF returns null and
			// the load fails below.
			rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put(dslFilenameExtension, factoryInstance);
		}
		
		final Map<Object,Object> parserOptions = new HashMap<>();
		// Parsing skips layout recording, location maps and built-in validation; validation
		// instead runs once per resource after all entries are resolved.
		parserOptions.put("DISABLE_LAYOUT_INFORMATION_RECORDING", new Boolean(true));
		parserOptions.put("DISABLE_LOCATION_MAP", new Boolean(true));
		parserOptions.put("DISABLE_EMF_VALIDATION", new Boolean(true));
		
		ZipInputStream zis = new ZipInputStream(input);
		ZipEntry ze = null;
		
		try {

			while ((ze = zis.getNextEntry()) != null) {

				URI resourceURI = URI.createURI(ze.getName());
				// A relative entry name such as "model/a.gapp" becomes
				// "/in-memory-model/model/a.gapp".
				if (resourceURI.isRelative()) {
					resourceURI = URI.createURI("/in-memory-model/" +  ze.getName());
				}
				final Resource resourceFromMemory = rs.createResource(resourceURI);
				if (resourceFromMemory == null) {
					throw new ModelAccessException("Can not create an ecore resource for entry '" + ze.getName() + "'");
				}

				try {
					// ZipInputStream reports end of stream at the end of the current entry, so the
					// parser reads just this entry; the no-op close keeps the zip stream usable
					// for the next getNextEntry.
					resourceFromMemory.load(
						new BufferedInputStream(zis) {
	
							@Override
							public void close() throws IOException {
								// do not implement anything, because the underlying InputStream/ZipInputStream shall not be closed
							}
	
						},
						parserOptions
					);
				} catch (IOException ex) {
					throw new ModelAccessException("Exception occured while loading the ecore resource '" + ze.getName() + "' from zip entry", ex);
				}

				zis.closeEntry();
			}
			
			zis.close();

		} catch (IOException ex) {
			throw new ModelAccessException("Problems while read DSL files from zipped input stream", ex);
		}

		// Resolving only after all entries are loaded lets proxies point into entries that appear
		// later in the zip.
		EcoreUtil.resolveAll(rs);

		Collection<EObject> result = new ArrayList<EObject>();
		
		for (Resource aResource : rs.getResources()) {

			// Only the first root object is validated, and empty resources are skipped.
			IStatus status = aResource.getContents().isEmpty() ? null : this.validateResourceRootObject(aResource.getContents().get(0));
			// Only a top-level ERROR is reported, but then all its child statuses are reported,
			// whatever their severity.
			if (status != null && status.getSeverity() == IStatus.ERROR) {
				this.addValidationErrorMessages(aResource, status);
			}
			
			// getAllContents walks the tree in depth-first order and includes the root objects
			// themselves.
			for (Iterator<EObject> iter = aResource.getAllContents(); iter.hasNext();) {
				result.add(iter.next());
			}

			EList<Resource.Diagnostic> errors = aResource.getErrors();
			if (errors != null && errors.size() > 0) {
				for (Resource.Diagnostic d : errors) {
					addError("Error in " + aResource.getURI() + " in " + d.getLocation() + " at line " + d.getLine() + ": " + d.getMessage());
				}
			}

		}
		
		for (EObject eObj : result) {
			// Iterating a copy allows removing from eAdapters inside the loop without a concurrent
			// modification error.
			for (Adapter adapter : new ArrayList<Adapter>(eObj.eAdapters())) {
				this.cleanupAdapter(adapter);
				eObj.eAdapters().remove(adapter);
			}
		}
		
		for (Resource aResource : rs.getResources()) {
			for (Adapter adapter : new ArrayList<Adapter>(aResource.eAdapters())) {
				this.cleanupAdapter(adapter);
				aResource.eAdapters().remove(adapter);
			}
		}
		
		for (final Adapter adapter : new ArrayList<Adapter>(rs.eAdapters())) {
			this.cleanupAdapter(adapter);
			rs.eAdapters().remove(adapter);
		}
		
		// Each resource is unloaded after its objects have been collected into the result.
		for (Resource aResource : rs.getResources()) {
			aResource.unload();
		}

		return result;
	}
	
	/**
	 * @param adapter the adapter to clean up
	 */
	private void cleanupAdapter(final Adapter adapter) {
		// Adapters of any other type are only removed by the caller, not disposed or cleared.
		if (adapter instanceof SingletonAdapterImpl) {
			((SingletonAdapterImpl)adapter).dispose();
		} else if (adapter instanceof ChangeRecorder) {
			((ChangeRecorder)adapter).dispose();
		} else if (adapter instanceof ItemProviderAdapter) {
			((ItemProviderAdapter)adapter).dispose();
		} else if (adapter instanceof GappReferenceCache) {
			((GappReferenceCache)adapter).clear();
		}
	}
	
	private IStatus validateResourceRootObject(EObject root) {
		// A new batch validator is built per call, and it also evaluates live constraints.
		ModelValidationService service = ModelValidationService.getInstance();
		final IBatchValidator validator = (IBatchValidator) service.newValidator(EvaluationMode.BATCH);
		validator.setIncludeLiveConstraints(true);
		return validator.validate(root);
	}

	/**
	 * Appends the message of the diagnostic and of all its children to the given builder.
	 */
	private void collectValidationErrorMessages(Resource r, Diagnostic d, StringBuilder validationMessages) {
		// Each message is indented by four spaces, and children are visited depth-first after
		// their parent.
		validationMessages.append("    ").append(d.getMessage()).append(StringTools.NEWLINE);
		for (Diagnostic diagnosticChild : d.getChildren()) {
			this.collectValidationErrorMessages(r, diagnosticChild, validationMessages);
		}
	}

	private void addValidationErrorMessages(Resource r, IStatus status) {

		// Warnings are reported as errors too; every severity other than INFO and WARNING,
		// including ERROR, falls to the default case.
		switch (status.getSeverity()) {
		case IStatus.INFO:
			addInfo("Validation info in " + r.getURI() + ": " + status.getMessage());
			break;
		case IStatus.WARNING:
			addError("Validation warning in " + r.getURI() + ": " + status.getMessage());
			break;
		default:
			addError("Validation error in " + r.getURI() + ": " + status.getMessage());
			break;
		}

		// Recursion reports nested statuses depth-first, each under the same resource URI.
		for (IStatus statusChild : status.getChildren()) {
			this.addValidationErrorMessages(r, statusChild);
		}
	}

	protected void logError(Resource.Diagnostic d) {
		// Logs through the static log service held by the provider.
		EMFTextModelAccessProvider.getLogService().log(LogService.LOG_ERROR, "Found error in " + d.getLocation() + " at line " + d.getLine() + ": " + d.getMessage());
	}

	protected ResourceSet getResourceSet() {
		// Called once per loadElements, so a subclass can supply a differently configured resource
		// set.
		return new ResourceSetImpl();
	}
	
}
