package ch.dunes.vso.sdk;

import ch.dunes.io.FileHelper;
import ch.dunes.jms.LocalPublisher;
import ch.dunes.log.IgnoredException;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.sdk.FinderAttribute;
import ch.dunes.model.sdk.FinderEvent;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.model.sdk.SDKModuleExecuteCommandException;
import ch.dunes.model.sdk.SDKModuleLicenseException;
import ch.dunes.model.sdk.SDKNoSuchTypeException;
import ch.dunes.model.sdk.SDKTypeDescription;
import ch.dunes.model.sdk.SDKTypeRelation;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.plugin.PluginVersionHelper;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.scripting.jsmodel.Definitions;
import ch.dunes.scripting.jsmodel.ScriptingMapper;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.InternalUserToken;
import ch.dunes.util.StringUtil;
import ch.dunes.util.URI;
import ch.dunes.util.UserToken;
import ch.dunes.util.VSOPathConstants;
import ch.dunes.vso.sdk.api.HasChildrenResult;
import ch.dunes.vso.sdk.api.IAuthenticationService;
import ch.dunes.vso.sdk.api.IPluginEventPublisher;
import ch.dunes.vso.sdk.api.IPluginFactory;
import ch.dunes.vso.sdk.api.ISamlToken;
import ch.dunes.vso.sdk.api.IUserToken;
import ch.dunes.vso.sdk.api.IUsernamePasswordToken;
import ch.dunes.vso.sdk.api.PluginExecutionException;
import ch.dunes.vso.sdk.api.PluginLicense;
import ch.dunes.vso.sdk.api.PluginLicenseException;
import ch.dunes.vso.sdk.api.PluginWatcher;
import ch.dunes.vso.sdk.api.QueryResult;
import ch.dunes.vso.sdk.api.SDKFinderProperty;
import ch.dunes.vso.sdk.api.internal.PluginLoaderEvent;
import ch.dunes.vso.sdk.api.query.IQuerySupport;
import ch.dunes.vso.sdk.api.query.QuerySpec;
import ch.dunes.vso.sdk.cafe.CafeGateway;
import ch.dunes.vso.sdk.cafe.SolutionAuthenticationService;
import ch.dunes.vso.sdk.cafe.SsoRestClientFactory;
import ch.dunes.vso.sdk.helper.SDKHelper;
import ch.dunes.vso.sdk.scripting.SDKMapping;
import ch.dunes.vso.sdk.scripting.SDKObjectDescription;
import ch.dunes.vso.sdk.xml.AlreadyExistsException;
import ch.dunes.vso.sdk.xml.XmlModuleDescriptionReader;

import com.vmware.o11n.messaging.policy.IPolicyNotificationCenter;
import com.vmware.o11n.security.SSOKeystoreCache;
import com.vmware.o11n.security.VcoSecurityService;
import com.vmware.o11n.security.auth.IVcoUserToken;
import com.vmware.o11n.security.auth.impl.AbstractVcoUserAuthenticationToken;
import com.vmware.o11n.security.auth.ldap.VcoUserAuthenticationToken;
import com.vmware.o11n.service.metrics.MetricAccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.security.auth.login.LoginException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Modules factory that loads SDK modules given a path.
 */
public class ModulesFactory implements ScriptingMapper
{
    private static final Logger log = LoggerFactory.getLogger(ModulesFactory.class);

    private static final String LIB_O11N = "o11n-lib";

    protected Hashtable<String, SDKModuleDescription> m_modules = new Hashtable<String, SDKModuleDescription>();

    private String m_moduleRootPath;

    private LocalPublisher jmsPublisher;

    private IPluginEventPublisher eventPublisher;

    private Vector<URL> loadedDirectories = new Vector<URL>();

    /**
     * Hashtable used to find out the script class name given a java object.
     * (key: Class object, value: String object representing the script
     * name)<br>
     * A name equals to '__UNSCRIPTABLE__' will reflect the situation when a
     * Java Object has no equivalent in the scripting SDK.
     */
    private Hashtable<Class, String> scriptNameCaching = new Hashtable<Class, String>();

    private IAuthenticationService authenticationService;
    private final VcoSecurityService securityService;
    private final IPolicyNotificationCenter notificationCenter;
    private CafeGateway cafeGateway;
    private MetricAccess metricAccess;
    private SsoRestClientFactory ssoRestClientFactory;
    private SolutionAuthenticationService solutionAuthenticationService;
    private PluginEndpointConfigurationRepository endpointConfigurationRepository;
	/**
     * Creates a <code>ModulesFactory</code> object.
     * 
     * @param rootPath path to the plugin files
     * @param jmsPublisher jms bus publisher
     * @param eventPublisher plugin event publisher
     */
    public ModulesFactory(String rootPath, LocalPublisher jmsPublisher, IPluginEventPublisher eventPublisher,
	    VcoSecurityService securityService, IPolicyNotificationCenter notificationCenter) {
	this.jmsPublisher = jmsPublisher;
	this.eventPublisher = eventPublisher;
	this.securityService = securityService;
	this.notificationCenter = notificationCenter;

	if (rootPath != null) {
	    this.m_moduleRootPath = rootPath;
	} else {
	    this.m_moduleRootPath = "";
	}
    }

    private void loadModules() {

	File root = new File(m_moduleRootPath);

	log.debug("Loading SDK modules in path : " + root.getAbsolutePath());

	if (root.isDirectory()) {

	    // Init temp directory
	    initializeTemporaryLocation();

	    // Get the directory children files
	    loadModulesInPath(root);
	}
    }

    /**
     * To load modules in path.
     * @param f the file path
     */
    private void loadModulesInPath(File f) {

	// listFiles returns null if the path is not a readable directory; loadModules calls this only
	// after isDirectory has passed.
	File[] sub = f.listFiles();

	// Walk through all files in the directory.
	for (File file : sub) {

	    if (file.canRead()) {

		// DAR archive, or folder to search
		if (file.getAbsolutePath().endsWith(".dar")) {
		    loadDunesArchive(file);
		} else if (file.isDirectory()) {

		    // Recurse
		    loadModulesInPath(file);
		}
	    }
	}
    }

    /**
     * To load dunes archive.
     * @param f the file path
     */
    private void loadDunesArchive(File f) {

	// The exploded folder is kept in loadedDirectories only when the module loads, so unloadMapper
	// deletes the folders of loaded modules and this method deletes the rest.
	try {
	    URL baseUrl = copyDARToTemporaryLocation(f);
	    if (loadModule(baseUrl)) {
		loadedDirectories.add(baseUrl);
	    } else {

		// Module not loaded: remove the exploded files
		String path = baseUrl.getPath();
		File toDelete = new File(path);
		if (toDelete.isDirectory()) {
		    FileHelper.deleteDirectoryStructure(toDelete);
		}
	    }
	} catch (Exception e) {
	    if (log.isDebugEnabled()) {
		log.error("Bad Dunes Archive file : '" + f + "'");
	    } else {
		System.err.println("Bad Dunes Archive file : '" + f + "'");
	    }

	    e.printStackTrace();
	} catch (LinkageError e) {
	    // catch linkage errors that may occur during plugin inspection (e.g.
	    // duplicate class definition)
	    log.error("loadDunesArchive() --> Unable to load the plugin '" + f + "', reason : " + e, e);
	}
    }

    /**
     * Builds the URL of a DAR file or folder without copying it.
     * 
     * @param f The dar archive file name
     * @throws MalformedURLException thrown when a wrong URL is specified
     * 
     * @return The URL of the archive or folder
     * 
     * @see ModulesFactory#copyDARToTemporaryLocation(File)
     */
    private URL copyDARToTemporaryLocation_old(File f) throws MalformedURLException {

	URL url = null;

	if (f.isFile()) {
	    // DAR file
	    url = new URL("jar:file:/" + f.getAbsolutePath() + "!/");
	} else {
	    // Folder
	    url = new URL("file", null, f.getAbsolutePath());
	}

	return url;
    }

    /**
     * The server's plug-in temporary folder is wiped once at start-up, before any archive is
     * exploded into it, so each server start begins with no stale plug-in folders. The JVM
     * temporary directory itself is never wiped.
     */
    private void initializeTemporaryLocation() {
	// clean-up tmp directory
	String destination = System.getProperty("java.io.tmpdir");

	// Search for the serevr temp. dir variable first
	if (System.getProperty("server.temp.dir") != null) {
	    destination = System.getProperty("server.temp.dir") + "/dars";
	}

	// Check if the directory already exists
	if (System.getProperty("server.temp.dir") != null && new File(destination).exists()) {

	    log.debug("Cleaning plug-ins temporary folder : " + destination);

	    // Delete de entire structure
	    FileHelper.deleteDirectoryStructure(destination);
	}

	// Create the directory structure
	FileHelper.createDirectoryStructure(destination);
    }

    /**
     * Copies a DAR file (Dunes Archive file) to a temp location and deploys it.
     * 
     * @param f The dar archive file name (DAR)
     * @return The filename where the file is copied
     * @throws IOException thrown if an exception occurs
     */
    public static URL copyDARToTemporaryLocation(File f) throws IOException {
	URL url = null;

	log.info("Deploying plug-in : '" + f + "'");

	// Create the destination
	String destination = System.getProperty("java.io.tmpdir");

	// Search for the server temp. dir variable first
	if (System.getProperty("server.temp.dir") != null) {
	    destination = System.getProperty("server.temp.dir") + "/dars";
	}

	// Create the directory structure
	FileHelper.createDirectoryStructure(destination);

	// Attach name to directory
	String filename = FileHelper.getFileName(f.getAbsolutePath());
	String rootFile = FileHelper.appendToPath(destination, filename);
	if (f.isFile()) {
	    /*
	     * It's a DAR archive file, unzip the content to the dest.
	     */

	    log.debug("  Plug-in is a file, exploded version set to : " + rootFile);

	    // Create the destination
	    if (new File(rootFile).exists()) {
		// Delete de entire structure
		log.debug("Directory already exists, deleting it : " + rootFile);
		FileHelper.deleteDirectoryStructure(rootFile);
	    }

	    // Create the destination
	    FileHelper.createDirectoryStructure(rootFile);

	    // Entries must stay inside the destination folder
	    String rootPrefix = new File(rootFile).getCanonicalPath() + File.separator;

	    ZipFile zip = new ZipFile(f, ZipFile.OPEN_READ);
	    Enumeration entries = zip.entries();

	    while (entries.hasMoreElements()) {
		ZipEntry entry = (ZipEntry) entries.nextElement();
		if (entry.isDirectory()) {
		    // Assume directories are stored parents first then children.
		    String dir = FileHelper.appendToPath(rootFile, entry.getName());
		    // A directory entry is kept only if its canonical path, with a trailing separator,
		    // starts with the plug-in folder prefix; entries using ".." or absolute names that
		    // resolve elsewhere are skipped and logged.
		    if (!(new File(dir).getCanonicalPath() + File.separator).startsWith(rootPrefix)) {
			log.warn("Skipping archive entry outside of the plug-in folder : " + entry.getName());
			continue;
		    }
		    if (!new File(dir).exists()) {
			new File(dir).mkdirs();
		    }
		} else {
		    String entryFileName = FileHelper.appendToPath(rootFile, entry.getName());
		    // A file entry is kept only if its canonical path lies under the plug-in folder; the
		    // prefix ends with a separator, so a sibling folder such as "foo-evil" next to "foo"
		    // does not pass the check.
		    if (!new File(entryFileName).getCanonicalPath().startsWith(rootPrefix)) {
			log.warn("Skipping archive entry outside of the plug-in folder : " + entry.getName());
			continue;
		    }
		    String entryDir = FileHelper.getDirectory(entryFileName);

		    if (!new File(entryDir).exists()) {
			new File(entryDir).mkdirs();
		    }

		    // Assume files in subfolders. Extract the file
		    FileOutputStream fos = new FileOutputStream(entryFileName);
		    InputStream in = zip.getInputStream(entry);
		    byte[] data = new byte[1024];
		    int len = in.read(data);
		    while (len != -1) {
			fos.write(data, 0, len);
			len = in.read(data);

		    }

		    fos.flush();
		    fos.close();
		}
	    }// Loop entries

	    // Close the zip file
	    zip.close();
	} else {
	    /*
	     * It is a directory, just copy the content.
	     */
	    log.debug("Plug-in is a directory, copying to : '" + rootFile + "'");

	    copyFiles(f.getAbsolutePath(), rootFile);
	}

	// Create the URL
	url = new URL("file", null, rootFile);

	return (url);
    }

    /**
     * Copies a file, or a directory tree recursively, creating target folders as needed and
     * overwriting existing files.
     */
    public static void copyFiles(String strPath, String dstPath) throws IOException {
	File src = new File(strPath);
	File dest = new File(dstPath);
	if (src.isDirectory()) {
	    dest.mkdirs();
	    String list[] = src.list();
	    for (String element : list) {
		String destElement = FileHelper.appendToPath(dest.getAbsolutePath(), element);
		String srcElement = FileHelper.appendToPath(src.getAbsolutePath(), element);
		copyFiles(srcElement, destElement);
	    }
	} else {
	    FileInputStream fin = new FileInputStream(src);
	    FileOutputStream fout = new FileOutputStream(dest);
	    byte[] data = new byte[1024];
	    int len = fin.read(data);
	    while (len != -1) {
		fout.write(data, 0, len);
		len = fin.read(data);
	    }
	    fout.flush();
	    fout.close();
	    fin.close();
	}
    }

    /**
     * Check for conflict between plug-in objects, be it name or singleton name.
     * Plug-ins should define different names for their 'public' objects, this
     * will help if several plug-ins coexists to avoid confusion.
     * 
     * @param moduleToCheck Module to check
     * @return TRUE if the module will not conflict with existing modules,
     *         FALSE otherwise.
     */
    private boolean checkScriptingObjectsForNamingConflict(SDKModuleDescription moduleToCheck) {

	assert (moduleToCheck != null);

	// No modules created, will not cause conflict
	if (m_modules.isEmpty()) {
	    return (true);
	}

	String conflictingObjectName = null;
	SDKModuleDescription conflictingModule = null;

	Map<String, SDKModuleDescription> definedScriptingObjects = new HashMap<String, SDKModuleDescription>();

	// Build scripting definitions group
	Enumeration<String> keys = m_modules.keys();
	while (keys.hasMoreElements()) {
	    String moduleName = keys.nextElement();
	    SDKModuleDescription moduleDescription = m_modules.get(moduleName);

	    for (Object object : moduleDescription.getObjectDescrptions()) {

		SDKObjectDescription scriptingObject = (SDKObjectDescription) object;

		definedScriptingObjects.put(scriptingObject.getScriptingName(), moduleDescription);
		if (!StringUtil.isBlank(scriptingObject.getSingletonName())) {
		    definedScriptingObjects.put(scriptingObject.getSingletonName(), moduleDescription);
		}
	    }
	}

	// Check each object of the new module
	for (Object object : moduleToCheck.getObjectDescrptions()) {

	    SDKObjectDescription scriptingObject = (SDKObjectDescription) object;

	    // Check it
	    String objectName = scriptingObject.getScriptingName();
	    if (definedScriptingObjects.containsKey(objectName) == true) {
		conflictingModule = definedScriptingObjects.get(objectName);
		conflictingObjectName = objectName;

		break;
	    } else {

		// Check the singleton now
		String singletonName = scriptingObject.getSingletonName();
		if (!StringUtil.isBlank(singletonName) && definedScriptingObjects.containsKey(singletonName) == true) {

		    conflictingModule = definedScriptingObjects.get(singletonName);
		    conflictingObjectName = singletonName;
		    break;
		}
	    }
	}

	// Conflict found ?
	if (conflictingObjectName != null) {

	    log.warn("Naming conflict : vCO plug-in '" + moduleToCheck.getModuleName()
		    + "' attempts to define a scripting object '" + conflictingObjectName
		    + "' that has already been defined by vCO plug-in '" + conflictingModule.getModuleName() + "'");

	    // Conflicts with existing modules
	    return (false);
	}

	// Can install module, i.e.: does not conflict with other plug-ins
	return (true);
    }

    /**
     * Loads a Module plugin.
     * 
     * @param baseUrl BaseURL for the module
     * @return TRUE if the module has been added, FALSE otherwise.
     */
    private boolean loadModule(URL baseUrl) {
	boolean result = false;

	if (log.isDebugEnabled()) {

	    log.debug("Adding Dunes Archive Module file : '" + baseUrl + "''");
	}

	XmlModuleDescriptionReader reader = new XmlModuleDescriptionReader();

	try {
		reader.setMetricAccess(metricAccess);
	    reader.loadByUrl(baseUrl);

	    // Get the module loaded
	    SDKModuleDescription module = reader.getModule();

	    // Is it disabled or does it conflict with existing modules ?
	    if (!isModuleEnabled(module)) {
		log.info("vCO plug-in '" + module.getModuleName() + "' is disabled");
	    } else if (!checkScriptingObjectsForNamingConflict(module)) {
		log.warn("vCO plug-in '" + module.getModuleName() + "' will not be loaded because of naming conflict(s)");
	    } else {
		afterModuleLoaded(module);

		module.initialize(this);

		module.testModule();

		// testModule decides isLoaded; a module that fails stays out of m_modules, and the caller
		// deletes its exploded files.
		if (module.isLoaded()) {

		    // Add Module
		    addModule(module);

		    if (log.isDebugEnabled()) {
			log.debug("Module added : '" + baseUrl + "''");
		    }
		    // dispatch plugin loaded event with defined attributes
		    dispatchPluginLoaderEvent(module, "loaded");

		    result = true;
		} else {
		    // dispatch plugin failed event with defined attributes
		    log.error("vCO plug-in '" + baseUrl + "' failed to load, this plug-in is removed !");
		    dispatchPluginLoaderEvent(module, "failed");
		}
	    }

	} catch (FileNotFoundException e) {

	    e.printStackTrace();
	} catch (SAXException e) {
	    log.error("Unable to load vCO module file : " + baseUrl, e);
	} catch (IOException e) {
	    log.error("Unable to read vCO module file : " + baseUrl, e);
	} catch (AlreadyExistsException e) {
	    log.error("vCO module already registered : " + baseUrl, e);
	} catch (ClassNotFoundException e) {
	    log.error("Error in vCO module file unable to find class : '" + e.getMessage() + "' in classpath ! file : "
		    + baseUrl, e);
	}

	return (result);
    }

	/**
	 * Sets the possible result type of the finder properties that have none.
	 */
	private void afterModuleLoaded(SDKModuleDescription module) {
		
		final Collection findersDescrptions = module.getFindersDescrptions();
		for (final Object finderObject : findersDescrptions) {
			final SDKFinder finder = (SDKFinder) finderObject;
			for (final SDKFinderProperty property : finder.getFinderProperties()) {
				if (property.getPossibleResultType() == null) {
					updatePossibleResultType(property, finder, module);
				}
			}
		}
	}
	
	/**
	 * The object description matched by the finder's Java class is tried first; the one matched by
	 * its linked script class is used only when the first is missing or has no matching mapping.
	 */
	private void updatePossibleResultType(final SDKFinderProperty property, final SDKFinder finder, final SDKModuleDescription module) {
		final String associatedJavaClassName = finder.getAssociatedJavaClassName();
		SDKObjectDescription objectDescription = getObjectDescriptionForJavaClassName(module, associatedJavaClassName);
		boolean updated = updatePossibleResultType(property, finder, module, objectDescription);
		if (!updated) {
			objectDescription = getObjectDescriptionForLinkedScriptClass(module, finder.getLinkedScriptClass());
			updatePossibleResultType(property, finder, module, objectDescription);
		}		
	}
	
	private boolean updatePossibleResultType(final SDKFinderProperty property, final SDKFinder finder, final SDKModuleDescription module, final SDKObjectDescription objectDescription) {
		
		if (objectDescription == null) {
			return false;
		}
		
		final Collection mapping = objectDescription.getMapping();
		
		for (final Object mappingObject : mapping) {
			final SDKMapping sdkMapping = (SDKMapping) mappingObject;
			// Only mappings of type 0 are used to derive a result type; all others are skipped.
			if (sdkMapping.getType() != 0) {
				continue;
			}
			
			// The bean property name wins; the attribute name is used only when there is none.
			String propertyName = property.getBeanProperty();
			if (propertyName == null) {			
				propertyName = property.getAttributeName();
			}

			if (sdkMapping.getJavaName().equals(propertyName)) {
				final String type = computeResultType(sdkMapping.getReturnType(), finder, module, objectDescription);
				
				property.setPossibleResultType(type);
				return true;
			}
		}		
		return false;		
	}
	
	/**
	 * Example: "[[Foo" becomes "Array/Array/" followed by the result for "Foo", which is the
	 * finder's full type if a finder of this module has "Foo" as its scripting class, otherwise
	 * "Foo" itself.
	 */
	private String computeResultType(String returnType, final SDKFinder finder, final SDKModuleDescription module, final SDKObjectDescription objectDescription) {
		
		// 1. if returnType is null, return null. No result type is possible.
		// 2. if returnType starts with '[', regard it as ARRAY. return "Array/" + "any return type after that char,
		//    eval again from 1.
		// 3 otherwise 
		//   - if returnType matches the scripting class of a finder of the module,
		//     return the fullType of the finder
		//   - otherwise, return returnType itself

		if (returnType == null) {
			return null;
		}
		
		if (returnType.startsWith("[")) {
			return "Array/" + computeResultType(returnType.substring(1), finder, module, objectDescription); 
		}
		
		final SDKFinder finderForScriptingClass = module.getFinderForScriptingClass(returnType);
		if (finderForScriptingClass != null) {
			return finderForScriptingClass.getFullType();
		} else {
			return returnType;
		}
	}
	
	private SDKObjectDescription getObjectDescriptionForLinkedScriptClass(final SDKModuleDescription module, final String linkedScriptClass) {
		SDKObjectDescription result = null;
		for (final Object o : module.getObjectDescrptions()) {
			final SDKObjectDescription objectDescription = (SDKObjectDescription) o;
			if (objectDescription.getScriptingName().equals(linkedScriptClass)) {
				result = objectDescription;
				break;
			}
		}
		return result;
	}
	
	private SDKObjectDescription getObjectDescriptionForJavaClassName(final SDKModuleDescription module, final String associatedJavaClassName) {
		SDKObjectDescription result = null;
		for (final Object o : module.getObjectDescrptions()) {
			final SDKObjectDescription objectDescription = (SDKObjectDescription) o;
			if (objectDescription.getJavaClassName().equals(associatedJavaClassName)) {
				result = objectDescription;
				break;
			}
		}
		return result;
	}
	
    /**
     * Is the module enabled.
     * 
     * @param module Module plugin
     * @return TRUE if the module is enabled, FALSE otherwise.
     */
    private boolean isModuleEnabled(SDKModuleDescription module) {
	boolean result = true;

	try {

	    result = SDKHelper.isPluginEnabled(module.getModuleName());
	} catch (Exception ex) {

	    // No error management !
	    IgnoredException.ignore(ex);
	}

	return (result);
    }

    private void addModule(SDKModuleDescription module) throws AlreadyExistsException {
	// Names are matched without regard to case, so "Foo" and "foo" count as the same module and
	// the second is refused.
	SDKModuleDescription already = getModuleWithName(module.getModuleName());
	if (already == null) {
	    log.debug("Installing SDK module : " + module.getModuleName());
	    m_modules.put(module.getModuleName(), module);
	    // The class-to-script-name cache is cleared on every added module, since the new module
	    // may claim classes earlier cached as unscriptable.
	    scriptNameCaching.clear();
	} else {
	    throw (new AlreadyExistsException(module.getModuleName()));
	}
    }

    public SDKModuleDescription getModuleWithName(String sName) {
	Enumeration keys = m_modules.keys();
	while (keys.hasMoreElements()) {
	    String k = (String) keys.nextElement();
	    // Lookup is a linear scan without regard to case, unlike m_modules.get, which several
	    // other methods use and which is case-sensitive.
	    if (k.equalsIgnoreCase(sName)) {
		return (m_modules.get(k));
	    }// if
	}
	return (null);
    }

    /**
     * define types in script scope.
     * 
     * @param scope the global scope.
     */
    public void defineTypesInScope(Scriptable scope) {
	Enumeration<String> keys = m_modules.keys();
	while (keys.hasMoreElements()) {
	    String k = keys.nextElement();
	    SDKModuleDescription module = m_modules.get(k);
	    module.defineTypesInScope(scope);
	}
    }

    /**
     * define singletons in script scope.
     * 
     * @param scope the global scope.
     */
    public void defineSingletonsInScope(Scriptable scope) {
	Enumeration<String> keys = m_modules.keys();
	while (keys.hasMoreElements()) {
	    String k = keys.nextElement();
	    SDKModuleDescription module = m_modules.get(k);
	    module.defineSingletonsInScope(scope);
	}
    }

    /**
     * Define contributed objects in script scope.
     * @param scope The global scope
     * 
     */
    public void defineContributedObjectsInScope(Scriptable scope) {
	Enumeration<String> keys = m_modules.keys();
	while (keys.hasMoreElements()) {
	    String k = keys.nextElement();
	    SDKModuleDescription module = m_modules.get(k);
	    module.defineContributedObjectsInScope(scope);
	}
    }

    public void defineInScope(Scriptable scope) {
	Enumeration<String> keys = m_modules.keys();
	while (keys.hasMoreElements()) {
	    String k = keys.nextElement();
	    SDKModuleDescription module = m_modules.get(k);
	    module.defineTypesInScope(scope);
	    module.defineSingletonsInScope(scope);
	}
    }

    public void undefineInScope(Scriptable scope) {
	Enumeration<String> keys = m_modules.keys();
	while (keys.hasMoreElements()) {
	    String k = keys.nextElement();
	    SDKModuleDescription module = m_modules.get(k);
	    module.undefineInScope(scope);
	}
    }

    public DunesQueryResult find(String sessionID, String type, String query, ConvertorContext context)
	    throws SDKNoSuchTypeException, SDKFinderException {
	DunesQueryResult result;

	SDKFinder finder = getFinderForType(type);
	if (finder != null) {
	    QueryResult ret = finder.findAll(new SDKSession(sessionID), query, context);
	    List elements = null;
	    // A null query result becomes a DunesQueryResult with null elements and a total of -1.
	    long max = -1L;
	    if (ret != null) {
		elements = ret.getElements();
		max = ret.getTotalCount();
	    }
	    result = new DunesQueryResult(elements, max);
	} else {
	    throw (new SDKNoSuchTypeException(type));
	}
	return (result);
    }

    /**
     * To find an object for id.
     * @param sessionID the session ID
     * @param type the search type
     * @param id the ID
     * @return the object found by the type's finder
     */
    public Object findForId(String sessionID, String type, String id, ConvertorContext context)
    	throws SDKNoSuchTypeException, SDKFinderException {
    	Object result = null;

    	SDKFinder finder = getFinderForType(type);
    	if (finder != null) {
    		result = finder.findForId(new SDKSession(sessionID), id, context);
    	} else {
    		throw (new SDKNoSuchTypeException(type));
    	}

    	return (result);
    }

    public List findRelation(String sessionID, String parentType, String parentId, String relation, ConvertorContext context)
	    throws SDKNoSuchTypeException, SDKFinderException {
	List result;

	// Forwards the call to SDK
	SDKFinder finder = getFinderForType(parentType);
	if (finder != null) {

	    result = finder.findRelation(new SDKSession(sessionID), parentId, relation, context);
	} else if (parentType.endsWith(":")) {
	    throw new SDKFinderException("findRelation() : invalid parent type for plug-in : " + parentType.substring(0, parentType.length() - 1));
	} else {
	    throw (new SDKNoSuchTypeException(parentType));
	}

	return result;
    }

    public HasChildrenResult hasChildrenInRelation(String sessionID, String parentType, String parentId, String relation)
	    throws SDKNoSuchTypeException, SDKFinderException {

	SDKFinder finder = getFinderForType(parentType);
	if (finder != null) {
	    return finder.hasChildrenInRelation(new SDKSession(sessionID), parentId, relation);
	} else if (parentType.endsWith(":")) {
	    throw new SDKFinderException("hasChildrenInRelation() : invalid parent type for plug-in : "
		    + parentType.substring(0, parentType.length() - 1));
	} else {
	    throw (new SDKNoSuchTypeException(parentType));
	}
    }

    public FinderAttribute[] getAttributesForType(String type) throws SDKNoSuchTypeException {
	FinderAttribute[] result;

	// Forwards the call to SDK
	SDKFinder finder = getFinderForType(type);
	if (finder != null) {
	    result = finder.getAttributes();
	} else {
	    throw (new SDKNoSuchTypeException(type));
	}
	return (result);
    }

    public SDKTypeRelation[] getRelationsForType(String type) throws SDKNoSuchTypeException {
	SDKTypeRelation[] result;

	// Forwards the call to SDK
	SDKFinder finder = getFinderForType(type);
	if (finder != null) {
	    result = finder.getRelations();
	} else {
	    throw (new SDKNoSuchTypeException(type));
	}

	return (result);
    }

    public FinderEvent[] getEventsForType(String type) throws SDKNoSuchTypeException {
	FinderEvent[] result;

	// Forwards the call to SDK
	SDKFinder finder = getFinderForType(type);
	if (finder != null) {
	    result = finder.getEvents();
	} else {
	    throw (new SDKNoSuchTypeException(type));
	}

	return (result);
    }

    /**
     * Types have the form "module:subtype", split at the first colon; a null type gives null, but
     * a type without a colon throws IllegalArgumentException instead of returning null.
     */
    public SDKFinder getFinderForType(String type) {
	SDKFinder result = null;

	if (type == null) {
	    return (null);
	}

	String moduleName = null;
	String moduleType = null;

	int index = type.indexOf(':');
	if (index != -1) {
	    moduleName = type.substring(0, index);
	    moduleType = type.substring(index + 1);
	} else {
	    throw (new java.lang.IllegalArgumentException("Bad type syntax '" + type + "'"));
	}

	// Resolve the name of the module
	SDKModuleDescription moduleDescription = getModuleWithName(moduleName);
	if (moduleDescription != null) {
	    // Find it
	    result = moduleDescription.getFinderWithType(moduleType);
	}

	return (result);
    }

    public static String getModuleNameForType(String type) {
	String moduleName = null;

	int index = type.indexOf(':');
	if (index != -1) {
	    moduleName = type.substring(0, index);
	} else {
	    throw (new java.lang.IllegalArgumentException("Bad type syntax '" + type + "'"));
	}

	return (moduleName);
    }

    public String[] getAvailableTypes() {
	// Default to show hidden types
	return (getAvailableTypes(true));
    }

    /**
     * To get available types for module.
     * @param moduleName the module Name
     * @param showHiddenTypes the flag for hidden type
     * @return list of available types
     */
    public String[] getAvailableTypesForModule(String moduleName, boolean showHiddenTypes) {

	Collection<String> types = new ArrayList<String>();

	// The plain get is case-sensitive, and an unknown name leaves moduleDescription null, so the
	// next line throws NullPointerException.
	SDKModuleDescription moduleDescription = m_modules.get(moduleName);

	SDKTypeDescription[] toAdd = moduleDescription.getAvailableSDKTypes();

	for (SDKTypeDescription element : toAdd) {

	    // Add the type only if it does not hidden or it is intended to
	    // show hidden types
	    if (showHiddenTypes || !element.isHidden()) {

		String fType = element.getType();
		types.add(fType);
	    }
	}

	// Clean up
	String[] result = new String[types.size()];
	types.toArray(result);

	return (result);
    }

    public String[] getAvailableTypes(boolean showHiddenTypes) {

	Collection<String> types = new ArrayList<String>();

	Enumeration<String> keys = m_modules.keys();
	while (keys.hasMoreElements()) {
	    String moduleName = keys.nextElement();

	    SDKModuleDescription moduleDescription = m_modules.get(moduleName);
	    SDKTypeDescription[] toAdd = moduleDescription.getAvailableSDKTypes();

	    for (SDKTypeDescription element : toAdd) {

		// Add the type only if it does not hidden or it is intended to
		// show hidden types
		if (showHiddenTypes || !element.isHidden()) {

		    String fType = element.getType();
		    types.add(fType);
		}
	    }
	}

	// Clean up
	String[] result = new String[types.size()];
	types.toArray(result);

	return (result);
    }

    public byte[] getImageDataForType(String type) throws SDKNoSuchTypeException {
	byte[] result;

	// Forwards the call to SDK
	SDKFinder finder = getFinderForType(type);
	if (finder != null) {
	    result = finder.getImageData();
	} else {
	    throw (new SDKNoSuchTypeException(type));
	}

	return (result);
    }

    public ModuleInfo[] getAllModuleInfo() {
	Vector modules = new Vector();

	Enumeration<String> keys = m_modules.keys();
	while (keys.hasMoreElements()) {
	    String moduleName = keys.nextElement();
	    try {
		SDKModuleDescription moduleDescription = m_modules.get(moduleName);

		ModuleInfo module = moduleDescription.getModuleInfo();
		modules.add(module);
	    } catch (Exception ex) {
		log.error("SDK plug-in error '" + moduleName + "' ", ex);
		ex.printStackTrace();
	    }
	}

	ModuleInfo[] result = new ModuleInfo[modules.size()];
	modules.toArray(result);

	return (result);
    }

    @Override
	public Scriptable wrapObjectInScope(Scriptable scope, Object source) {

	if (source == null) {
	    return (null);
	}
	Scriptable result = null;

	// Return the Class of the wrapped object
	Class clazz = source.getClass();

	// This will be a valid name ?
	String scriptName = scriptNameCaching.get(clazz);
	if (scriptName == null) {

	    // The cache lookup above runs outside the lock; two threads can both miss and resolve the
	    // same class, which is harmless because both store the same name.
	    synchronized (scriptNameCaching) {

		// Loop on all modules
		for (SDKModuleDescription module : m_modules.values()) {

		    // Get scripting object descriptions for the class
		    List<SDKObjectDescription> ods = module.getObjectDefinitionWithJavaClass(source.getClass());
		    if (ods == null) {
			continue;
		    }
		    if (ods.size() == 1) {
			SDKObjectDescription od = ods.get(0);

			scriptName = od.getScriptingName();
			if (scriptName == null) {
			    continue;
			}

			// Dynamic descriptions are never cached, because one Java class can stand for several
			// scripting types and the choice depends on each instance.
			if (!od.isDynamic()) {
			    scriptNameCaching.put(source.getClass(), scriptName);
			}
			break;
		    } else if ((ods.size() > 1) && (source instanceof IDynamicObjectWrapper)) {

			IDynamicObjectWrapper src = (IDynamicObjectWrapper) source;

			String sname = src.scriptingName();
			for (SDKObjectDescription od : ods) {
			    if (od.isDynamic() && sname.equals(od.getScriptingName())) {
				scriptName = sname;
				break;
			    }
			}
		    }
		}

		// Not scriptable object
		if (scriptName == null) {
		    scriptName = "__UNSCRIPTABLE__";
		    scriptNameCaching.put(source.getClass(), scriptName);
		}
	    }
	}

	// A null result means no module describes the object's class.
	if (!"__UNSCRIPTABLE__".equals(scriptName)) {
	    result = createInstance(scope, source, scriptName);
	} else {
	    result = null;
	}

	return (result);
    }

    /**
     * Creates a new instance of scriptable object.
     * 
     * @param scope scope
     * @param original object to be wrapped
     * @param typeName name of the new object to create
     * @return The scriptable instance
     */
    public DynamicWrapper createInstance(Scriptable scope, Object original, String typeName) {
	if (original == null) {
	    return (null);
	}
	Context cx = Context.getCurrentContext();

	// Will contain our instance
	DynamicWrapper myObject = null;

	if (typeName != null) {
	    try {
		Object[] args = new Object[0];

		// Create the instance
		myObject = DynamicWrapper.createInstance(scope, typeName);

		// assign metricAccess
		myObject.setMetricAccess(metricAccess);

		// Set the object attribute
		myObject.setJavaObject(original);
	    } catch (Exception e) {
		log.debug("Object " + typeName + " creation error", e);
		throw new EvaluatorException("Cannot create " + typeName + " object : " + e);
	    }
	}

	return (myObject);
    }

    /**
     * Loads the modules folder.
     */
    public void loadMapper() {
	log.info("Initialize Scripting Modules");

	// The context class loader is saved because module loading can replace it; the finally block
	// puts it back even if loading fails.
	ClassLoader loader = Thread.currentThread().getContextClassLoader();

	try {

	    loadModules();

	    defineSDKTypes();

	} finally {

	    // Reset the context ClassLoader
	    Thread.currentThread().setContextClassLoader(loader);
	}
    }

    public List<FinderResult> convertToFinderResults(List source) throws SDKFinderException {
	List result = null;

	if (source != null) {
	    result = new Vector(source.size());

	    SDKFinder finder = null;
	    for (Object object : source) {
		// Every element must have a matching finder; otherwise the finder is null and the
		// conversion call throws NullPointerException.
		finder = getFinderForMatchingJavaClass(object.getClass());

		Object other = finder.convertToResult(object);
		result.add(other);
	    }

	}

	return (result);
    }

    public FinderResult convertToFinderResult(Object any) throws SDKFinderException {
	FinderResult result = null;
	if (any != null) {
	    SDKFinder finder = getFinderForMatchingJavaClass(any.getClass());
	    result = finder.convertToResult(any);
	}

	return (result);
    }

    /**
     * Modules are scanned in hashtable order, and the first module that has a finder for the class
     * wins.
     */
    protected SDKFinder getFinderForMatchingJavaClass(Class javaClass) {
	SDKFinder result = null;

	for (SDKModuleDescription desc : m_modules.values()) {

	    SDKFinder finder = desc.getFinderForMatchingJavaClass(javaClass);
	    if (finder != null) {
		result = finder;
		break;
	    }
	}

	return (result);
    }

    /**
     * Define all custom types of the specified plugin.
     * Unlike defineSDKTypes(), which defines all types for all plugins.
     */
    public void defineSDKTypes(String pluginName) {

	String types[] = getAvailableTypesForModule(pluginName, true);
	if (types == null) {
	    return;
	}
	for (String type : types) {
	    log.debug("Register custom type : " + type);
	    try {
		// Create converter and register it
		TypeConverter.getSharedConverter().registerConvertor(type, new SDKTypeConvertor_server(this));

		// Indicate the mapping for this type from java object

		SDKFinder finder = getFinderForType(type);
		if (finder != null) {
		    String scriptClass = finder.getLinkedScriptClass();

		    // Look if there is something more interesting
		    if ((scriptClass != null) && !scriptClass.equalsIgnoreCase("name")
			    && !scriptClass.equalsIgnoreCase("id")) {
			String moduleName = ModulesFactory.getModuleNameForType(type);
			SDKModuleDescription module = getModuleWithName(moduleName);
			if (module != null) {
			    Collection<SDKObjectDescription> objDescs = module.getObjectDefinitionsWithScriptName(scriptClass);
			    if (objDescs.size() > 1) {
				log.debug("(EXPERIMENTAL) Multiple java classes bound to a same Script meta class : "
					+ scriptClass);
			    }
			    for (SDKObjectDescription sdkObjectDescription : objDescs) {
				// The class is looked up without initialization, through the module's own class
				// loader, so no static initializer runs during type registration.
				Class cls = Class.forName(sdkObjectDescription.getJavaClassName(), false, module.getClassLoader());
				if (cls != null) {
				    TypeConverter.getSharedConverter().registerTypeMapping(
					    new TypeConverter.Finder(type, finder.getAssociatedJavaClassName()), cls);
				}/* if */
			    }/* for */
			}/* if */
		    }/* if */
		}/* if */
	    } catch (IllegalArgumentException e) {
		IgnoredException.ignore(e);
	    } catch (ClassNotFoundException e) {
		IgnoredException.ignore(e);
	    }
	}/* for */
    }

    public void defineSDKTypes() {

	// First the best option
	TypeConverter.getSharedConverter().registerConvertor("pojo", new POJOConvertor(this));

	String types[] = getAvailableTypes();

	if (getAvailableTypes() == null) {
	    return;
	}

	for (String type : types) {
	    log.debug("Register custom type : " + type);

	    try {
		// Create converter and register it
		TypeConverter.getSharedConverter().registerConvertor(type, new SDKTypeConvertor_server(this));

		// Indicate the mapping for this type from java object

		SDKFinder finder = getFinderForType(type);
		if (finder != null) {
		    String scriptClass = finder.getLinkedScriptClass();

		    // Look if there is something more interesting
		    if ((scriptClass != null) && !scriptClass.equalsIgnoreCase("name")
			    && !scriptClass.equalsIgnoreCase("id")) {
			String moduleName = ModulesFactory.getModuleNameForType(type);
			SDKModuleDescription module = getModuleWithName(moduleName);
			if (module != null) {
			    Collection<SDKObjectDescription> objDescs = module.getObjectDefinitionsWithScriptName(scriptClass);
			    if (objDescs.size() > 1) {
				log.debug("(EXPERIMENTAL) Multiple java classes bound to a same Script meta class : "
					+ scriptClass);
			    }
			    for (SDKObjectDescription sdkObjectDescription : objDescs) {
				Class cls = Class.forName(sdkObjectDescription.getJavaClassName(), false, module.getClassLoader());
				if (cls != null) {
				    TypeConverter.getSharedConverter().registerTypeMapping(
					    new TypeConverter.Finder(type, finder.getAssociatedJavaClassName()), cls);
				}/* if */
			    }/* for */
			}/* if */
		    }/* if */
		}/* if */
	    } catch (IllegalArgumentException e) {
		IgnoredException.ignore(e);
	    } catch (ClassNotFoundException e) {
		IgnoredException.ignore(e);
	    }
	}/* for */
    }

    public void undefineSDKTypes() {

	String types[] = getAvailableTypes();

	if (types != null) {

	    for (String type : types) {
		log.debug("Unregister custom type : " + type);
		try {
		    TypeConverter.getSharedConverter().unregisterConvertor(type);
		    TypeConverter.getSharedConverter().unregisterTypeMapping(type);
		} catch (IllegalArgumentException e) {
		    IgnoredException.ignore(e);
		}
	    }/* for */
	}/* if */
    }

    public void load() {
	Definitions.getSharedDefinition().addMapper(this);
	Definitions.resetTypes();
    }

    public void unload() {
	Definitions.getSharedDefinition().removeMapper(this);
	Definitions.resetTypes();

	// Uninitialize everything
	Enumeration<String> keys = m_modules.keys();
	while (keys.hasMoreElements()) {
	    String key = keys.nextElement();
	    SDKModuleDescription module = m_modules.get(key);

	    // shutdown modules
	    module.uninitialize();

	    // Remove it from the list
	    m_modules.remove(key);
	}
    }

    /**
     * Deletes only the exploded folders of loaded modules; modules stay registered and are not
     * uninitialized.
     */
    public void unloadMapper() {
	log.debug("Deleting temporaty plug-in files...");
	for (URL url : loadedDirectories) {
	    if (url.getProtocol().equals("file")) {
		String path = url.getPath();
		File f = new File(path);
		if (f.isDirectory()) {
		    FileHelper.deleteDirectoryStructure(f);
		}
	    }
	}
    }

    public boolean hasActiveSession(String sessionID) {
	for (SDKModuleDescription module : m_modules.values()) {
	    if (module.hasActiveSession(sessionID)) {
		return true;
	    }
	}
	return false;
    }

    public void createSDKSession(String sessionID, IUserToken user) {
	if (user instanceof InternalUserToken) {
	    log.debug("Internal session");
	}
	// A failure in one module is logged and does not stop the others from getting the session.
	for (SDKModuleDescription module : m_modules.values()) {
	    try {
		module.createSDKSession(sessionID, user);
	    } catch (Exception ex) {
		log.error("Unable to create SDKSession for module '" + module.getModuleName() + "', reason : "
			+ ex.getMessage());
		log.debug("createSDKSession error : ", ex);
	    }
	}
    }

    public void destroySDKSession(String sessionID) {
	for (SDKModuleDescription module : m_modules.values()) {
	    try {
		module.destroySDKSession(sessionID);
	    } catch (Exception ex) {
		log.error("Unable to destroy SDKSession for module '" + module.getModuleName() + "', reason : "
			+ ex.getMessage());
		log.debug("destroySDKSession error : ", ex);
	    }
	}
    }

    public void addWatchedUri(URI uri) {
	String fullType = uri.getDunesObjectName();
	String[] t = convertFullType(fullType);
	String moduleName = t[0];
	String subType = t[1];

	SDKModuleDescription module = getModuleWithName(moduleName);
	if (module != null) {
	    module.registerIdWatching(subType, uri.getId());
	}
    }

    public void removeWatchedUri(URI uri) {
	String fullType = uri.getDunesObjectName();
	String[] t = convertFullType(fullType);
	String moduleName = t[0];
	String subType = t[1];

	SDKModuleDescription module = getModuleWithName(moduleName);
	if (module != null) {
	    module.unregisterIdWatching(subType, uri.getId());
	}
    }

    public LocalPublisher getJMSPublisher() {
	return (jmsPublisher);
    }

    public IPluginEventPublisher getPluginEventPublisher() {
	return eventPublisher;
    }

    /**
     * Example: "vc:VirtualMachine" gives {"vc", "VirtualMachine"}; the split is at the first colon
     * only, and a name without a colon throws IllegalArgumentException.
     */
    public static String[] convertFullType(String fullType) {
	String moduleName = null;
	String moduleType = null;

	int index = fullType.indexOf(':');
	if (index != -1) {
	    moduleName = fullType.substring(0, index);
	    moduleType = fullType.substring(index + 1);
	} else {
	    throw (new java.lang.IllegalArgumentException("Bad type syntax '" + fullType + "'"));
	}

	return (new String[] { moduleName, moduleType });
    }

    /**
     * An unknown plug-in name is only logged; the caller gets no exception.
     */
    public void executePluginCommand(String sessionID, String moduleName, String cmd) throws SDKModuleExecuteCommandException {
	SDKModuleDescription module = getModuleWithName(moduleName);
	if (module != null) {
	    try {
		module.executePluginCommand(sessionID, cmd);
	    } catch (PluginExecutionException e) {
		throw new SDKModuleExecuteCommandException(e.getMessage());
	    }
	} else {
	    log.error("No plug-in with such name found  : " + moduleName);
	}
    }
    /**
     * Register plugin license instances to local plugin.
     * @param moduleName
     * @param license
     */
    public void registerPluginLicenses(String moduleName, PluginLicense[] license) throws SDKModuleLicenseException {

	SDKModuleDescription module = getModuleWithName(moduleName);
	if (module != null) {
	    try {
		module.registerPluginLicenses(license);
	    } catch (PluginLicenseException e) {
		throw new SDKModuleLicenseException(e.getMessage());
	    }
	} else {
	    log.error("No plug-in with such name found  : " + moduleName);
	}

    }

    /**
     * Creates plug-in class loader to hold the all the jars for the plugin
     * including all the dependent jars.
     * 
     * @param clName
     * @return
     */
    public ClassLoader getOrCreateSharedPluginClassLoader(String clName) {

	// This is so far how's we determine which libs to attach to plugin
	// class loader
	Set<URL> urls = new HashSet<URL>();
	try {
	    File o11nLibFolder = new File(VSOPathConstants.getAppServerPath(), LIB_O11N);

	    File customCLFolder = new File(o11nLibFolder, clName);
	    if (customCLFolder.exists() && customCLFolder.isDirectory()) {
		if (!customCLFolder.canRead()) {
		    log.error("Can not read from " + customCLFolder.getPath() + " directory.");
		}
	    } else {
		log.error("Can not locate " + customCLFolder.getPath() + " directory. ");
	    }

	    urls.add(customCLFolder.getAbsoluteFile().toURI().toURL());

	    // If the folder is missing, listFiles returns null and this loop throws
	    // NullPointerException after the error above has been logged.
	    for (File file : customCLFolder.listFiles()) {
		if (file.exists() && file.getName().endsWith(".jar")) {
		    urls.add(file.getAbsoluteFile().toURI().toURL());
		}
	    }

	} catch (IOException e) {
	    log.error("Could not initialize custom class loader  " + clName + ".", e);
	}

	return (new URLClassLoader(urls.toArray(new URL[urls.size()]), getCommonPluginClassLoader()));
    }

    public ClassLoader getPlatformClassLoader() {
	return (getClass().getClassLoader());
    }

    /**
     * The common plug-in loader is the parent of the loader that loaded this class, so plug-in
     * loaders share its classes without seeing the platform's own.
     */
    public ClassLoader getCommonPluginClassLoader() {
	return (getClass().getClassLoader().getParent());
    }

    public void invalidateSDKObject(String sessionID, String type, String id) throws SDKNoSuchTypeException,
						  SDKFinderException {
	// Forwards the call to SDK
	SDKFinder finder = getFinderForType(type);
	if (finder != null) {

	    finder.invalidateForId(new SDKSession(sessionID), id);
	} else {
	    throw (new SDKNoSuchTypeException(type));
	}

    }

    /**
     * Invalidates the specified plugin
     * 
     * @param sessionID
     * @param moduleName
     */
    public void invalidateSDKPlugin(String sessionID, String moduleName) throws SDKNoSuchTypeException,
							SDKFinderException {
	SDKModuleDescription module = getModuleWithName(moduleName);
	if (module != null) {
	    try {
		module.invalidateAll(sessionID);
	    } catch (Exception e) {
		throw new SDKFinderException(e.getMessage());
	    }
	} else {
	    log.error("No plug-in with such name found  : " + moduleName);
	}
    }

    /**
     * The all_loaded event is sent even if installation throws, so listeners are never left
     * waiting.
     */
    public synchronized void performPluginServerInstallation(IVSOFactoryClient factory) throws IOException,
								       DunesServerException, LoginException {
	try {
	    doPerformPluginServerInstallation(factory);
	} finally {
	    // dispatch plugin all loaded event with defined attributes
	    dispatchPluginLoaderEvent("all_loaded");
	}
    }

    /**
     * A plug-in already listed in the version file is skipped outright, whatever its version;
     * nothing is recorded unless installation succeeds.
     */
    public synchronized void installPluginDynamically(IVSOFactoryClient factory, File file, String pluginName) {
	Properties installedPluginVersions = new Properties();

	boolean installed = loadPluginInstalled(pluginName, installedPluginVersions);

	if (installed) {
	    return;
	}

	boolean installPluginContent = loadDARandInstallPluginContent(factory, file, pluginName);
	if (installPluginContent) {
		defineSDKTypes(pluginName);
		// register type for scripting
		registerSDKTypeDescription(pluginName);//register the new plugin
		// the scripts' types are built again with those of the new plug-in
		Definitions.resetTypes();
		persistPluginInstalled(pluginName, installedPluginVersions);
	}
    }

    private boolean loadPluginInstalled(String pluginName, Properties installedPluginVersions) {
	// detect pluginName with  similar || different version

	loadInstalledVersionProperties(installedPluginVersions);

	boolean installed = installedPluginVersions.getProperty(pluginName) != null;

	// else no flag detected so let's proceed with plugin dynamical installation
	return installed;
    }

    private void persistPluginInstalled(String pluginName, Properties installedPluginVersions) {
	SDKModuleDescription moduleDescription = m_modules.get(pluginName);

	// plugin installation successful so let's put this flag for futur server restart
	String version = moduleDescription.getVersion();
	long buildNumber = moduleDescription.getBuildNumber();

	PluginVersionHelper.Version current = new PluginVersionHelper.Version(version, buildNumber);
	installedPluginVersions.setProperty(pluginName, PluginVersionHelper.encodeInstalledVersion(current));

	persistInstalledVersionProperties(installedPluginVersions);
    }

    private boolean loadDARandInstallPluginContent(IVSOFactoryClient factory, File file, String pluginName) {
	 // proceed with the installation
	log.info("Perform dynamic plug-in server side installation");

	// Load dar to tmp location
	loadDunesArchive(file);

	// The plain lookup is case-sensitive; if the archive failed to load or its name differs in
	// case, this is null and the install fails, logged by the catch below.
	SDKModuleDescription moduleDescription = m_modules.get(pluginName);

	// perform installation and set the flag if ok
	boolean successfullInstallation = false;
	try {
	    successfullInstallation = moduleDescription.performPluginServerInstallation(factory);
	} catch (Exception e) {

	    log.debug("Plug-in install error", e);
	    log.error("Unable to perform plug-in installation '" + pluginName + "', reason : " + e.getMessage());
	    successfullInstallation = false;

	}

	return successfullInstallation;
    }

    private void loadInstalledVersionProperties(Properties installedPluginVersions) {
	// given the plugin name return Configuration path for the plugin
	String path = SDKHelper.getConfigurationPathForPluginName("_VSOPluginInstallationVersion");
	File installedVersionPropertiesFile = new File(path);

	if (installedVersionPropertiesFile.exists()) {
	    // load the properties from the saved properties installation flag
	    FileInputStream in = null;
	    
	    try {
		in = new FileInputStream(path);
		installedPluginVersions.loadFromXML(in);
	    } catch (Exception e) {
		log.error("Error reading _VSOPluginInstallationVersion. " + e.getClass() + ": " + e.getMessage());
		log.trace(e.getMessage(), e);
	    } finally {
		if (in != null) {
		    try {
			in.close();
		    } catch (Exception e) {
			log.trace(e.getMessage(), e);
		    }
		}
	    }
	}
    }

    private void persistInstalledVersionProperties(Properties installedVersionProperties) {
	String path = SDKHelper.getConfigurationPathForPluginName("_VSOPluginInstallationVersion");
	FileOutputStream out = null;
	try {
	    out = new FileOutputStream(path);
	    installedVersionProperties.storeToXML(out, "Do not modify");
	    out.flush();
	} catch (Exception e) {
	    log.error("Error saving _VSOPluginInstallationVersion. " + e.getClass() + ": " + e.getMessage());
	    log.trace(e.getMessage(), e);
	} finally {
	    if (out != null) {
		try {
		    out.close();
		} catch (Exception e) {
		    log.trace(e.getMessage(), e);
		}
	    }
	}
    }

    private void doPerformPluginServerInstallation(IVSOFactoryClient factory) throws IOException, DunesServerException,
	    LoginException {
	log.info("Perform plug-in server side installations");
	Properties installedVersionProperties = new Properties();

	// given the plugin name return Configuration path for the plugin
	String path = SDKHelper.getConfigurationPathForPluginName("_VSOPluginInstallationVersion");
	File installedVersionPropertiesFile = new File(path);
	if (installedVersionPropertiesFile.exists()) {

	    // load the properties from the saved properties installation flag
	    FileInputStream in = null;
	    try {
		in = new FileInputStream(path);
		installedVersionProperties.loadFromXML(in);
	    } catch (Exception e) {
		log.error("Error reading _VSOPluginInstallationVersion. " + e.getClass() + ": " + e.getMessage());
		log.trace(e.getMessage(), e);
	    } finally {
		if (in != null) {
		    try {
			in.close();
		    } catch (Exception e) {
			log.trace(e.getMessage(), e);
		    }
		}
	    }
	}

	// The keys are copied into a snapshot, so modules added during installation do not affect this
	// loop.
	Enumeration keys = (new Vector(m_modules.keySet())).elements();
	while (keys.hasMoreElements()) {
	    String moduleName = (String) keys.nextElement();
	    SDKModuleDescription moduleDescription = m_modules.get(moduleName);

	    int mode = moduleDescription.getServerInstallationMode();

	    // detect pluginName with  similar || different version
	    boolean needInstallation = false;

	    String installedVersion = installedVersionProperties.getProperty(moduleName);

	    String newVersion = moduleDescription.getVersion();
	    long newBuildNumber = moduleDescription.getBuildNumber();

	    PluginVersionHelper.Version installed = PluginVersionHelper.decodeInstalledVersion(installedVersion);
	    PluginVersionHelper.Version current = new PluginVersionHelper.Version(newVersion, newBuildNumber);
	    // A positive value means the current version is newer than the recorded one, and a
	    // negative value means it is older.
	    long changes = PluginVersionHelper.compareInstalledVersion(current, installed);

	    // mode 1: always install, mode 2: install when the version increased
	    if (mode == 1) {
		needInstallation = true;
	    } else if (mode == 2) {

		if (changes > 0) {
		    needInstallation = true;
		} else {
		    log.debug("Plug-in '" + moduleName
			    + "' does not need installation : version number is the same !");
		    needInstallation = false;
		}
	    } else {
		needInstallation = false;
	    }

	    if (changes < 0) {
		log.warn("The plug-in named '" + moduleName
			+ "' found has a version number smaller than the one currently installed in the server");
	    }

	    if (needInstallation) {

		// Perform installation
		boolean ok = false;
		try {
		    ok = moduleDescription.performPluginServerInstallation(factory);
		} catch (Exception e) {

		    log.debug("Plug-in install error", e);
		    log.error("Unable to perform plug-in installation '" + moduleName + "', reason : " + e.getMessage());
		    ok = false;
		}

		if (ok) {

		    // plugin installation successful so let's put this flag for
		    // futur server restart
		    installedVersionProperties.setProperty(moduleName, PluginVersionHelper.encodeInstalledVersion(current));
		}
	    }

	    // The version file is rewritten after every module, even if nothing changed, so results so
	    // far are kept if a later module fails hard.
	    FileOutputStream out = null;
	    try {
		out = new FileOutputStream(path);
		installedVersionProperties.storeToXML(out, "Do not modify");
		out.flush();
	    } catch (Exception e) {
		log.error("Error saving _VSOPluginInstallationVersion. " + e.getClass() + ": " + e.getMessage());
		log.trace(e.getMessage(), e);
	    } finally {
		if (out != null) {
		    try {
			out.close();
		    } catch (Exception e) {
			log.trace(e.getMessage(), e);
		    }
		}
	    }
	}
    }

    /**
     * Register a given type to modules.
     * 
     * @param pluginName
     */
    private void registerSDKTypeDescription(String pluginName) {
	SDKModuleDescription moduleDescription = m_modules.get(pluginName);
	SDKTypeDescription[] types = moduleDescription.getAvailableSDKTypes();
	// Register de type
	for (SDKTypeDescription type : types) {
	    if (!type.isHidden()) {
		try {
		    TypeConverter.getSharedConverter().registerSDKQualifiers(type, FinderResult.class);
		} catch (IllegalArgumentException e) {
		    IgnoredException.ignore(e);
		}/* catch */
	    }/* if */
	}/* for */
	log.info("Plug-in type registered for Scripting.");
    }
    /**
     * Register types to modules.
     */
    public void registerSDKTypeDescription() {
    	Enumeration keys = (new Vector(m_modules.keySet())).elements();
	while (keys.hasMoreElements()) {
	    String moduleName = (String) keys.nextElement();
	
	    SDKModuleDescription moduleDescription = m_modules.get(moduleName);
	    
	    SDKTypeDescription[] types = moduleDescription.getAvailableSDKTypes();
	    
	    // Register de type
	    for (SDKTypeDescription type : types) {
		if (!type.isHidden()) {
		    try {
			TypeConverter.getSharedConverter().registerSDKQualifiers(type, FinderResult.class);
		    } catch (IllegalArgumentException e) {
			IgnoredException.ignore(e);
		    }/* catch */
		}/* if */
	    }/* for */
	}
	log.info("Plug-in type registered for Scripting.");
    }

    public Hashtable<String, SDKModuleDescription> getModules() {
	return m_modules;
    }

    public void addWatcher(PluginWatcher watcher) {
	// Get the module descriptor
	SDKModuleDescription module = getModuleWithName(watcher.getModuleName());
	if (module != null) {
	    module.addWatcher(watcher);
	} else {
	    log.error("No plug-in with such name found  : " + watcher.getModuleName());
	}
    }
    /**
     * Removed the watcher.
     * @param watcher
     */
    public void removeWatcher(PluginWatcher watcher) {
	SDKModuleDescription module = getModuleWithName(watcher.getModuleName());
	if (module != null) {
	    module.removeWatcher(watcher.getId());
	} else {
	    log.error("No plug-in with such name found  : " + watcher.getModuleName());
	}
    }

    public IAuthenticationService getAuthenticationService() {
	// Created on first use; two threads may each create one, but they act alike since both wrap
	// the same security service.
	if (null == authenticationService) {
	    this.authenticationService = new PluginAuthenticationService(securityService);
	}

	return authenticationService;
    }

    public VcoSecurityService getSecurityService() {
	return securityService;
    }

    private static class PluginAuthenticationService implements IAuthenticationService {
	private VcoSecurityService securityService;

	private PluginAuthenticationService(VcoSecurityService securityService) {
	    this.securityService = securityService;
	}

	public ISamlToken getTokenForSession(String sessionId) {
	    final IUserToken token = securityService.runningTokenFor(sessionId);
	    // Only SAML tokens are returned; any other token type gives null.
	    if (token instanceof ISamlToken) {
		return (ISamlToken) token;
	    }
	    return null;
	}

	public ISamlToken authenticate(IUsernamePasswordToken usernameToken) {
	    // Only UserToken credentials are tried; any other kind, or a failed or non-SAML result,
	    // gives null.
	    if (usernameToken instanceof UserToken) {
		final VcoUserAuthenticationToken authenticationToken = new VcoUserAuthenticationToken((UserToken) usernameToken);
		final IVcoUserToken vcoUserToken = securityService.authenticateStateless(authenticationToken);
		if (vcoUserToken instanceof AbstractVcoUserAuthenticationToken) {
		    IUserToken token = ((AbstractVcoUserAuthenticationToken) vcoUserToken).getToken();
		    if (token instanceof ISamlToken) {
			return (ISamlToken) token;
		    }
		}
	    }
	    return null;
	}

	public IUserToken newUnmanagedTokenForSession(String sessionId) {
		return securityService.requestNewUnmanageTokenForSession(sessionId);
	}

	public PrivateKey getSolutionUserPk() {
	    return SSOKeystoreCache.getInstance().getSSOKey();
	}
    }

    public IPolicyNotificationCenter getNotificationCenter() {
	return notificationCenter;
    }

    public DunesQueryResult find(String sessionID, String type, String query, QuerySpec qs, ConvertorContext context) throws SDKNoSuchTypeException,
	    SDKFinderException {
	DunesQueryResult result;

	// Forwards the call to SDK
	SDKFinder finder = getFinderForType(type);
	if (finder != null) {
	    QueryResult ret = finder.findAll(new SDKSession(sessionID), query, qs, context); // Entry
	    // for
	    // query
	    // support
	    List elements = null;
	    long max = -1;

	    if (ret != null) {
		// Get ready results
		elements = ret.getElements();
		max = ret.getTotalCount();
	    }

	    result = new DunesQueryResult(elements, max);
	} else {
	    throw (new SDKNoSuchTypeException(type));
	}
	return (result);
    }

    public Object findForId(String sessionID, String type, String id, QuerySpec qs, ConvertorContext context) throws SDKNoSuchTypeException, SDKFinderException {
	Object result = null;

	// Forwards the call to SDK
	SDKFinder finder = getFinderForType(type);
	if (finder != null) {
	    result = finder.findForId(new SDKSession(sessionID), id, qs, context);
	} else {
	    throw (new SDKNoSuchTypeException(type));
	}
	return (result);
    }

    public List findRelation(String sessionID, String parentType, String parentId, String relation, QuerySpec qs, ConvertorContext context)
	    throws SDKNoSuchTypeException, SDKFinderException {
	List result;

	// Forwards the call to SDK
	SDKFinder finder = getFinderForType(parentType);
	if (finder != null) {

	    result = finder.findRelation(new SDKSession(sessionID), parentId, relation, qs, context);
	} else if (parentType.endsWith(":")) {
	    throw new SDKFinderException("findRelation() : invalid parent type for plug-in : " + parentType.substring(0, parentType.length() - 1));
	} else {
	    throw (new SDKNoSuchTypeException(parentType));
	}

	return result;
    }

    public HasChildrenResult hasChildrenInRelation(String sessionID, String parentType, String parentId, String relation, QuerySpec qs)
	    throws SDKNoSuchTypeException, SDKFinderException {

	SDKFinder finder = getFinderForType(parentType);
	if (finder != null) {
	    return finder.hasChildrenInRelation(new SDKSession(sessionID), parentId, relation, qs);
	} else if (parentType.endsWith(":")) {
	    throw new SDKFinderException("hasChildrenInRelation() : invalid parent type for plug-in : "
		    + parentType.substring(0, parentType.length() - 1));
	} else {
	    throw (new SDKNoSuchTypeException(parentType));
	}
    }

    public boolean hasQuerySupport(String sessionID, String moduleName) {
	// If the first datasource created by the module contains a
	// Plugin Factory which implements IQuerySupport
	// Returns true
	boolean querySupport = false;
	SDKModuleDescription moduleDescription = getModuleWithName(moduleName);

	if (moduleDescription == null) {
	    return false;
	}

	// Only the module's single datasource is consulted; query support means its plug-in factory
	// for this session implements IQuerySupport.
	SDKDatasource ds = moduleDescription.getUniqueDatasource();

	if (ds == null) {
	    return false;
	}

	SDKPluginFactoryInvoker invoker = ds.getPluginFactoryInvoker(new SDKSession(sessionID));
	if (invoker == null) {
	    return false;
	}

	IPluginFactory pluginFactory = invoker.getPluginFactory();
	if (pluginFactory != null) {
	    querySupport = pluginFactory instanceof IQuerySupport;
	}

	return querySupport;
    }

	/**
     * Get the configuration for the cafe Gateway
     */
    public CafeGateway getCafeGateway()
    {
        return cafeGateway;
    }

    /**
     * Set the cafe gateway configuration
     */
    public void setCafeGateway(CafeGateway cafeGateway)
    {
        this.cafeGateway = cafeGateway;
    }

    /**
     * Sets the metric access passed to the module readers and scripting wrappers.
     * @param metricAccess
     */
    public void setMetricAccess(MetricAccess metricAccess) {
    	this.metricAccess = metricAccess;
    }

    public SsoRestClientFactory getSsoRestClientFactory()
    {
        return ssoRestClientFactory;
    }

    public void setSsoRestClientFactory(SsoRestClientFactory factory)
    {
        this.ssoRestClientFactory = factory;
    }

    /**
     * Returns the solution authentication service.
     * @return Solution authentication service
     */
    public SolutionAuthenticationService getSolutionAuthenticationService() {
        return solutionAuthenticationService;
    }

    public void setSolutionAuthenticationService(SolutionAuthenticationService service)
    {
        this.solutionAuthenticationService = service;
    }

    public PluginEndpointConfigurationRepository getEndpointConfigurationRepository() {
        return endpointConfigurationRepository;
    }

    public void setEndpointConfigurationRepository(PluginEndpointConfigurationRepository configRepo) {
        this.endpointConfigurationRepository = configRepo;
    }

    /**
     * dispatch plugin loader event with defined attributes
     * @param module The SDK module description
     * @param eventType Plug-in loaded event type
     */
    private void dispatchPluginLoaderEvent(SDKModuleDescription module, String eventType)
    {
        PluginLoaderEvent event = new PluginLoaderEvent(eventType);
        module.dispatchPluginLoaderEvent(event);
    }

    /**
     * dispatch plugin loader event with defined attributes
     * @param eventType event type
     */
    private void dispatchPluginLoaderEvent(String eventType)
    {
        // All events carry the full list of plug-in names, taken once before any module is
        // notified.
        String[] pluginNames = m_modules.keySet().toArray(new String[0]);

        for (SDKModuleDescription module : m_modules.values())
        {
            PluginLoaderEvent event = new PluginLoaderEvent(eventType, pluginNames);
            module.dispatchPluginLoaderEvent(event);
        }
    }

}
