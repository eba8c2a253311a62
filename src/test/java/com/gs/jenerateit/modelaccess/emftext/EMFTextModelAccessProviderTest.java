/*
 * Tests EMFTextModelAccessProvider as an OSGi component: its descriptor against its public
 * methods, how it keeps resource factories keyed by file extension, and how the model accesses it
 * hands out load zipped models. Each test gets a provider with a mocked LogService bound and
 * startup called, registers factories with addFactory, then calls getModelAccess and loadElements
 * on a zip built in memory from model files under stubs/models. Results are checked through the
 * returned elements, the messages a MessageProviderModelAccess collects, calls recorded on the
 * log, and Mockito verifications on factories and adapters.
 */
package com.gs.jenerateit.modelaccess.emftext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.change.util.ChangeRecorder;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.XMIException;
import org.eclipse.emf.ecore.xmi.impl.EcoreResourceFactoryImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.jenerateit.modelaccess.MessageProviderModelAccess;
import org.jenerateit.modelaccess.ModelAccessException;
import org.jenerateit.modelaccess.ModelAccessI;
import org.jenerateit.modelaccess.ModelAccessProviderI;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.gs.gapp.language.gapp.resource.gapp.analysis.GappReferenceCache;

public class EMFTextModelAccessProviderTest {

	/**
	 * Service properties for a factory; the provider files factories under the value of
	 * "extension".
	 */
	private static final Map<String, String> ECORE = Map.of("extension", "ecore");

	/**
	 * Kept as a field so tests can verify what the provider logged.
	 */
	private final LogService log = mock(LogService.class);
	private final EMFTextModelAccessProvider provider = new EMFTextModelAccessProvider();

	/**
	 * JUnit makes a new test instance for every test, so each one starts with an unused provider
	 * and a log mock with no recorded calls.
	 */
	@BeforeEach
	public void startProvider() {
		this.provider.addLogService(this.log);
		this.provider.startup(null);
	}

	/**
	 * Parses the component descriptor from the classpath and checks it by reflection, so a renamed
	 * or retyped lifecycle or bind method fails here rather than at deployment.
	 */
	@Test
	public void descriptorDeclaresWhatTheProviderHas() throws Exception {
		Element component = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(getClass().getResourceAsStream("/OSGI-INF/component.xml")).getDocumentElement();
		Class<?> type = Class.forName(((Element) component.getElementsByTagName("implementation").item(0)).getAttribute("class"));
		assertSame(EMFTextModelAccessProvider.class, type);
		assertEquals(ModelAccessProviderI.class.getName(), ((Element) component.getElementsByTagName("provide").item(0)).getAttribute("interface"));
		for (String lifecycle : List.of("activate", "deactivate", "modified")) {
			// getMethod throws NoSuchMethodException, failing the test, unless a public method
			// takes exactly one ComponentContext.
			type.getMethod(component.getAttribute(lifecycle), ComponentContext.class);
		}
		NodeList references = component.getElementsByTagName("reference");
		assertEquals(2, references.getLength());
		for (int i = 0; i < references.getLength(); i++) {
			Element reference = (Element) references.item(i);
			Class<?> service = Class.forName(reference.getAttribute("interface"));
			for (String bind : List.of("bind", "unbind")) {
				String name = reference.getAttribute(bind);
				// A bind or unbind method may take the service alone or the service plus its
				// properties map; the name is the failure message.
				assertTrue(List.of(type.getMethods()).stream().anyMatch(m -> m.getName().equals(name)
						&& (List.of(m.getParameterTypes()).equals(List.of(service))
								|| List.of(m.getParameterTypes()).equals(List.of(service, Map.class)))), name);
			}
		}
	}

	@Test
	public void factoriesAreKeptByExtensionAndSeenByModelAccesses() throws Exception {
		// A factory without an "extension" property is only logged, not kept, so getModelAccess
		// still has nothing and throws.
		this.provider.addFactory(new EcoreResourceFactoryImpl(), Map.of());
		verify(this.log).log(LogService.LOG_ERROR, "Factory '" + EcoreResourceFactoryImpl.class.getName() + "' does not have an extension property");
		assertThrows(IllegalArgumentException.class, this.provider::getModelAccess);
		Resource.Factory first = spy(new EcoreResourceFactoryImpl());
		Resource.Factory second = spy(new EcoreResourceFactoryImpl());
		this.provider.addFactory(first, ECORE);
		// The model access is taken before the second factory is added, yet loading must use the
		// second: a later factory replaces an earlier one for the same extension, and lookup
		// happens at load time.
		ModelAccessI modelAccess = this.provider.getModelAccess();
		this.provider.addFactory(second, ECORE);
		modelAccess.loadElements(zip("author.ecore", model("author.ecore")), null);
		verify(second).createResource(any());
		verify(first, never()).createResource(any());

		// Removing the first factory still clears the "ecore" entry, although the second had
		// replaced it, so the next load finds no factory.
		this.provider.removeFactory(first, ECORE);
		ModelAccessException ex = assertThrows(ModelAccessException.class, () -> modelAccess.loadElements(zip("author.ecore", model("author.ecore")), null));
		assertEquals("Can not create an ecore resource for entry 'author.ecore'", ex.getMessage());
	}

	@Test
	public void loadsEntriesAndResolvesReferencesBetweenThem() throws Exception {
		this.provider.addFactory(new EcoreResourceFactoryImpl(), ECORE);
		MessageProviderModelAccess modelAccess = (MessageProviderModelAccess) this.provider.getModelAccess();
		// open and close only toggle isOpen here; loading itself happens between them.
		modelAccess.open();
		assertTrue(modelAccess.isOpen());
		Collection<?> elements = modelAccess.loadElements(zip("book.ecore", model("book.ecore"), "author.ecore", model("author.ecore"),
				"empty.ecore", "<xmi:XMI xmlns:xmi=\"http://www.omg.org/XMI\"/>"), null);
		modelAccess.close();
		assertFalse(modelAccess.isOpen());

		// Six objects come back in all; the empty XMI entry must load without error.
		assertEquals(6, elements.size());
		EClass author = (EClass) elements.stream().filter(e -> e instanceof EClass && ((EClass) e).getName().equals("Author")).findFirst().get();
		EReference reference = (EReference) elements.stream().filter(e -> e instanceof EReference).findFirst().get();
		// The reference in one entry resolves to the very Author object loaded from the other, not
		// to a proxy.
		assertSame(author, reference.getEType());
		// A clean load adds no messages.
		assertEquals(List.of(), modelAccess.getMessages());
	}

	@Test
	public void entriesThatCanNotBeLoadedAreRejected() throws Exception {
		this.provider.addFactory(new EcoreResourceFactoryImpl(), ECORE);
		ModelAccessI modelAccess = this.provider.getModelAccess();
		// A truncated document ends as a ModelAccessException, while a null stream surfaces as a
		// NullPointerException.
		assertThrows(ModelAccessException.class, () -> modelAccess.loadElements(zip("broken.ecore", "<ecore:EPackage"), null));
		assertThrows(NullPointerException.class, () -> modelAccess.loadElements(null, null));
	}

	@Test
	public void reportsValidationErrors() throws Exception {
		this.provider.addFactory(new EcoreResourceFactoryImpl(), ECORE);
		MessageProviderModelAccess modelAccess = (MessageProviderModelAccess) this.provider.getModelAccess();
		// A second classifier named Author makes the model invalid, yet loading returns normally
		// and only reports.
		modelAccess.loadElements(zip("twice.ecore", model("author.ecore").replace("</ecore:EPackage>", "<eClassifiers xsi:type=\"ecore:EClass\" name=\"Author\"/></ecore:EPackage>")), null);
		List<String> messages = modelAccess.getMessages();
		assertEquals(2, messages.size());
		// Each entry is named by a URI under /in-memory-model/; the first message is the summary,
		// the second the specific constraint.
		assertTrue(messages.get(0).startsWith("ERROR: Validation error in /in-memory-model/twice.ecore: Diagnosis of "));
		assertEquals("ERROR: Validation error in /in-memory-model/twice.ecore: There may not be two classifiers named 'Author'", messages.get(1));
	}

	@Test
	public void reportsResourceErrorsAndRemovesAdapters() throws Exception {
		GappReferenceCache cache = mock(GappReferenceCache.class);
		// A lambda works as a factory because Resource.Factory has the single method
		// createResource.
		this.provider.addFactory(uri -> new XMIResourceImpl(uri) {

			@Override
			public void doLoad(InputStream inputStream, Map<?, ?> options) throws IOException {
				super.doLoad(inputStream, options);
				// The error carries a message, a location, a line and a column; all of them appear
				// in the expected message.
				getErrors().add(new XMIException("Broken", "here", 3, 1));
				// A ChangeRecorder adds itself as an adapter to the root and its contents when
				// created.
				new ChangeRecorder(getContents().get(0));
				getContents().get(0).eAdapters().add(cache);
			}
		}, ECORE);
		MessageProviderModelAccess modelAccess = (MessageProviderModelAccess) this.provider.getModelAccess();
		Collection<?> elements = modelAccess.loadElements(zip("author.ecore", model("author.ecore")), null);
		assertEquals(List.of("ERROR: Error in /in-memory-model/author.ecore in here at line 3: Broken (here, 3, 1)"), modelAccess.getMessages());
		// Loading must strip every adapter from the returned objects and clear the reference
		// cache.
		assertTrue(elements.stream().allMatch(e -> ((EObject) e).eAdapters().isEmpty()));
		verify(cache).clear();
	}

	private static String model(String name) throws IOException {
		// Resolved against the working directory, so tests must run from the project root.
		return Files.readString(Paths.get("stubs/models", name));
	}

	/**
	 * Takes name and text pairs in turn, e.g. zip("a.ecore", "<x/>") gives one entry; an odd count
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static InputStream zip(String... namesAndTexts) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream writes the zip's central directory, which must happen before the
		// bytes are read.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
				zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
			}
		}
		return new ByteArrayInputStream(bytes.toByteArray());
	}
}
