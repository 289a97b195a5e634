/*
 * Turns a module's XML description into an SDKModuleDescription through SAX callbacks, creating
 * objects as their elements open. Fields record which finder, scripting object, constructor or
 * method is open. An open finder and then an open scripting object take precedence in
 * processStartElement, so while one is open every start element goes to its child handler.
 * processEndElement clears them at their closing tags. loadByUrl resets that state, parses the
 * description file below the given folder, and throws the error recorded during the parse. Small
 * helpers read required, boolean and time attributes.
 */
package ch.dunes.vso.sdk.xml;

import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.model.sdk.SDKInventoryTab;
import ch.dunes.net.URLHelper;
import ch.dunes.util.xml.BasicXmlReader;
import ch.dunes.vso.sdk.SDKDatasource;
import ch.dunes.vso.sdk.SDKDynamicFinder;
import ch.dunes.vso.sdk.SDKDynamicTypesFinder;
import ch.dunes.vso.sdk.SDKFinder;
import ch.dunes.vso.sdk.SDKFinderRelation;
import ch.dunes.vso.sdk.SDKFinderSorting;
import ch.dunes.vso.sdk.SDKModuleDescription;
import ch.dunes.vso.sdk.api.SDKFinderProperty;
import ch.dunes.vso.sdk.install.ImportPackageAction;
import ch.dunes.vso.sdk.policy.SDKFinderEvent;
import ch.dunes.vso.sdk.scripting.SDKConstructor;
import ch.dunes.vso.sdk.scripting.SDKMapping;
import ch.dunes.vso.sdk.scripting.SDKObjectDescription;
import ch.dunes.vso.sdk.scripting.SDKParameter;
import ch.dunes.vso.sdk.xml.dynamic.SDKEnumerationFinder;

import com.vmware.o11n.service.metrics.MetricAccess;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads the description of a plug-in module, "VSO-INF/vso.xml" in its folder, into an
 * {@link SDKModuleDescription}. All values are attributes; booleans are "true" or "false" and
 * default to false, except "show-in-api" (true); times are in milliseconds.
 *
 * <pre>
 * &lt;module name="test" version="1.0" build-number="3" display-name="Test" description="..."
 *         image="images/test.png" inventory="Root" interface-lookup="false" parent-classloader="platform"&gt;
 *   &lt;classpath path="extra/api.jar"/&gt;
 *   &lt;installation mode="version"&gt;                      always | version | never
 *     &lt;import-package resource="packages/test.package"/&gt;
 *   &lt;/installation&gt;
 *   &lt;datasource name="main-datasource" adaptor-class="com.acme.TestAdaptor" invoker-mode="direct"
 *         anonymous-login-mode="never" concurrent-call="true" find-timeout="60000" find-all-timeout="60000"
 *         fetch-relation-timeout="30000" has-children-timeout="2000" command-timeout="30000"/&gt;
 *   &lt;finder type="Item" datasource="main-datasource" java-class="com.acme.Item" script-object="TestItem"
 *         id-accessor="id" display-name="Item" description="..." image="images/item.png"
 *         hidden="false" external-url="..." dynamic-properties="false" dynamic-types="false"&gt;
 *     &lt;property name="name" display-name="Name" bean-property="name" property-accessor="name"
 *           description="..." show-in-column="true" show-in-description="true" hidden="false" result-type="Item"/&gt;
 *     &lt;relation name="children" type="Item" display-name="Children" cardinality="to-many" show-in-description="false"/&gt;
 *     &lt;inventory-children&gt;&lt;relation-link name="children"/&gt;&lt;/inventory-children&gt;
 *     &lt;event name="ItemChanged"/&gt;
 *     &lt;sorting attribute="name" ascending="true"/&gt;
 *     &lt;inventory-tab sdk-type="Item" .../&gt;                every attribute is a tab property
 *   &lt;/finder&gt;
 *   &lt;scripting-object script-name="TestItem" java-class="com.acme.Item" description="..." strict="false"
 *         singleton-name="TestManager" singleton-datasource="main-datasource" external-url="..."
 *         dynamic="false" dynamic-invocation="false"&gt;
 *     &lt;constructor description="..."&gt;&lt;parameter name="id" type="string" description="..."/&gt;&lt;/constructor&gt;
 *     &lt;attribute script-name="name" java-name="name" return-type="string" read-only="true" show-in-api="true" description="..."/&gt;
 *     &lt;method script-name="rename" java-name="rename" return-type="void" show-in-api="true" description="..."&gt;
 *       &lt;parameter name="newName" type="string" description="..."/&gt;
 *     &lt;/method&gt;
 *   &lt;/scripting-object&gt;
 * &lt;/module&gt;
 * </pre>
 *
 * A finder with an "enumeration" attribute ("xml" or "jdbc") is a dynamic enumeration (see
 * {@link SDKEnumerationFinder}). A finder's datasource must be declared before the finder. Other
 * elements inside a finder are handed to the finder ({@link SDKFinder#processStartElement});
 * other elements elsewhere are ignored with a warning.
 */
public class XmlModuleDescriptionReader extends BasicXmlReader {

	private static final Logger log = LoggerFactory.getLogger(XmlModuleDescriptionReader.class);

	/**
	 * Folder URL of the module being read; it is given to the module when <module> opens.
	 */
	private URL m_baseUrl;
	/**
	 * Null until <module> opens; while it is null, any element other than <module> is rejected.
	 */
	private SDKModuleDescription m_module;
	/**
	 * Passed to the module and to each finder created. It stays null unless setMetricAccess was
	 * called.
	 */
	private MetricAccess metricAccess;

	/**
	 * The elements being read, null outside them.
	 */
	private SDKFinder m_finder;
	/**
	 * The open scripting object, set by startObject and cleared at </scripting-object>.
	 */
	private SDKObjectDescription m_object;
	/**
	 * The open constructor; parameters go here only when no method is open.
	 */
	private SDKConstructor m_constructor;
	/**
	 * The open method mapping; only <method> sets it, <attribute> does not.
	 */
	private SDKMapping m_method;
	/**
	 * True between <installation> and its end tag. <import-package> is honoured only while it is
	 * true; anywhere else it falls through to the unknown-element warning.
	 */
	private boolean m_inInstallation;

	public void setMetricAccess(MetricAccess metricAccess) {
		this.metricAccess = metricAccess;
	}

	/**
	 * Reads the description of the module in the folder.
	 *
	 * @param baseUrl URL of the module's folder
	 * @throws java.io.FileNotFoundException when the folder has no description
	 * @throws AlreadyExistsException when two datasources, finders, properties or mappings share a
	 *             name
	 */
	public void loadByUrl(URL baseUrl) throws IOException, SAXException, AlreadyExistsException {
		// All parse state is reset, so a reader reused after an earlier or failed load does not
		// start with a finder or object still open, which would capture every element of the new
		// document.
		m_baseUrl = baseUrl;
		m_module = null;
		m_finder = null;
		m_object = null;
		m_constructor = null;
		m_method = null;
		m_inInstallation = false;
		// The description is read from the file name appended to the folder URL, and the stream is
		// closed even when parsing throws.
		try (InputStream in = URLHelper.appendPath(baseUrl, SDKModuleDescription.BASE_XML_FILE).openStream()) {
			// No encoding given: the one the document declares is used.
			loadByStream(in, null);
		}
		// The callbacks can only throw SAXException, so a duplicate name arrives wrapped. It is
		// unwrapped so that callers can catch AlreadyExistsException directly. Any other wrapped
		// cause stays a SAXException, and an error of another kind is wrapped in one.
		Exception error = getError();
		if (error instanceof SAXException && ((SAXException) error).getException() instanceof AlreadyExistsException) {
			throw (AlreadyExistsException) ((SAXException) error).getException();
		} else if (error instanceof SAXException) {
			throw (SAXException) error;
		} else if (error instanceof IOException) {
			throw (IOException) error;
		} else if (error != null) {
			throw new SAXException(error);
		}
		// After a normal return, getModule is therefore never null.
		if (m_module == null) {
			throw new SAXException("No module described in " + baseUrl);
		}
	}

	/**
	 * @return the module read by the last {@link #loadByUrl(URL)}
	 */
	public SDKModuleDescription getModule() {
		return m_module;
	}

	/**
	 * Nothing to prepare here: the state is reset in loadByUrl before parsing starts.
	 */
	@Override
	protected void preProcessDocument() throws SAXException {
	}

	@Override
	protected void postProcessDocument() throws SAXException {
	}

	/**
	 * The checks run in a fixed order: open finder, then open scripting object, then top-level
	 * elements. A <module> inside a finder therefore goes to the finder, and any element before
	 * <module> is rejected.
	 */
	@Override
	protected void processStartElement(String elm, Attributes att) throws SAXException {
		try {
			if (m_finder != null) {
				startFinderChild(elm, att);
			} else if (m_object != null) {
				startObjectChild(elm, att);
			} else if (elm.equals("module")) {
				startModule(att);
			} else if (m_module == null) {
				throw new SAXException("The module description must start with <module>, not <" + elm + ">");
			} else if (elm.equals("classpath")) {
				m_module.addClassPath(required(elm, att, "path"));
			} else if (elm.equals("installation")) {
				String mode = att.getValue("mode");
				// "always" maps to 1 and "version" to 2. Anything else, including "never" or a
				// missing mode, maps to 0.
				m_module.setServerInstallationMode("always".equals(mode) ? 1 : "version".equals(mode) ? 2 : 0);
				m_inInstallation = true;
			} else if (elm.equals("import-package") && m_inInstallation) {
				m_module.addInstallationActions(new ImportPackageAction(required(elm, att, "resource")));
			} else if (elm.equals("datasource")) {
				addDatasource(att);
			} else if (elm.equals("finder")) {
				startFinder(att);
			} else if (elm.equals("scripting-object")) {
				startObject(att);
			} else {
				log.warn("Module '" + m_module.getModuleName() + "' : unknown element <" + elm + "> ignored");
			}
		} catch (AlreadyExistsException e) {
			// The handlers' checked exceptions are wrapped because this callback may only throw
			// SAXException; loadByUrl unwraps AlreadyExistsException again.
			throw new SAXException(e);
		} catch (SDKFinderException e) {
			throw new SAXException(e);
		}
	}

	/**
	 * End tags of the elements the reader handles itself, as listed by isFinderChild, are not
	 * passed to the finder. Every other end tag inside a finder is passed on, matching the start
	 * tags forwarded at the end of startFinderChild.
	 */
	@Override
	protected void processEndElement(String elm) throws SAXException {
		if (m_finder != null) {
			if (elm.equals("finder")) {
				m_finder = null;
			} else if (!isFinderChild(elm)) {
				m_finder.processEndElement(elm);
			}
		} else if (m_object != null) {
			if (elm.equals("scripting-object")) {
				m_object = null;
			} else if (elm.equals("constructor")) {
				// Closing a constructor or a method clears it, so a later parameter is not
				// attached to an element that is already closed.
				m_constructor = null;
			} else if (elm.equals("method")) {
				m_method = null;
			}
		} else if (elm.equals("installation")) {
			m_inInstallation = false;
		}
	}

	/**
	 * Only an open finder receives text; text anywhere else is dropped, since the reader takes all
	 * its own values from attributes.
	 */
	@Override
	public void characters(char[] chars, int start, int length) throws SAXException {
		if (m_finder != null) {
			m_finder.characters(chars, start, length);
		}
	}

	/**
	 * Only the name is required. A build-number, when present, is parsed as a long, and
	 * interface-lookup defaults to false.
	 */
	private void startModule(Attributes att) throws SAXException {
		m_module = new SDKModuleDescription(required("module", att, "name"), m_baseUrl);
		m_module.setMetricAccess(metricAccess);
		m_module.setVersion(att.getValue("version"));
		if (att.getValue("build-number") != null) {
			m_module.setBuildNumber(Long.parseLong(att.getValue("build-number")));
		}
		m_module.setDisplayName(att.getValue("display-name"));
		m_module.setDescription(att.getValue("description"));
		m_module.setImageResourceName(att.getValue("image"));
		m_module.setInventoryType(att.getValue("inventory"));
		m_module.setUseInterfaceLookup(bool(att, "interface-lookup", false));
		m_module.setParentClassLoader(att.getValue("parent-classloader"));
	}

	private void addDatasource(Attributes att) throws SAXException, AlreadyExistsException {
		SDKDatasource ds = new SDKDatasource(m_module, required("datasource", att, "name"));
		ds.setAdaptorClassName(required("datasource", att, "adaptor-class"));
		// Only "timeout" changes the invoker mode; any other value, such as "direct", leaves the
		// datasource's default.
		if ("timeout".equals(att.getValue("invoker-mode"))) {
			ds.setInvokerMode(SDKDatasource.InvokerMode.TIMEOUT);
		}
		ds.setAnonymousLoginMode(att.getValue("anonymous-login-mode"));
		// Unlike most booleans read here, concurrent-call defaults to true when it is absent.
		ds.setAllowsConcurrentCall(bool(att, "concurrent-call", true));
		// Each timeout defaults to the datasource's current value, so an absent attribute keeps
		// that value, while find-timeout="60000" sets 60000 milliseconds.
		ds.setFindTimeout(time(att, "find-timeout", ds.getFindTimeout()));
		ds.setFindAllTimeout(time(att, "find-all-timeout", ds.getFindAllTimeout()));
		ds.setFetchRelationTimeout(time(att, "fetch-relation-timeout", ds.getFetchRelationTimeout()));
		ds.setHasChildrenInRelationTimeout(time(att, "has-children-timeout", ds.getHasChildrenInRelationTimeout()));
		ds.setExecutePluginCommandTimeout(time(att, "command-timeout", ds.getExecutePluginCommandTimeout()));
		m_module.addDatasource(ds);
	}

	private void startFinder(Attributes att) throws SAXException, AlreadyExistsException, SDKFinderException {
		String type = required("finder", att, "type");
		String dsName = required("finder", att, "datasource");
		// The datasource is looked up when the finder opens, so it must be declared earlier in the
		// document.
		SDKDatasource ds = m_module.getDatasourceNamed(dsName);
		if (ds == null) {
			throw new SAXException("Finder '" + type + "' : no datasource named '" + dsName + "' declared before it");
		}
		SDKFinder finder;
		// The first match wins: an enumeration attribute beats dynamic-types, which beats
		// dynamic-properties. With both dynamic flags true, an SDKDynamicTypesFinder is created.
		if (att.getValue("enumeration") != null) {
			finder = new SDKEnumerationFinder(m_module, type, ds, att.getValue("enumeration"));
		} else if (bool(att, "dynamic-types", false)) {
			finder = new SDKDynamicTypesFinder(m_module, type, ds);
		} else if (bool(att, "dynamic-properties", false)) {
			finder = new SDKDynamicFinder(m_module, type, ds);
		} else {
			finder = new SDKFinder(m_module, type, ds);
		}
		finder.setMetricAccess(metricAccess);
		finder.setAssociatedJavaClassName(att.getValue("java-class"));
		finder.setLinkedScriptClass(att.getValue("script-object"));
		// id-accessor is set only when it is present, so an absent one leaves the finder's own
		// default.
		if (att.getValue("id-accessor") != null) {
			finder.setIdAccessor(att.getValue("id-accessor"));
		}
		finder.setDisplayName(att.getValue("display-name"));
		finder.setDescription(att.getValue("description"));
		finder.setImageResourceName(att.getValue("image"));
		finder.setHidden(bool(att, "hidden", false));
		finder.setExternalUrl(att.getValue("external-url"));
		m_module.addFinder(finder);
		// The finder becomes the open one only after it is added to the module. From then on,
		// every element up to </finder> goes to startFinderChild.
		m_finder = finder;
	}

	/**
	 * Must list exactly the elements that startFinderChild handles itself. An element newly
	 * handled there must be added here too, or its end tag is forwarded to the finder without a
	 * matching start.
	 */
	private static boolean isFinderChild(String elm) {
		return elm.equals("property") || elm.equals("relation") || elm.equals("inventory-children")
				|| elm.equals("relation-link") || elm.equals("event") || elm.equals("sorting") || elm.equals("inventory-tab");
	}

	private void startFinderChild(String elm, Attributes att) throws SAXException, AlreadyExistsException {
		if (elm.equals("property")) {
			SDKFinderProperty property = new SDKFinderProperty(required(elm, att, "name"), att.getValue("display-name"),
					att.getValue("bean-property"), att.getValue("property-accessor"));
			property.setDescription(att.getValue("description"));
			property.setShowInColumn(bool(att, "show-in-column", false));
			property.setShowInDescription(bool(att, "show-in-description", false));
			property.setHidden(bool(att, "hidden", false));
			property.setPossibleResultType(att.getValue("result-type"));
			m_finder.addFinderProperty(property);
		} else if (elm.equals("relation")) {
			SDKFinderRelation relation = new SDKFinderRelation(required(elm, att, "name"), required(elm, att, "type"));
			relation.setDisplayName(att.getValue("display-name"));
			// Only "to-one" changes the cardinality; "to-many" or no value keeps the relation's
			// default.
			if ("to-one".equals(att.getValue("cardinality"))) {
				relation.setCardinality(SDKFinderRelation.TO_ONE);
			}
			relation.setShowInDescription(bool(att, "show-in-description", false));
			m_finder.addFinderRelation(relation);
		} else if (elm.equals("inventory-children")) {
			// A repeated <inventory-children> reuses the first one, so its relation links
			// accumulate.
			if (m_finder.getInventoryChildren() == null) {
				m_finder.setInventoryChildren(new SDKInventoryChildren(m_finder));
			}
		} else if (elm.equals("relation-link")) {
			// The check needs only an <inventory-children> that opened earlier in this finder, not
			// an enclosing one.
			if (m_finder.getInventoryChildren() == null) {
				throw new SAXException("Finder '" + m_finder.getType() + "' : <relation-link> outside <inventory-children>");
			}
			m_finder.getInventoryChildren().addLinkedRelationName(required(elm, att, "name"));
		} else if (elm.equals("event")) {
			m_finder.addEvent(new SDKFinderEvent(required(elm, att, "name")));
		} else if (elm.equals("sorting")) {
			// ascending is false unless the attribute says true.
			m_finder.addFinderSorting(new SDKFinderSorting(required(elm, att, "attribute"), bool(att, "ascending", false)));
		} else if (elm.equals("inventory-tab")) {
			SDKInventoryTab tab = new SDKInventoryTab();
			// Every attribute, including sdk-type, is copied as a tab property under its qualified
			// name.
			for (int i = 0; i < att.getLength(); i++) {
				tab.setProperty(att.getQName(i), att.getValue(i));
			}
			m_finder.addInventoryTab(tab);
		} else {
			// Any other element is handed to the finder's own start handler, and its end tag
			// reaches the finder as well.
			m_finder.processStartElement(elm, att);
		}
	}

	private void startObject(Attributes att) throws SAXException, AlreadyExistsException {
		SDKObjectDescription object = new SDKObjectDescription(required("scripting-object", att, "script-name"),
				required("scripting-object", att, "java-class"));
		object.setDescription(att.getValue("description"));
		object.setStrict(bool(att, "strict", false));
		object.setSingletonName(att.getValue("singleton-name"));
		object.setSingletonDatasource(att.getValue("singleton-datasource"));
		object.setExternalUrl(att.getValue("external-url"));
		object.setDynamic(bool(att, "dynamic", false));
		object.setDynamicInvocation(bool(att, "dynamic-invocation", false));
		// The object is added to the module before its children are read; the children then modify
		// it in place.
		m_module.addObjectDefinition(object);
		m_object = object;
	}

	private void startObjectChild(String elm, Attributes att) throws SAXException, AlreadyExistsException {
		if (elm.equals("constructor")) {
			m_constructor = new SDKConstructor();
			m_constructor.setDescription(att.getValue("description"));
			m_object.addConstructor(m_constructor);
		} else if (elm.equals("attribute") || elm.equals("method")) {
			// <attribute> and <method> share one mapping constructor that differs only by kind,
			// and both require script-name and java-name.
			SDKMapping mapping = new SDKMapping(elm.equals("attribute") ? SDKMapping.ATTRIBUTE : SDKMapping.METHOD,
					required(elm, att, "script-name"), required(elm, att, "java-name"));
			mapping.setReturnType(att.getValue("return-type"));
			mapping.setReadonly(bool(att, "read-only", false));
			// show-in-api is the only mapping flag that defaults to true.
			mapping.setShowInApi(bool(att, "show-in-api", true));
			mapping.setDescription(att.getValue("description"));
			m_object.addMapping(mapping);
			if (elm.equals("method")) {
				// Only a method becomes the target for parameters; an attribute mapping takes
				// none.
				m_method = mapping;
			}
		} else if (elm.equals("parameter")) {
			// The constructor takes the type before the name.
			SDKParameter parameter = new SDKParameter(required(elm, att, "type"), required(elm, att, "name"));
			parameter.setDescription(att.getValue("description"));
			// A parameter goes to the open method first, then to the open constructor; with
			// neither open it fails.
			if (m_method != null) {
				m_method.addSDKParameter(parameter);
			} else if (m_constructor != null) {
				m_constructor.addSDKParameter(parameter);
			} else {
				throw new SAXException("Scripting object '" + m_object.getScriptingName() + "' : <parameter> outside <constructor> or <method>");
			}
		} else {
			log.warn("Scripting object '" + m_object.getScriptingName() + "' : unknown element <" + elm + "> ignored");
		}
	}

	/**
	 * An empty value counts as missing, so name="" fails just like an absent name.
	 */
	private static String required(String elm, Attributes att, String name) throws SAXException {
		String value = att.getValue(name);
		if (value == null || value.length() == 0) {
			throw new SAXException("<" + elm + "> without '" + name + "' attribute");
		}
		return value;
	}

	/**
	 * Only an absent attribute uses the default. Any present value other than "true" in any letter
	 * case, such as "yes", parses as false.
	 */
	private static boolean bool(Attributes att, String name, boolean defaultValue) {
		String value = att.getValue(name);
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	/**
	 * A value that is not a whole number, such as "60s", fails with a SAXException that names the
	 * attribute.
	 */
	private static long time(Attributes att, String name, long defaultValue) throws SAXException {
		String value = att.getValue(name);
		try {
			return value == null ? defaultValue : Long.parseLong(value);
		} catch (NumberFormatException e) {
			throw new SAXException("Bad time '" + value + "' for '" + name + "'");
		}
	}
}
