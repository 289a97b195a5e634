package ch.dunes.model.pkg.impexp;

import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.log.IgnoredException;
import ch.dunes.model.IOperationsVerifier;
import ch.dunes.model.IPackageable;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.XmlModelWriter;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.configuration.XmlConfigurationElementContentWriter;
import ch.dunes.model.dunes.IDunesObjectContent;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.dunes.xml.XmlPolicyContentWriter;
import ch.dunes.model.dunes.xml.XmlScriptModuleWriter;
import ch.dunes.model.pkg.CategoryElement;
import ch.dunes.model.pkg.PackageElement;
import ch.dunes.model.pkg.PackageExportOption;
import ch.dunes.model.pkg.PackagePluginUsage;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.resource.ResourceElementContent;
import ch.dunes.model.tagging.SearchScope;
import ch.dunes.model.tagging.TagInstance;
import ch.dunes.model.tagging.TagInstanceXmlMarshaler;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.XmlWorkflowContentWriter;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.DynamicInfo;
import ch.dunes.util.StringUtil;
import ch.dunes.util.URI;
import ch.dunes.util.VersionReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.rmi.RemoteException;
import java.security.KeyStoreException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This manager read/writes DUNES package files on the local file system instead
 * of doing it on the server this is because that gives a lot more flexibility
 * 
 */
public class LocalPackageFileManager {

    // #outputDir/${dunesObjectNiceName}/category1/category2/dunesobjectName.xml
    // #outputDir/prop.xml

    private static final String ENCODING = "UTF-8";
    /**
     * Default allowed operations stamped on every exported object that implements the operations
     * verifier, whatever the export options say.
     */
    private static final String OPERATIONS = "vef";
    private static final Logger log = LoggerFactory.getLogger(LocalPackageFileManager.class.getName());

    private KeyStoreManager keystoreManager;
    /**
     * Starts with default export options so the manager works without a call to
     * setPackageExportOption; that setter rejects null, so this field is never null.
     */
    private PackageExportOption options = new PackageExportOption();
    private boolean appendSourceLoc;
    private boolean mavenize;
    
    /**
     * Appended under rootPath when appendSourceLoc is set, so elements land in a Maven resource
     * folder while pom.xml stays at rootPath.
     */
    private static final String SOURCE_LOC = "/src/main/resources";

    /**
     * @return the mavenize
     */
    public boolean isMavenize() {
        return mavenize;
    }

    /**
     * @param mavenize the mavenize to set
     */
    public void setMavenize(boolean mavenize) {
        this.mavenize = mavenize;
    }

    /**
     * @return the appendSourceLoc
     */
    public boolean isAppendSourceLoc() {
        return appendSourceLoc;
    }

    /**
     * @param appendSourceLoc the appendSourceLoc to set
     */
    public void setAppendSourceLoc(boolean appendSourceLoc) {
        this.appendSourceLoc = appendSourceLoc;
    }

    public void setKeyStoreManager(KeyStoreManager ksManager) {
	keystoreManager = ksManager;
    }

    /**
     * reset the writer, this can be used to reuse an existing instance
     */
    public void reset() {
    }
    
    private void writePom(File pom, String name, IVSOFactoryClient client) throws IOException {
        

        // The template must be on the classpath; if it is missing the stream is null and reading
        // it fails before any file is written.
        InputStream ins = getClass().getClassLoader().getResourceAsStream("ch/dunes/model/pkg/template_pom.xml");
        String pomXml;
        try {
             pomXml = IOUtils.toString(ins, "UTF-8");
        } finally {
            IOUtils.closeQuietly(ins);
        }

        // Placeholder tokens in the template; each replace changes every occurrence, and a token
        // not present is simply left out.
        pomXml = pomXml.replace("@package@", name);
        pomXml = pomXml.replace("@vco.version@", getVersion());
        // The repository URL is built from the client connection URL with https forced, so the
        // connection URL must not already carry a scheme.
        pomXml = pomXml.replace("@repo@", "https://" + client.getConnectionUrl()+"/vco-repo");

        // Overwrites any existing file; the caller only writes the pom when none exists, so a
        // hand-edited pom is kept.
        FileUtils.writeByteArrayToFile(pom, pomXml.getBytes(ENCODING));

    }

    /**
     * Get the current version without any extra information like Debug 11.1.0
     * 
     * @return
     */
    private String getVersion() {
        String version = VersionReader.getVersion();
        if (version != null) {
            // Keeps only the text before the first space, e.g. "11.1.0 Debug" becomes "11.1.0"; a
            // version with no space, or starting with one, is returned unchanged.
            int i = version.indexOf(' ');
            if (i > 0) {
                version = version.substring(0, i);
            }
        }
        return version;
    }

    /**
     * run the package writer, since the package is only partially filled this
     * routine will also load all missing elements
     * 
     * @param rootPath
     * @param pkg
     * @param factory
     * @throws Exception
     */
    public void writePackage(File rootPath, ch.dunes.model.pkg.Package pkg, IVSOFactoryClient factory) throws Exception {

        // The package arrives only partly filled, so its content must be loaded before its name,
        // id and elements are read.
        pkg.loadContent(factory);
        
        File basePath;
        if (appendSourceLoc) {
            basePath = new File(rootPath, SOURCE_LOC);
        } else {
            basePath = rootPath;
        }

        if (mavenize) {
            File   pom = new File(rootPath, "pom.xml");
            if (!pom.exists()) {
                // The package's own factory is used here, not the factory argument, and it must be
                // an IVSOFactoryClient or the cast fails.
                writePom(pom, pkg.getName(), (IVSOFactoryClient) pkg.getFactory());
            }
        }
        
        // Created before the meta-inf entry so that the base folder exists even when the package
        // has no elements.
        FileUtils.forceMkdir(basePath);

        createMetaInfEntry(basePath, pkg, factory);
        Collection elements = pkg.getPackageElements();
        Iterator<PackageElement> iter = elements.iterator();
        while (iter.hasNext()) {
            PackageElement element = iter.next();
            // The object reference is taken before loadObject runs; what gets written is this
            // reference, so loadObject must fill the same instance for the written file to hold
            // loaded data.
            Object obj = element.getObject();
            element.loadObject(factory); // load object
            createPackageEntriesForObject(basePath,obj, factory);
        }
    }

    /**
     * Create the list of category element for the current object. ex global
     * Xmod xmodes1 xmodes11 xmodes11 will give a list consisting of 3 elements
     * and the last one is parent of the first.
     * 
     * @param IPackageable
     *            obj
     * @param factory
     * @return CategoryElement[]
     * @throws RemoteException
     * @throws DunesServerException
     */
    public static CategoryElement[] createCategoryStackForElement(IPackageable obj, IVSOFactory factory)
	    throws RemoteException, DunesServerException {
	// Returns null for any type not listed here, which callers treat as "no category folders".
	CategoryElement[] categories = null;
	if (obj instanceof Workflow) {
	    categories = getCategoriesStack((Workflow) obj, factory);
	} else if (obj instanceof PolicyTemplate) {
	    categories = getCategoriesStack((PolicyTemplate) obj, factory);
	} else if (obj instanceof ScriptModule) {
	    categories = getCategoriesStack((ScriptModule) obj, factory);
	} else if (obj instanceof ConfigurationElement) {
	    categories = getCategoriesStack((ConfigurationElement) obj, factory);
	} else if (obj instanceof ResourceElement) {
	    categories = getCategoriesStack((ResourceElement) obj, factory);
	}
	return categories;
    }

    /**
     * write all data elements for an object to the file system
     * 
     * @param obj
     * @param factory
     * @return
     * @throws IOException
     * @throws DunesServerException
     */
    protected void createPackageEntriesForObject(File basePath,  Object obj, IVSOFactoryClient factory)
	    throws IOException, DunesServerException {

	log.trace("creating zip entry for object : " + obj);

	XmlModelWriter writer = null;
	byte[] raw = null;
	CategoryElement[] categories = null;
	String id = null;
	String type = null;
	String mimetype = null;
	String version = null;
	String description = null;
	IDunesObjectContent dunesContent = null;
	String name = "";
	String extension = ".xml";

	// Each supported type gives its own writer, content and category stack; an unsupported type
	// leaves type null and is logged and skipped further down.
	if (obj instanceof Workflow) {
	    writer = new XmlWorkflowContentWriter();
	    Workflow workflow = (Workflow) obj;
	    workflow.loadContent(factory);
	    categories = getCategoriesStack(workflow, factory);
	    type = workflow.getDunesObjectName();
	    id = workflow.getId();
	    dunesContent = workflow.getWorkflowContent();
	    name = workflow.getName();
	} else if (obj instanceof PolicyTemplate) {
	    writer = new XmlPolicyContentWriter();
	    PolicyTemplate policyTemplate = (PolicyTemplate) obj;
	    policyTemplate.loadContent(factory);
	    categories = getCategoriesStack(policyTemplate, factory);
	    type = policyTemplate.getDunesObjectName();
	    id = policyTemplate.getId();
	    dunesContent = policyTemplate.getPolicyContent();
	    name = policyTemplate.getName();
	} else if (obj instanceof ScriptModule) {
	    writer = new XmlScriptModuleWriter();
	    ScriptModule scriptModule = (ScriptModule) obj;
	    scriptModule.loadContent(factory);
	    categories = getCategoriesStack(scriptModule, factory);
	    type = scriptModule.getDunesObjectName();
	    id = scriptModule.getId();
	    dunesContent = scriptModule.getScriptModuleContent();
	    name = scriptModule.getName();
	} else if (obj instanceof ConfigurationElement) {
	    // Whether configuration attribute values are written depends on the export options that
	    // are active when this element is written.
	    writer = new XmlConfigurationElementContentWriter(options.isExportConfigurationAttributeValues());
	    ConfigurationElement configurationElement = (ConfigurationElement) obj;
	    configurationElement.loadContent(factory);
	    categories = getCategoriesStack(configurationElement, factory);
	    type = configurationElement.getDunesObjectName();
	    id = configurationElement.getId();
	    dunesContent = configurationElement.getConfigurationElementContent();
	    name = configurationElement.getName();
	} else if (obj instanceof ResourceElement) {
	    ResourceElement re = (ResourceElement) obj;
	    re.loadContent(factory);
	    categories = getCategoriesStack(re, factory);
	    type = re.getDunesObjectName();
	    id = re.getId();
	    mimetype = re.getMimeType();
	    version = re.getVersion();
	    description = re.getDescription();
	    dunesContent = re.getResourceElementContent();
	    raw = ((ResourceElementContent) dunesContent).getContent();
	    name = re.getName();
	    // Resources are written as raw bytes with no XML writer and keep their name without an
	    // added extension.
	    extension = "";
	}
	
	/**
	 * when the object supports the verifier interface, the allowed operations for that object are set
	 * to the default operations.
	 */
	if ( obj instanceof IOperationsVerifier) {
	    ((IOperationsVerifier) obj).setAllowedOperations(OPERATIONS);
	}

	// Without a type there is no top-level folder to write into, so nothing is written for this
	// object, not even its info file.
	if (StringUtil.isBlank(type)) {
	    log.error("Misssing object type for :[" + name + "],object" + obj);
	    return;
	}
	
	/**
	 * Clean up the element name, to not generate any problem with the entry name, some chars are
	 * not allowed and other are annoying.
	 */
	String fileName = cleanup(name);
	
	// Path layout is type/category1/.../name; the same stem is reused for the element, info,
	// history and tags files, so they stay side by side.
	StringBuilder sb = new StringBuilder(type);
	if (null != categories) {
	    for (int i = 0; i < categories.length; i++) {
		CategoryElement categoryElement = categories[i];
		sb.append("/");
		sb.append(categoryElement.getName());
	    }
	}
	// A blank name leaves the path at the last category, so the element file would be named after
	// that category plus the extension.
	if (!StringUtil.isBlank(fileName)) {
	    sb.append("/");
	    sb.append(fileName);
	}
	
	
	StringBuilder info = new StringBuilder(sb.toString());
	StringBuilder versionHistoryPath = new StringBuilder(sb.toString());
	StringBuilder tagsPath = new StringBuilder(sb.toString());
	sb.append(extension);
	
	File file = new File(basePath,sb.toString());

	// A resource with null content writes no element file, but its info file is still written
	// below.
	if (writer != null) {
	    String content = writer.writeAsXml(obj);
	    FileUtils.writeByteArrayToFile(file, content.getBytes(ENCODING));
	} else if (raw != null) {
	    FileUtils.writeByteArrayToFile(file, raw);
	}

	if (obj instanceof IVersionable && options.isExportVersionHistory()) {
	    IVersionable vobj = (IVersionable)obj;
	    //load the version history
	    vobj.loadVersionHistory(factory);
	    VersionHistory vh = vobj.getVersionHistory();
	    if (vh != null) {
		//history is present
		versionHistoryPath.append(".version-history.xml");
		// History files mirror the element path under META-INF/history, so two elements with the
		// same cleaned name in the same category overwrite each other's history.
		File historyFile = new File(basePath,"/META-INF/history/"+versionHistoryPath.toString());
		//get the xml as string and store it to the file (avoid conversion)
		String xmlContent = vh.getXmlContent();
		// Empty history XML writes no file, so the absence of a history file means either export
		// was off or the history was empty.
		if (!StringUtil.isBlank(xmlContent)) {
		    FileUtils.writeByteArrayToFile(historyFile, xmlContent.getBytes(ENCODING));
		}
	    }
	}
	
	if (options.isExportGlobalTags()) {
	    tagsPath.append(".tags.xml");
	    exportGlobalTags(obj, factory, basePath, tagsPath.toString());
	}
	
	// The id check comes after the content, history and tags are written, so an element with a
	// null id leaves those files but gets no info file.
	if (id == null) {
	    log.warn("ID for exported element is null, this should never append ; object=" + obj);
	    return;
	}
	Properties prop = new Properties();
	prop.setProperty("type", type);
	prop.setProperty("id", id);
	prop.setProperty("name", name);

	if (null != categories) {
	    // write in the info the full categpry path
	    StringBuilder catName = new StringBuilder();
	    // The category path is dot-joined, e.g. categories a, b, c give "a.b.c", unlike the
	    // slash-joined folder path.
	    for (int i = 0; i < categories.length; i++) {
		CategoryElement categoryElement = categories[i];
		if (i > 0) {
		    catName.append(".");
		}
		catName.append(categoryElement.getName());
	    }
	    prop.setProperty("categoryPath", catName.toString());
	}

	if (mimetype != null) {
	    prop.setProperty("mimetype", mimetype);
	}
	if (version != null) {
	    prop.setProperty("version", version);
	}
	if (description != null) {
	    prop.setProperty("description", description);
	}

	info.append(".element_info.xml");
	String infoFileName = info.toString();
	// The comment is only a fixed label; the real server URL is recorded in the package meta-inf
	// file.
	storePropertiesToFile(basePath, prop, infoFileName, "Exported from [server]");
    }

    /**
     * This removes all critical character from the file name. This can easily allow to generate the package since, the file can be 
     * accessed with standard stuff. The char to be removed are mostly not allowed in window env
     * @param value
     * @return the clean file name
     */
    private String cleanup(String value) {
	String name = value;
	if (!StringUtil.isBlank(name)) {
	    name=name.trim();
	    // Characters not allowed in Windows file names become spaces; slashes become dashes so a
	    // name cannot create extra folders. Null or blank names are returned unchanged.
	    name = name.replace('"', ' ');
	    name = name.replace('\\','-');
	    name = name.replace('/','-');
	    name = name.replace('*',' ');
	    name = name.replace('?',' ');
	    name = name.replace('\'',' ');
	    name = name.replace(':',' ');
	}
	return name;
    }

    /**
     * This method store/write a property to a file, this only supports xml detection, the format would be standard xml using UTF-8 for writing
     * with the following format description.
     * <pre>
     *  &lt;?xml version="1.0" encoding="UTF-8" standalone="no"?&gt;
     *  &lt;!DOCTYPE properties SYSTEM "http://java.sun.com/dtd/properties.dtd"&gt;
     *  &lt;properties&gt;
     * 	&lt;comment&gt;Comment&lt;/comment&gt;
     * 	&lt;entry key="key"&gt;value&lt;/entry&gt;
     * 	&lt;/properties&gt;
     * </pre>
     * @param basePath
     * @param prop
     * @param fileName
     * @param comment
     * @throws IOException
     */
    private void storePropertiesToFile(File basePath, Properties prop, String fileName, String comment) throws IOException {

	// Built in memory first so the file is written in one call and is not left half-written if the
	// writer fails midway.
	ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
	OutputStreamWriter writer = new OutputStreamWriter(baos, ENCODING);

	String encoding = ENCODING;
	writer.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\" standalone=\"no\"?>\n");
	writer.write("<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n");
	writer.write("<properties>\n");
	// A blank comment drops the comment element entirely instead of writing an empty one.
	if (!StringUtil.isBlank(comment)) {
	    writer.write("<comment>" + StringEscapeUtils.escapeXml(comment) + "</comment>\n");
	}

	// Properties is a hash table, so the order of the entries in the file is not fixed.
	Set<Object> keySet = prop.keySet();
	Iterator<Object> iter = keySet.iterator();
	while (iter.hasNext()) {
	    String key = (String) iter.next();
	    String value = prop.getProperty(key);
	    writeProperty(writer, key, value);
	}
	writer.write("</properties>\n");
	writer.flush();
	
	File infoFile = new File(basePath,fileName);
	FileUtils.writeByteArrayToFile(infoFile, baos.toByteArray());
    }

    /**
     * write a property to the writer writes out this kind of xml &lt;entry
     * key="foo"&gt;value&lt;/entry&gt;
     * 
     * @param out
     * @param key
     * @param value
     * @throws IOException
     */
    private void writeProperty(Writer out, String key, Object value) throws IOException {
	// Keys and values are XML-escaped so that quotes, ampersands and angle brackets in names
	// cannot break the markup.
	String k = StringEscapeUtils.escapeXml(key);
	if (value != null) {
	    String v = StringEscapeUtils.escapeXml(String.valueOf(value));
	    out.write("<entry key=\"" + k + "\">" + v + "</entry>\n");
	} else {
	    out.write("<entry key=\"" + k + "\"></entry>\n");
	}
    }

    /**
     * Create the meta info entry <br>
     * dunes-meta-inf.xml
     * 
     * @param basePath
     * @param pkg 
     *            exporting package
     * @param factory
     * @throws IOException
     * @throws KeyStoreException
     */
    protected void createMetaInfEntry(File basePath, ch.dunes.model.pkg.Package pkg, IVSOFactoryClient factory) throws IOException,
	    KeyStoreException {

	Properties prop = new Properties();
	prop.setProperty("pkg-id", pkg.getId());
	prop.setProperty("pkg-name", pkg.getName());

	// fill the vso information
	// root version
	try {
	    prop.setProperty("vso-version", DynamicInfo.getApplicationVersion());
	} catch (Exception ex) {
	    IgnoredException.ignore(ex);
	}

	// build number
	try {
	    prop.setProperty("vso-build-nb", DynamicInfo.getBuildNumber());
	} catch (Exception ex) {
	    IgnoredException.ignore(ex);
	}

	if (pkg.getOwner() != null) {
	    prop.setProperty("pkg-owner", pkg.getOwner());
	}
	if (pkg.getDescription() != null) {
	    prop.setProperty("pkg-description", pkg.getDescription());
	}
	
	if (keystoreManager != null) {
	    prop.setProperty("pkg-signer", keystoreManager.getSelfName());
	}
	
	// add all dependencies for that package
	Collection<PackagePluginUsage> used = pkg.getUsedPlugin();
	if (used != null) {
	    StringBuilder builder = new StringBuilder();
	    Iterator<PackagePluginUsage> i = used.iterator();
	    while (i.hasNext()) {
		PackagePluginUsage packagePluginUsage = i.next();
		builder.append(packagePluginUsage.getPluginName());
		builder.append("#");
		// Format is name#minVersion joined by commas, e.g. "pluginA#1.0,pluginB#2.1"; an empty
		// collection gives an empty value.
		builder.append(packagePluginUsage.getPluginMinVersion());
		if (i.hasNext()) {
		    builder.append(",");
		}
	    }
	    prop.setProperty("used-plugins", builder.toString());
	}

	// The connection URL is stored as the XML comment of the meta-inf file.
	storePropertiesToFile(basePath, prop, "META-INF/dunes-meta-inf.xml", factory.getConnectionUrl());
    }

    /**
     * Get the stack of category that should be store for the current workflow
     * workflow is excluded
     * 
     * @param workflow
     *            to analyse
     * @param factory
     *            to use
     * @return the stack of category as array
     * @throws RemoteException
     * @throws DunesServerException
     */
    public static CategoryElement[] getCategoriesStack(Workflow workflow, IVSOFactory factory) throws RemoteException,
	    DunesServerException {
	// Walks from the element's own category up to the root, inserting at the front each time so
	// the array runs root first; an uncategorised element gives an empty array.
	Vector<CategoryElement> all = new Vector<CategoryElement>();
	WorkflowCategory cat = factory.getWorkflowCategory(workflow);
	while (cat != null) {
	    all.insertElementAt(new CategoryElement(cat), 0);
	    cat = factory.getParentWorkflowCategory(cat);
	}
	CategoryElement[] result = new CategoryElement[all.size()];
	all.toArray(result);
	return result;
    }

    /**
     * Get the stack of category that should be store for the current policy
     * policy is excluded
     * 
     * @param policy
     *            to analyse
     * @param factory
     *            to use
     * @return the stack of category as array
     * @throws RemoteException
     * @throws DunesServerException
     */
    public static CategoryElement[] getCategoriesStack(PolicyTemplate policyTemplate, IVSOFactory factory)
	    throws RemoteException, DunesServerException {
	Vector<CategoryElement> all = new Vector<CategoryElement>();
	PolicyTemplateCategory cat = factory.getPolicyTemplateCategory(policyTemplate);
	while (cat != null) {
	    all.insertElementAt(new CategoryElement(cat), 0);
	    cat = factory.getParentPolicyTemplateCategory(cat);
	}
	CategoryElement[] result = new CategoryElement[all.size()];
	all.toArray(result);
	return result;
    }

    /**
     * Get the stack of category that should be store for the current
     * configurationElment element is excluded
     * 
     * @param confElement
     *            to analyze
     * @param factory
     *            to use
     * @return the stack of category as array
     * @throws RemoteException
     * @throws DunesServerException
     */
    public static CategoryElement[] getCategoriesStack(ConfigurationElement confElement, IVSOFactory factory)
	    throws RemoteException, DunesServerException {
	Vector<CategoryElement> all = new Vector<CategoryElement>();
	ConfigurationElementCategory cat = factory.getConfigurationElementCategory(confElement);
	while (cat != null) {
	    all.insertElementAt(new CategoryElement(cat), 0);
	    cat = factory.getParentConfigurationElementCategory(cat);
	}
	CategoryElement[] result = new CategoryElement[all.size()];
	all.toArray(result);
	return result;
    }

    /**
     * Get the stack of category that should be store for the current ResourceElement
     * ResourceElement is excluded
     * @param element to analyze
     * @param factory to use
     * @return the stack of categories as array
     * @throws RemoteException
     * @throws DunesServerException
     */
    public static CategoryElement[] getCategoriesStack(ResourceElement element, IVSOFactory factory)
    throws RemoteException, DunesServerException {
	Vector<CategoryElement> all = new Vector<CategoryElement>();
	ResourceElementCategory cat = factory.getResourceElementCategory(element);
	while (cat != null) {
	    all.insertElementAt(new CategoryElement(cat), 0);
	    cat = factory.getParentResourceElementCategory(cat);
	}
	CategoryElement[] result = new CategoryElement[all.size()];
	all.toArray(result);
	return result;
    }
    

    /**
     * Get the stack of category that should be store for the script module (category based)
     * 
     * @param scriptModule
     *            to analyze
     * @param factory
     *            to use
     * @return the stack of category as array
     * @throws RemoteException, DunesServerException
     */
    public static CategoryElement[] getCategoriesStack(ScriptModule scriptModule, IVSOFactory factory)
	    throws RemoteException, DunesServerException {
	// Script modules have no parent chain: the category name is split on dots, e.g.
	// "com.acme.util" gives three levels, each carrying the same description. A null category
	// throws.
	ScriptModuleCategory cat = factory.getScriptModuleCategory(scriptModule);
	String name = cat.getName();
	Vector<String> paths = StringUtil.stringSeparateByString(name, ".");
	CategoryElement[] elements = new CategoryElement[paths.size()];
	int i = 0;
	for (String path : paths) {
	    CategoryElement element = new CategoryElement();
	    element.setName(path);
	    element.setDescription(cat.getDescription());
	    elements[i] = element;
	    i++;
	}
	return elements;
    }
    
    public void setPackageExportOption(PackageExportOption options) {
	if (options == null) {
	    throw new NullPointerException("Options cannot be null");
	}
	this.options = options;
    }
    
    /**
     * Reports the operations from the options, which can differ from the fixed value actually
     * stamped on exported objects.
     */
    public String getEffectiveAllowedOperations() {
	return options.getAllowedOperations();
    }

    /**
    * This method exports global tags associated with the given object.
    *
    * @param obj object, possible tag owner
    * @param factory factory to fetch tags
    * @param path path to file target
    * @param basePath base path to root file location
    * @throws RemoteException
    * @throws DunesServerException
    * @throws IOException
    * @throws UnsupportedEncodingException
    */
    private void exportGlobalTags(Object obj, IVSOFactory factory, File basePath, String path) throws RemoteException, DunesServerException, IOException,
    UnsupportedEncodingException {
	URI objUri = null;
	try {
	    // Objects that cannot be tagged throw here; that is logged at trace level and the tag
	    // export is skipped without failing the element.
	    objUri = URIGenerator.toUri(obj);
	} catch (UnsupportedEncodingException e) {
	    //not supported object (given object does not support tagging)
	    log.trace("Tagging not supported for provided object.", e);
	}
	
	if (objUri != null) {
	    List<TagInstance> objTags = factory.findTagsForObject(objUri.toString(), SearchScope.GLOBAL);
	    // No file is written for an object without global tags.
	    if (!objTags.isEmpty()) {
		File tagsFile = new File(basePath, "/META-INF/tags/" + path.toString());
		TagInstanceXmlMarshaler tagWriter = new TagInstanceXmlMarshaler();
		String data = tagWriter.write(objTags);
		FileUtils.writeStringToFile(tagsFile, data, ENCODING);    				
	    }
	}
    }
    
    public void setExportVersionHistory(boolean exportHistory) {
	this.options.setExportVersionHistory(exportHistory);
    }

}
