/*
 * Describes one plug-in module and drives its lifecycle. Callers register classpath entries,
 * scripting object definitions, finders, datasources and installation actions. initialize then
 * builds a per-module class loader, loads the module properties, initializes finders, datasources
 * and the inventory root, and snapshots a ModuleInfo. After that, scripting scopes receive wrapper
 * types and lazily created singletons through the define methods, and session, watcher, license
 * and loader-event calls fan out over the registered datasources. Type strings exposed outward are
 * prefixed with the module name and a colon. Runtime finders and contributed scripting objects are
 * swapped in by building a copy of the list and then replacing the field, under the object's
 * monitor.
 */
package ch.dunes.vso.sdk;

import ch.dunes.ejb.client.VSOInternalServerFactoryClient;
import ch.dunes.log.IgnoredException;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementContent;
import ch.dunes.model.resource.ResourceElementHelper;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.sdk.SDKDynamicTypeDescription;
import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.model.sdk.SDKInitializationException;
import ch.dunes.model.sdk.SDKInventoryTab;
import ch.dunes.model.sdk.SDKTypeDescription;
import ch.dunes.model.sdk.SDKTypeRelation;
import ch.dunes.model.users.VSOInternalUser;
import ch.dunes.net.URLHelper;
import ch.dunes.scripting.common.DeferredScriptingSingleton;
import ch.dunes.scripting.jsmodel.IScriptingRoot;
import ch.dunes.scripting.jsmodel.JSObject;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.sdk.api.IAuthenticationService;
import ch.dunes.vso.sdk.api.IPluginAdaptor;
import ch.dunes.vso.sdk.api.IPluginFactory;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;
import ch.dunes.vso.sdk.api.IUserToken;
import ch.dunes.vso.sdk.api.PluginExecutionException;
import ch.dunes.vso.sdk.api.PluginLicense;
import ch.dunes.vso.sdk.api.PluginLicenseException;
import ch.dunes.vso.sdk.api.PluginWatcher;
import ch.dunes.vso.sdk.api.SDKFinderProperty;
import ch.dunes.vso.sdk.api.SDKRelationDefinition;
import ch.dunes.vso.sdk.api.SDKRuntimeFinderDefinition;
import ch.dunes.vso.sdk.api.internal.PluginLoaderEvent;
import ch.dunes.vso.sdk.api.scripting.ScriptingAttributeDefinition;
import ch.dunes.vso.sdk.api.scripting.ScriptingConstructorDefinition;
import ch.dunes.vso.sdk.api.scripting.ScriptingMethodDefinition;
import ch.dunes.vso.sdk.api.scripting.ScriptingObjectDefinition;
import ch.dunes.vso.sdk.api.scripting.ScriptingParameterDefinition;
import ch.dunes.vso.sdk.cafe.CafeGateway;
import ch.dunes.vso.sdk.cafe.SolutionAuthenticationService;
import ch.dunes.vso.sdk.cafe.SsoRestClientFactory;
import ch.dunes.vso.sdk.classloader.PluginClassLoader;
import ch.dunes.vso.sdk.install.AbstractInstallationAction;
import ch.dunes.vso.sdk.install.InstallationException;
import ch.dunes.vso.sdk.scripting.SDKConstructor;
import ch.dunes.vso.sdk.scripting.SDKMapping;
import ch.dunes.vso.sdk.scripting.SDKObjectDescription;
import ch.dunes.vso.sdk.scripting.SDKParameter;
import ch.dunes.vso.sdk.xml.APIXmlWriter;
import ch.dunes.vso.sdk.xml.APIXmlWriter4Doc;
import ch.dunes.vso.sdk.xml.AlreadyExistsException;
import ch.dunes.vso.sdk.xml.SDKInventoryChildren;

import com.vmware.o11n.messaging.policy.IPolicyNotificationCenter;
import com.vmware.o11n.security.VcoSecurityService;
import com.vmware.o11n.service.metrics.MetricAccess;
import com.vmware.o11n.service.spring.bootstrap.Bootstrap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ClassUtils;

/**
 * Acts as the IWrapperFactory for the wrappers it defines in scopes: it supplies the plug-in class
 * loader and the module name, and it refuses to wrap objects itself.
 */
public class SDKModuleDescription implements IWrapperFactory {

   private static final Logger log = LoggerFactory.getLogger(SDKModuleDescription.class);

   private static final String CL_PLATFORM = "platform";
   private static final String CL_COMMON = "common";
   private static final String DEFAULT_PARENT_CLASSLOADER = CL_PLATFORM;
   /**
    * Element identifier passed to the notification handler after the runtime finders have been
    * replaced.
    */
   private static final String NOTIFICATION = "_Finders";
	/**
	 * Prefix of the default relation name that links a parent finder to a runtime finder; for
	 * example, type Disk gives the relation dynamic-Disk.
	 */
	private static final String RUNTIME_FINDER_REL_PREFIX = "dynamic-";

   public static final String BASE_XML_FILE = "/VSO-INF/vso.xml";
   public static final String BASE_CONFIG_FILE = "/VSO-INF/vso.properties";

   private final String m_moduleName;
   /**
    * Filled from /VSO-INF/vso.properties during initialize; it stays empty when that file is
    * missing.
    */
   private final Properties properties = new Properties();
   private final URL m_moduleUrl;
   /**
    * Parent class loader name; null or empty falls back to platform in resolveParentCL, which also
    * overwrites this field with any system property override.
    */
   private String      m_classLoaderName = null;
   /**
    * Raw descriptor entries; findUrl resolves them against the module URL only when initialize
    * runs.
    */
   private final Vector<String> m_moduleClassPaths = new Vector<String>();
   /**
    * Replaced as a whole by contribute rather than edited in place, so an iterator over the
    * previous vector keeps seeing that vector's content.
    */
   private Vector<SDKObjectDescription> m_objectDefinitions = new Vector<SDKObjectDescription>();
   /**
    * Replaced as a whole by setRuntimeFinders, which builds a copy and then assigns it here.
    */
   private Vector<SDKFinder> m_finders = new Vector<SDKFinder>();
   /**
    * Root type named by the descriptor; initializeInventoryPluginAdapter resolves it into
    * inventoryFinder, which getFinderWithType returns for a null or empty type.
    */
   private String inventoryFinderType;
   private SDKFinder inventoryFinder;

   private ClassLoader m_classLoader;
   /**
    * Set only at the end of a fully successful initialize; every early return on failure leaves it
    * false, so a later initialize call runs all the steps again.
    */
   private boolean m_loaded;
   private String m_description;
   private String m_version;
   private long   m_buildNumber;
   private String m_imageResourceName;
   private String m_displayName;

   private ModulesFactory m_factory;


   /**
    * Finder types reachable from the inventory root, computed lazily by isFinderInInventory and
    * recomputed eagerly by setRuntimeFinders.
    */
   private Vector<String> inInventoryTypes;

	private int serverInstallationMode = 0;
	
	/**
	 * Each action receives the plug-in class loader during initialize;
	 * performPluginServerInstallation runs them in insertion order.
	 */
	private final Vector<AbstractInstallationAction> installationActions = new Vector<AbstractInstallationAction>();

   public SDKModuleDescription(final String name, final URL url) {
      m_moduleName = name;
      m_moduleUrl = url;
   }

   /**
    * A path that is already present is ignored, so a repeated descriptor entry still yields one
    * classpath URL.
    */
   public void addClassPath(final String path) {
      if( ! m_moduleClassPaths.contains(path) ) {
         m_moduleClassPaths.add(path);
      }
   }

   /**
    * Appends without a duplicate check; two definitions with the same scripting name both stay,
    * and getObjectDefinitionsWithScriptName returns both.
    */
   public void addObjectDefinition(final SDKObjectDescription od ) throws AlreadyExistsException {
      m_objectDefinitions.add(od);
   }

   /**
    * Linear scan with exact scripting-name comparison; it returns an empty collection, never null,
    * when nothing matches.
    */
   public Collection<SDKObjectDescription> getObjectDefinitionsWithScriptName(final String sName) {
      final Collection<SDKObjectDescription> result = new Vector<SDKObjectDescription>();
      for( final Iterator<?> iter = m_objectDefinitions.iterator() ; iter.hasNext() ; ) {
         final SDKObjectDescription od = (SDKObjectDescription) iter.next();
         if( od.getScriptingName().equals(sName) ) {
            result.add(od);
         }
      }
      return result;
   }

   /**
    * Holds only non-dynamic matches found by exact class name, keyed by the class asked for.
    * Dynamic definitions are never cached here, because several of them may share one Java class
    * and all of them must be returned.
    */
   private final Map<Class<?>, SDKObjectDescription> objectDefinitionWithJavaClassCache = new Hashtable<Class<?>, SDKObjectDescription>();

   /**
    * This is used to improve performances
    */
   public List<SDKObjectDescription> getObjectDefinitionWithJavaClass(final Class<?> classReceived) {
      // Lookup order is cache, then exact class name, then the superclass chain recursively, then,
      // when interface lookup is on, the directly implemented interfaces, each of which recurses
      // the same way.
      final SDKObjectDescription cachedValue = objectDefinitionWithJavaClassCache.get(classReceived);
      if( cachedValue != null ) {
         return Arrays.asList(cachedValue);
      }


      if( classReceived != null ) {
    	  List<SDKObjectDescription> result = new ArrayList<SDKObjectDescription>();
         for( final Iterator<?> iter = m_objectDefinitions.iterator() ; iter.hasNext() ; ) {
            final SDKObjectDescription od = (SDKObjectDescription) iter.next();

            // A non-dynamic match ends the search at once and is cached. Dynamic matches are all
            // collected and returned together without caching.
            if( od.getJavaClassName().equals(classReceived.getName()) ) {
            	if (od.isDynamic()) {
            		result.add(od);
				} else {
					objectDefinitionWithJavaClassCache.put(classReceived, od);
	   				return Arrays.asList(od);
				}
            }
         }
         
         if (!result.isEmpty()) {
        	 return result;
         }

         // No direct Scripting type match, try to found a derived one
         final Class<?> lookingClass = classReceived.getSuperclass();
         // Recursion stops at Object, whose superclass is null. Example: if class B extends A and
         // only A has a definition, the call for A matches, caches A, and that list is returned
         // for B.
         if( lookingClass != null ) {
            final List<SDKObjectDescription> od = getObjectDefinitionWithJavaClass(lookingClass);
            if( od != null ) {
               return od;
            }
         }
      }

      // Reached only when the class chain found nothing, so a hit through a superclass always wins
      // over a hit through this class's own interfaces.
      if( useInterfaceLookup ) {
         final Class<?>[] superInterfaces = classReceived.getInterfaces();
         for( final Class<?> interf : superInterfaces ) {
            final List<SDKObjectDescription> od = getObjectDefinitionWithJavaClass(interf);
            if( od != null ) {
               return od;
            }
         }
      }

      // Null means no definition exists for the class, for its superclasses or, when enabled, for
      // its interfaces.
      return null;
   }

   /**
    * Rejects a finder without a type, and a finder whose type is already accepted by a finder in
    * the given list. It serves both the live list and the working copy built in setRuntimeFinders.
    */
   public void addFinder(final Vector<SDKFinder> finders, final SDKFinder finder) throws SDKFinderException, AlreadyExistsException {
      if( finder.getType() == null ) {
         throw new SDKFinderException("Finder without Type defined !");
      }
      final SDKFinder already = getFinderWithType(finders, finder.getType());
      if( already == null ) {
         finders.add(finder);
      } else {
         throw new AlreadyExistsException(finder.getType());
      }
   }

   public void addFinder(final SDKFinder finder) throws SDKFinderException, AlreadyExistsException {
	   addFinder(m_finders, finder);
   }

   /**
    * A null or empty type returns the inventory root finder. Otherwise the first finder whose
    * acceptsType is true decides, and its getByType result is returned, which may be a different
    * object from the finder itself.
    */
   public SDKFinder getFinderWithType(final String type) {
		if (type == null || type.length() == 0) {
			if(inventoryFinder != null) {
				return inventoryFinder;
			}
		} else {
			for (SDKFinder finder: m_finders) {
				if (finder.acceptsType(type)) {
					return finder.getByType(type);
				}
			}
		}
	   return null;
   }
   
   /**
    * Same lookup as the public overload but over a caller-supplied collection, so addFinder can
    * check a working copy before it is swapped in.
    */
   private SDKFinder getFinderWithType(Collection<SDKFinder> finders, String type) {
		if (type == null || type.length() == 0) {
			if (inventoryFinder != null) {
				return inventoryFinder;
			}
		} else {
			for (SDKFinder finder : finders) {
				if (finder.acceptsType(type)) {
					return finder.getByType(type);
				}
			}
		}

		return null;
	}

   /**
    * Synchronized and guarded by m_loaded, so the class loader is built at most once per
    * successful run. The factory is stored first because initializeDatasources and the event
    * publisher read it. The loader must exist before the installation actions receive it and
    * before createModuleInfo reads the module image through it.
    */
   public synchronized void initialize(final ModulesFactory factory) {
      if( ! m_loaded ) {
         m_factory = factory;

         // Classpath order decides lookup precedence: descriptor entries first, then system
         // property entries, then every URL under lib, then classes, then resources.
         final Vector<URL> allCp = new Vector<URL>(m_moduleClassPaths.size());
         for( final Iterator<?> iter = m_moduleClassPaths.iterator() ; iter.hasNext() ; ) {
            final String path = (String) iter.next();
            final URL url = findUrl(path);
            allCp.add(url);
            log.debug(String.format("Module %s classpath %s provided in plugin descriptor file (vso.xml).", m_moduleName, url.toString()));
         }
         
         // Reads o11n.plugin.<module>.classpath. For module foo, the value /opt/a.jar;/opt/b.jar
         // adds two file URLs, and empty pieces from doubled separators are skipped.
         String sysModuleClassPaths = readSystemProperty("classpath", null);
        if (sysModuleClassPaths != null) {
        	//Split multiple paths
        	String[] paths = sysModuleClassPaths.split(";");
            for( final String path : paths ) {
            	if (path != null && !path.isEmpty()) {
	            	try {
	            		URL extLibUrl = new File(path).toURI().toURL();
	            		allCp.add(extLibUrl);
	            		log.debug(String.format(
	            				"Module %s classpath entry %s provided with o11n.plugin.%s.classpath system property", m_moduleName, extLibUrl.toString(), m_moduleName));
	            	} catch (MalformedURLException e) {
	            		log.error(String.format(
	            				"Unable to add extension library to module classpath! Module %s classpath entry %s provided with o11n.plugin.%s.classpath system property",
	            				m_moduleName,
	            				path,
	            				m_moduleName),
	            				e);
					}
            	}
            }
        }

         try {
            // URLHelper.subUrl lists the entries of the lib directory; a null result means there
            // is no lib directory and is logged only at debug level.
            final URL libUrl = URLHelper.appendPath(m_moduleUrl, "/lib");
            final URL[] libs = URLHelper.subUrl(libUrl);
            if( libs != null ) {
               for (int j = 0; j < libs.length; j++) {
                  final URL url = libs[j];
                  allCp.add(url);
               }
            } else {
               log.debug("No lib directory in module : " + m_moduleName );
            }
         } catch(final MalformedURLException e1) {
            IgnoredException.ignore(e1);

         } catch(final FileNotFoundException e1) {
            log.error("No lib directory in module : " + m_moduleName );
         } catch(final IOException e1) {
            log.error("Error reading lib directory in module : " + m_moduleName + " - " + e1 );
         }

         // Add module's classes dir
         try {
            // The classes and resources directories are added unconditionally, whether or not they
            // exist under the module URL.
            final URL classesUrl = URLHelper.appendPath(m_moduleUrl, "/classes/");
            allCp.add(classesUrl);
         } catch(final MalformedURLException e1) {
            IgnoredException.ignore(e1);
         }

         // Add module's resources dir
         try {
            final URL classesUrl = URLHelper.appendPath(m_moduleUrl, "/resources/");
            allCp.add(classesUrl);
         } catch(final MalformedURLException e1) {
            IgnoredException.ignore(e1);
         }

         final URL[] urls = new URL[allCp.size()];
         allCp.toArray(urls);

         for (int j = 0; j < urls.length; j++) {
            final URL url = urls[j];
            log.debug("Library added for module " + m_moduleName + " -> " + url);
         }

         // The parent loader may be chosen by a system property; see resolveParentCL.
         final PluginClassLoader cl = new PluginClassLoader(m_moduleName, urls, resolveParentCL(factory));
			m_classLoader = cl;
		   
	      if (log.isDebugEnabled())
	         log.debug("vCO Plugin Class Loader created for module" + m_moduleName + " - " + m_classLoader);

         // Add the module configuration
         if( m_moduleUrl != null ) {
            try {
               final URL configUrl = URLHelper.appendPath(m_moduleUrl, "/VSO-INF/vso.properties");
               // Loaded after the class loader is built; a missing file is normal and is only
               // logged at debug level.
               properties.load(configUrl.openStream());
            } catch(final FileNotFoundException e) {
               log.debug("Config file not found for module : " + m_moduleUrl);
            } catch(final IOException e) {
               log.error("Unable to load config file for module : " + m_moduleName, e);
            }
         }

         // Prepare finders
         if( m_finders.size() > 0 ) {
            final Iterator<SDKFinder> iter = m_finders.iterator();
            while( iter.hasNext() ) {
               final SDKFinder finder = iter.next();
               try {
            	  log.debug("Initialize finder : " + finder.getFullType());
                  finder.initialize();
               } catch(final Exception e) {
                  log.error("Finder " + finder.getType() + " initialization failed with error : " + e.getMessage() + ". This plug-in finder is removed.");
                  log.debug("SDKFinder failed to initialize.", e);
                  return;
               }
               // check relation : sdktypes
               for( final SDKFinderRelation finderRelation : finder.getFinderRelations() ) {
                  final String relationType = finderRelation.getType();
                  if( getFinderWithType(relationType) == null ) {
                     log.error("Finder "+finder.getType()+" bad relation description, cannot found related finder of type '"+relationType+"' for relation name '" + finderRelation.getName() + "'");
                  }
               }

            }
         }

         // Initialize datasources
         try {
        	 // A datasource failure aborts initialization in the same way; for reflective
        	 // failures, the message of the wrapped target exception is logged.
        	 initializeDatasources();
         } catch( final InvocationTargetException e ) {
           log.error("Finder (datasources) initialization failed with error : " + (e.getTargetException() != null ? e.getTargetException().getMessage() : e.getMessage()) + ". This plug-in finder will be removed.");
           log.debug("SDKFinder failed to initialize.", e );
           return;
         }
         catch( final Exception e ) {
           log.error("Finder (datasources) initialization failed with error : " + e.getMessage() + ". This plug-in finder will be removed.");
           log.debug("SDKFinder failed to initialize.", e );
           return;
         }

         // Initialize inventory
         try {
        	 // Must follow finder initialization, because it resolves the root type through the
        	 // finder list.
        	 initializeInventoryPluginAdapter();
         } catch( final Exception e ) {
        	 log.error("Finder (inventory) initialization failed with error : " + e.getMessage() + ". This plug-in finder will be removed.");
        	 log.debug("SDKFinder failed to initialize.", e );
        	 return;
         }

         // Initialize installation actions
         try {
        	 // Installation actions get the freshly built plug-in class loader here, before
        	 // performPluginServerInstallation can run them.
        	 for (AbstractInstallationAction action : installationActions) {
        		 action.setPluginClassLoader(m_classLoader);
        	 }
         } catch( final Exception e ) {
        	 log.error("Installationinitialization failed with error : " + e.getMessage() + ". This plug-in finder will be removed.");
        	 log.debug("SDKFinder failed to initialize.", e );
        	 return;
         }
         
         //Create the module info object
         createModuleInfo();

         m_loaded = true;
      }
   }
   
   /**
    * Example: with no name set and no override, the platform loader is used;
    * o11n.plugin.foo.classpath.parent=common selects the common plug-in loader. Both fixed names
    * are compared case-insensitively, and any other value selects or creates a shared loader under
    * that name. The resolved name is written back to m_classLoaderName.
    */
   private ClassLoader resolveParentCL(ModulesFactory factory) {
	    if (StringUtils.isEmpty(m_classLoaderName)) {
	    	m_classLoaderName = DEFAULT_PARENT_CLASSLOADER;
	    }
	    
	    m_classLoaderName = readSystemProperty("classpath.parent", m_classLoaderName);
	    
		ClassLoader cl = null;
		if (m_classLoaderName.equalsIgnoreCase(CL_PLATFORM)) {
			cl = factory.getPlatformClassLoader();
		} else if (m_classLoaderName.equalsIgnoreCase(CL_COMMON)) {
			cl = factory.getCommonPluginClassLoader();
		} else {
			cl = factory.getOrCreateSharedPluginClassLoader(m_classLoaderName);
		}
		
		if (log.isDebugEnabled())
			log.debug("Requested vCO Plugin Class Loader parent " + m_classLoaderName + " resolves to " + cl);
		
		return cl;
	}
   
   private String readSystemProperty(String propertyName, final String defValue) {
		// Builds the key o11n.plugin.<module>.<property>, for example
		// o11n.plugin.foo.classpath.parent for module foo.
		String sysPropName = String.format("o11n.plugin.%s.%s", m_moduleName, propertyName);
		
		return System.getProperty(sysPropName, defValue);
   }

   /**
    * Services are fetched from the factory once and handed to every datasource. This needs
    * m_factory, so it works only after initialize has stored it. The first datasource that throws
    * stops the loop.
    */
   protected void initializeDatasources() throws ClassNotFoundException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
      final IAuthenticationService authenticationService = m_factory.getAuthenticationService();
      final VcoSecurityService securityService = m_factory.getSecurityService();
      final IPolicyNotificationCenter notificationCenter = m_factory.getNotificationCenter();
      final CafeGateway cafeGateway = m_factory.getCafeGateway();
      final SsoRestClientFactory restClientFactory = m_factory.getSsoRestClientFactory();
      final SolutionAuthenticationService solutionAuthenticationService = m_factory.getSolutionAuthenticationService();
      final PluginEndpointConfigurationRepository pluginConfigurationRepo = m_factory.getEndpointConfigurationRepository();
      for (SDKDatasource ds : datasources.values()) {
    	  ds.initializeDatasource(authenticationService, securityService, notificationCenter, cafeGateway, restClientFactory, 
    			  solutionAuthenticationService, pluginConfigurationRepo);
      }
   }

   /**
    * Uninitializes each finder and the inventory root finder, then drops every datasource.
    * m_loaded and the class loader are left unchanged, so a later initialize call does nothing.
    */
   public void uninitialize() {
      // Prepare finders
      final Iterator<SDKFinder> iter = m_finders.iterator();
      while( iter.hasNext() ) {
         final SDKFinder finder = iter.next();
         finder.uninitailize();
      }
      if (inventoryFinder != null) {
    	  inventoryFinder.uninitailize();
      }
      datasources.clear();
   }


   /**
    * Loads each definition's Java class without running its static initializers; an unresolvable
    * class throws ClassNotFoundException out of the method. Interface classes are only reported:
    * at debug level when interface lookup is on, and as a warning otherwise.
    */
   public void testModule() throws ClassNotFoundException {
      for( final Iterator<?> iter = m_objectDefinitions.iterator() ; iter.hasNext() ; ) {
         final SDKObjectDescription od = (SDKObjectDescription) iter.next();

         final String className = od.getJavaClassName();
         final Class<?> cls = Class.forName(className, false, m_classLoader);
         if( cls != null ) {
        	if(cls.isInterface()) {

        		if(isUseInterfaceLookup()) {

            		log.debug("In module '" + getModuleName() + "' the Scripting Object '" +
                      od.getScriptingName() + "' has an INTERFACE as wrapping (" + od.getJavaClassName() + "). This is not allowed. Specify a abstract or concrete class in the vso.xml file.");
        		} else {
            		log.warn("In module '" + getModuleName() + "' the Scripting Object '" +
                        od.getScriptingName() + "' has an INTERFACE as wrapping (" + od.getJavaClassName() + "). This is not allowed. Specify a abstract or concrete class in the vso.xml file.");
        		}
           }
         }
      }
   }

   /**
    * Tries the name as an absolute URL first and otherwise resolves it relative to the module URL;
    * it returns null when both fail. Example: file:/x/y.jar stays as it is, while lib/y.jar
    * becomes the module URL plus that path.
    */
   private URL findUrl(final String name) {
      URL result = null;
      try {
         result = new URL(name);
      }catch(final MalformedURLException e){
         //Not an absolute URL
      }
      if( result == null ) {
         try {
            result = URLHelper.appendPath(m_moduleUrl, name);
         } catch(final MalformedURLException e) {
            log.error(String.format("Invalid url %s", name), e );
         }
      }

      return result;
   }

   /**
    * Walks up the parent scopes to the first IScriptingRoot and uses its factory's session ID to
    * get the plug-in factory from the named datasource. It returns null when no root is found,
    * when the root has no factory, or when the session belongs to the internal user. It throws
    * SDKFinderException for an unknown datasource, for a missing session of any other user, and
    * for server errors.
    */
   private IPluginFactory findPluginFactoryForScope(final String datasourceName, final Scriptable scope) throws SDKFinderException {
      // Search the root scope
      for( Scriptable currentScope = scope ; currentScope != null ; currentScope = currentScope.getParentScope() ) {
         if( currentScope instanceof IScriptingRoot ) {
            final IVSOFactoryClient vsoFactory = ((IScriptingRoot)currentScope).getVSOFactoryClient();
            if( vsoFactory == null ) {
               log.error("The root scripting object is inconsistent, the main factory is null, this prevent the singelton of datasource '"+datasourceName+"' to be created !");
               return null;
            }

            try {
               final SDKSession session = new SDKSession( vsoFactory.getSessionID() );

               // extract the datasource plugin
               final SDKDatasource ds = getDatasourceNamed(datasourceName);
               if( ds == null ) {
                  throw new SDKFinderException("No datasource named '"+datasourceName+"' found !");
               }

               final SDKPluginFactoryInvoker invoker = ds.getPluginFactoryInvoker(session );
               if( invoker == null ) {
                  // When publishing, the user become internal... we cannot access the plug-ins !
                  if( vsoFactory.getVSOUser() instanceof VSOInternalUser ) {
                     log.debug("Unable to create singleton, factory using internal user... Plug-in are not accessible.");
                     return null;
                  } else {
                     throw new SDKFinderException("Session not initialized '"+session+"' for singleton init !");
                  }
               }

               final IPluginFactory pf = invoker.getPluginFactory();
               return  pf;

            } catch(final RemoteException e) {
               throw new SDKFinderException("Server error : "+ e.getMessage());
            } catch(final DunesServerException e) {
               throw new SDKFinderException("Server error : "+ e.getMessage());
            }
         }
      }
      return null;
   }


   /**
    * Removes the wrapper for every scripting name from the scope, dynamic definitions included.
    */
   public void undefineInScope(final Scriptable scope) {
      for( final Iterator<?> iter = m_objectDefinitions.iterator() ; iter.hasNext() ; ) {
         final SDKObjectDescription od = (SDKObjectDescription) iter.next();
         final String sName = od.getScriptingName();

         DynamicWrapper.undefineWrapper(scope,sName);
      }
   }

   /**
    * Loads and initializes each definition's Java class through the plug-in loader, defines a
    * wrapper named by the scripting name, attaches metrics and then applies the mapping. A missing
    * class is logged, and the remaining definitions are still defined.
    */
   public void defineTypesInScope(final Scriptable scope) {
      for( final Iterator<?> iter = m_objectDefinitions.iterator() ; iter.hasNext() ; ) {
         final SDKObjectDescription od = (SDKObjectDescription) iter.next();
         final String sName = od.getScriptingName();
         final String cName = od.getJavaClassName();
         Class<?> javaClass;

         try {
            javaClass = Class.forName(cName, true, m_classLoader);

            final DynamicWrapper wrapper = DynamicWrapper.defineWrapper(scope, sName, javaClass, this);
            wrapper.setMetricAccess(metricAccess);
            od.applyMapping(wrapper);
         } catch(final ClassNotFoundException e) {
            log.error("Unable to define SDK module Object : "+od.getScriptingName(), e);
         }

      }

   }

   /**
    * Publishes a deferred placeholder under each singleton name. The Java object is built inside
    * create, so no plug-in factory or session is needed when the scope is set up. A missing class
    * is logged and that definition is skipped.
    */
   public void defineSingletonsInScope(final Scriptable scope) {
      for (final Iterator<?> iter = m_objectDefinitions.iterator(); iter.hasNext();) {
         final SDKObjectDescription od = (SDKObjectDescription) iter.next();
         final String sName = od.getScriptingName();
         final String cName = od.getJavaClassName();
         final Class<?> javaClass;

         try {
            javaClass = Class.forName(cName, true, m_classLoader);

            if( od.getSingletonName() != null )
            {
               // A Singleton bean is required

               log.debug("Found a singleton for script-class : '" + sName + "' named : '" + od.getSingletonName() );

               // Create the singleton on demand !
               final DeferredScriptingSingleton singleton = new DeferredScriptingSingleton() {

                  @Override
                  public Object create() {
                     // Saved so that the finally block restores it, whichever path create takes.
                     final ClassLoader contextCL = Thread.currentThread().getContextClassLoader();
                     try {
                        final String datasourceName = od.getSingletonDatasource();

                        // Each handled failure makes create return null instead of throwing.
                        if( datasourceName == null ) {
                           log.error("No 'datasource' attribute set for singleton !!");
                           return null;
                        }
                        final IPluginFactory factory = findPluginFactoryForScope(datasourceName, scope);
                        if( factory == null ) {
                           log.debug("Singleton initialization error for scripting class '"+sName+"' , the IPluginFactory for datasource '"+datasourceName+"' cannot be found or created !");
                           return null;
                        }

                        Class<?>[] paramTypes = new Class[] {IPluginFactory.class};
                        Object[] params = new Object[] {factory};
                        // Prefers a static createScriptingSingleton(IPluginFactory) and falls back
                        // to createScriptingSingleton(IPluginAdaptor, IPluginFactory). The
                        // datasource lookup cannot be null in the fallback, because
                        // findPluginFactoryForScope throws for an unknown datasource before it
                        // could return a factory.
                        Method method = ClassUtils.getStaticMethod( javaClass , "createScriptingSingleton" , paramTypes );
                        if( null == method ) {
                           paramTypes = new Class[] {IPluginAdaptor.class, IPluginFactory.class};						
                           final IPluginAdaptor adaptor = getDatasourceNamed(datasourceName).getPluginAdaptor();
                           params = new Object[] {adaptor, factory};
                           method = ClassUtils.getStaticMethod( javaClass , "createScriptingSingleton" , paramTypes );
                        }
                        if (null == method ) {
                           log.warn("Scripting object '" + sName + "' defines a singleton object but don't has a static method 'createScriptingSingleton(IPluginFactory)' nor 'createScriptingSingleton(IPluginAdaptor,IPluginFactory)' to create it !");
                           return null;
                        }

                        // The plug-in loader is the context class loader while the plug-in's
                        // factory method runs, so lookups through the thread context resolve
                        // module classes.
                        Thread.currentThread().setContextClassLoader( getClassLoader() );
                        final Object singleton = method.invoke(null, params);
                        // The singleton is returned inside a wrapper of its scripting type, with
                        // metrics attached like the other wrappers.
                        final DynamicWrapper singletonWrapper = DynamicWrapper.createInstance( scope , sName );
                        singletonWrapper.setMetricAccess(metricAccess);
                        singletonWrapper.setJavaObject( singleton );
                        log.debug("Singleton initialized !");
                        return singletonWrapper;
                     } catch (SecurityException e) {
                        log.error("Scripting object '" + sName + "' defines a singleton object but its method 'createScriptingSingleton(IPluginFactory)' is not readable !");
                     } catch (IllegalAccessException e) {
                        log.error("Scripting object '" + sName + "' defines a singleton object but its method 'createScriptingSingleton(IPluginFactory)' is not accessible !");
                     } catch (InvocationTargetException e) {
                        log.error("Scripting object '" + sName + "' defines a singleton object but its method 'createScriptingSingleton(IPluginFactory)' returns an error : " + e.getTargetException());
                     } catch (SDKFinderException e) {
                        log.error("Scripting object '" + sName + "' defines a singleton object but cannot create a plug-in factory for it , reason : " + e.getMessage());
                     } finally {
                        Thread.currentThread().setContextClassLoader(contextCL);
                     }
                     return null;
                  }

               };

               // Publish the bean deferred placeholder
               ScriptableObject.putProperty(scope, od.getSingletonName(), singleton);
            }

         } catch (ClassNotFoundException e) {
            log.error("Unable to define SDK module Object : "+od.getScriptingName(), e);
         }
      }
   }

   /**
    * Same steps as defineTypesInScope, but limited to dynamic definitions; each wrapper also
    * receives the definition's dynamic-invocation flag.
    */
   public void defineContributedObjectsInScope(final Scriptable scope) {
     for( final Iterator<?> iter = m_objectDefinitions.iterator() ; iter.hasNext() ; ) {
        final SDKObjectDescription od = (SDKObjectDescription) iter.next();
        if (!od.isDynamic()) {
        	continue;
        }
        
        final String sName = od.getScriptingName();
        final String cName = od.getJavaClassName();
        Class<?> javaClass;

        try {
           javaClass = Class.forName(cName, true, m_classLoader);
           
           final DynamicWrapper wrapper = DynamicWrapper.defineWrapper(scope, sName, javaClass, this);
           wrapper.setDynamicInvocation(od.isDynamicInvocation());
           wrapper.setMetricAccess(metricAccess);
           od.applyMapping(wrapper);
        } catch(final ClassNotFoundException e) {
           log.error("Unable to define SDK module Object : "+od.getScriptingName(), e);
        }

     }
   }

   public void setDescription(final String desc) {
      m_description = desc;
   }

   public String getDescription() {
      return m_description;
   }

   //
   // I N T E R N A L   P R O P E R T I E S
   //
   public String getModuleName() {
      return m_moduleName;
   }

   /**
    * Replaces all entries under the vector's own lock. The change only matters for an initialize
    * that has not yet succeeded, since the class loader is built once.
    */
   public void setClassPath(final Collection<String> pathCollection) {
      synchronized( m_moduleClassPaths ) {
         m_moduleClassPaths.removeAllElements();
         m_moduleClassPaths.addAll(pathCollection);
      }
   }

   @Override
   public Scriptable wrapObject(final Object obj, final Scriptable scope, final String preferedResultType) {
      throw new RuntimeException("Wraping is done in superclass");
   }

   @Override
   public Object unwrapObject(final Object obj) {
      // A Rhino Wrapper yields its wrapped Java object and a JSObject yields its database object;
      // anything else, null included, yields null.
      if( obj instanceof Wrapper ) {
         return ((Wrapper)obj).unwrap();
      } else if( obj instanceof JSObject ) {
         return ((JSObject)obj).getDatabaseObject();
      }

      return null;
   }

   /**
    * Null until initialize has built the loader; resource and class lookups in this class depend
    * on it.
    */
   public ClassLoader getClassLoader() {
      return m_classLoader;
   }

   @Override
   public ClassLoader getWrapperClassLoader() {
      return getClassLoader();
   }

   /**
    * Produces one description per registered finder, in list order, each built by
    * computeRealSDKType.
    */
   public SDKTypeDescription[] getAvailableSDKTypes() {
      final Vector<SDKTypeDescription> result = new Vector<SDKTypeDescription>();

      for( final Iterator<?> iter = m_finders.iterator() ; iter.hasNext() ; ) {
         boolean valid = true;
         final SDKFinder finder = (SDKFinder) iter.next();

         // look up the linked scripting class, if there is one
         if( finder.getLinkedScriptClass() != null ) {
            getObjectDefinitionsWithScriptName(finder.getLinkedScriptClass() );
         }

         if( valid ) {
            result.add( computeRealSDKType(finder) );
         }
      }

      final SDKTypeDescription[] ret = new SDKTypeDescription[result.size()];
      return result.toArray(ret);
   }

   /**
    * Builds a detached description with module-qualified names. Example: in module vc, finder type
    * Host gives vc:Host, and a relation to Folder with cardinality 0 gets the type [vc:Folder. A
    * relation without a display name shows its name instead.
    */
   public SDKTypeDescription computeRealSDKType(final SDKFinder finder) {
      SDKTypeDescription result = null;
      
      if( finder instanceof SDKDynamicTypesFinder ) {
         result = new SDKDynamicTypeDescription();
      } else {
         result = new SDKTypeDescription();
      }

      final String type = getModuleName() + ":" + finder.getType();
      result.setType(type);
      result.setHidden( finder.isHidden() );
      result.setDescription( finder.getDescription() );
      result.setDisplayName( finder.getDisplayName() );
      result.setKind( finder.getKind() );
      if (finder.getIdAccessor() != null) {
         result.setIdPropertyName(finder.getIdAccessor());
      }

      final Collection<SDKFinderRelation> relations = finder.getFinderRelations();
      final Vector<SDKTypeRelation> list = new Vector<SDKTypeRelation>();
      for( final SDKFinderRelation relation : relations ) {
         final String name = relation.getName();
         final String relType = getModuleName() + ":" + relation.getType();
         String display = relation.getDisplayName();
         if( display == null ) {
            display = name;
         }
         final SDKTypeRelation tr = new SDKTypeRelation(name,relType,display);
         // cardinality 0 is exposed as an array type
         if (relation.getCardinality() == 0) {
        	 tr.setType("[" + relType);
         }
			list.add(tr);
      }
      // The relation array is set only when there is at least one relation; otherwise the
      // description keeps its default.
      if( list.size() > 0 ) {
         final SDKTypeRelation[] trs = new SDKTypeRelation[ list.size() ];
         list.toArray(trs);

         result.setTypeRelation(trs);
      }

      boolean isInInventory = false;

      isInInventory = isFinderInInventory(finder);

      result.setInInventory(isInInventory);

      // Each tab is cloned before its sdk-type property is prefixed, so the finder's own tabs keep
      // unqualified types across repeated calls.
      final Collection<SDKInventoryTab> inventoryTabs = finder.getInventoryTabs();
      final SDKInventoryTab[] tabs = new SDKInventoryTab[ inventoryTabs.size() ];
      int i = 0;
      for( final SDKInventoryTab tab : inventoryTabs ) {
         final SDKInventoryTab other = (SDKInventoryTab) tab.clone();
         String sdkType = other.getProperty("sdk-type");
         if( sdkType != null ) {
            sdkType = getModuleName() + ":" + sdkType;
            other.setProperty("sdk-type", sdkType);
         }

         tabs[i] = other;
         i++;
      }

      result.setInventoryTabs(tabs);

      return result;
   }

   /**
    * Case-insensitive membership check against the inventory type list, which is computed on first
    * use.
    */
   private boolean isFinderInInventory(final SDKFinder finder) {
      if( inInventoryTypes == null ) {
         inInventoryTypes = computeInInventoryList();
      }

      for( final String t : inInventoryTypes ) {
         if( t.equalsIgnoreCase(finder.getType()) ) {
            return true;
         }
      }

      return false;
   }


   /**
    * Returns an empty list when there is no inventory root.
    */
   private Vector<String> computeInInventoryList() {
      final Vector<String> computedInventoryTypes = new Vector<String>();

      appendFinderInInventory(inventoryFinder, computedInventoryTypes);
      
      return computedInventoryTypes;
   }

   /**
    * Depth-first walk from the root finder through the relations named as its inventory children.
    * The visited check compares types case-insensitively and stops cycles: for A to B to A, the
    * second visit to A returns at once.
    */
   private void appendFinderInInventory(final SDKFinder rootFinder, final Vector<String> computedInventoryTypes) {
      if( rootFinder == null ) {
         return;
      }

      // Avoid recursion from now
      for( final String t : computedInventoryTypes ) {
         if( t.equalsIgnoreCase(rootFinder.getType()) ) {
            return;
         }
      }

      // Append the type once !
      computedInventoryTypes.add(  rootFinder.getType() );

      final SDKInventoryChildren children = rootFinder.getInventoryChildren();
      if( children != null ) {
         final Vector<String> relations = children.getRlinkedRelations();
         for( final String relName : relations ) {
            final SDKFinderRelation relation = rootFinder.getRelationWithName( relName );
            final String type = relation.getType();
            // Related types are resolved through the live finder list; a type that no finder
            // accepts is skipped.
            final SDKFinder f = getFinderWithType(type);

            if( f != null ) {
               appendFinderInInventory(f , computedInventoryTypes );
            }
         }
      }
   }

   public String getVersion() {
      return m_version;
   }

   public void setVersion(final String version) {
      m_version =  version;
   }

   public void setImageResourceName(final String value) {
      this.m_imageResourceName = value;
   }

   /**
    * Null when no image resource is configured; otherwise the image is read through the plug-in
    * class loader.
    */
   public byte[] getModuleImageData() {
      if( m_imageResourceName != null ) {
         return getResourceData(m_imageResourceName);
      }

      return null;
   }

   public String getImageResourceName() {
     return m_imageResourceName;
   }

   /**
    * Reads a resource element from the server by path, not from the module classpath. A missing
    * element, missing content or a server error all give null.
    */
   public byte[] getResourceElementData(final String name) {
      try {
         final IVSOFactoryClient factory = (IVSOFactoryClient) Bootstrap.getBean( VSOInternalServerFactoryClient.class);
         final ResourceElement re = ResourceElementHelper.getResourceElementWithPath(factory, name);
         if( re == null ) {
            return null;
         }

         final ResourceElementContent content = re.getResourceElementContent();
         if( content == null ) {
            return null;
         }
         return content.getContent();

      } catch( final RemoteException e ) {
         log.warn(e.getMessage(), e);
         return null;
      } catch( final DunesServerException e ) {
         log.warn(e.getMessage(), e);
         return null;
      }
   }

   /**
    * Reads byte by byte through the plug-in loader. If an IOException occurs midway, the bytes
    * read so far are still returned. A missing resource, or any other exception such as a loader
    * not yet built, gives null.
    */
   public byte[] getResourceData(final String name) {
      try {
         final InputStream in = m_classLoader.getResourceAsStream(name);
         if( in != null ) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
               for( int c = in.read() ; c != -1 ; c = in.read() ) {
                  out.write( c );
               }
               out.flush();
               out.close();
            } catch(final IOException e){
               log.warn( "Unable to find resource : " + name + " in module named : " + m_moduleName + " IOERROR : " + e );
            } finally {
               if( in != null ) {
                  try {
                     in.close();
                  } catch(final IOException e) {
                     // ignored
                  }
               }
            }
            return out.toByteArray();
         } else {
            log.warn("Unable to find resource : " + name + " in module named : " + m_moduleName);
         }
      } catch(final Exception ex) {
         log.warn("Unable to find resource : " + name + " in module named : " + m_moduleName + ", reason : " + ex );
      }

      return null;
   }

   /**
    * Same result rules as getResourceData, but it opens the stream from the URL that getResource
    * resolves.
    */
   public byte[] getResourceData_old(final String name) {
      final URL url = getResource(name);
      if( url != null ) {
         InputStream in = null;
         final ByteArrayOutputStream out = new ByteArrayOutputStream();
         try {
            in = url.openStream();

            for( int c = in.read() ; c != -1 ; c = in.read() ) {
               out.write( c );
            }

            out.flush();
            out.close();
         } catch(final IOException e){
            log.warn( "Unable to find resource : " + name + " in module named : " + m_moduleName + " IOERROR : " + e );
         } finally {
            if( in != null ) {
               try {
                  in.close();
               } catch(final IOException e) {
                  // ignored
               }
            }
         }
         return out.toByteArray();
      } else {
         log.warn("Unable to find resource : " + name + " in module named : " + m_moduleName);
      }

      return null;
   }

   /**
    * Resolves through the plug-in class loader, so it requires that initialize has built the
    * loader; it returns null when the resource is not found.
    */
   public URL getResource( final String name ) {
      final URL resource = m_classLoader.getResource( name );
      return resource;
   }

   /**
    * Null when the module declares neither scripting objects nor finders, so ModuleInfo then
    * carries no document.
    */
   public String createXmlDocumentation() {
      if( getObjectDescrptions().size() == 0 && getFindersDescrptions().size() == 0 ) {
         return null;
      }

      final APIXmlWriter writer = new APIXmlWriter(this);
      return writer.generateXml();
   }

   public String createXmlWebDocumentation() {
      if( getObjectDescrptions().size() == 0 && getFindersDescrptions().size() == 0 ) {
         return null;
      }

      final APIXmlWriter4Doc writer = new APIXmlWriter4Doc(this);
      return writer.generateXml();
   }


   /**
    * Reads workflow-palette.xml from the module root, one byte per character, and then qualifies
    * the unqualified type attributes for both quote styles. A missing file returns null quietly;
    * other read errors print a stack trace and also return null.
    */
   public String createXmlWorkflowPalette(){
      try {
         final URL url = URLHelper.appendPath(m_moduleUrl,"/workflow-palette.xml");
         if( url == null ) {
            return null;
         }
         final InputStream in = url.openStream();
         final StringBuffer buffer = new StringBuffer("");
         for( int c = in.read() ; c != -1 ; c = in.read() ) {
            buffer.append( (char)c );
         }
         in.close();

         replaceWorkflowPaletteType(buffer,'"');
         replaceWorkflowPaletteType(buffer,'\'');

         return buffer.toString();
      } catch(final FileNotFoundException e) {
         // no workflow palette in this module
      } catch( final MalformedURLException e ) {
         e.printStackTrace();
      } catch( final IOException e) {
         e.printStackTrace();
      }
      return null;
   }

   /**
    * Example: with finder Host in module vc, type="Host" becomes type="vc:Host". The value
    * type="vc:Host" is left unchanged, and so is a type that no finder accepts.
    */
   private void replaceWorkflowPaletteType(final StringBuffer buffer, final char delimiter ) {
      int index = 0;
      int endIndex = 0;
      int startIndex = 0;
      boolean ended = false;


      while( ! ended ) {
         index = buffer.indexOf( "type="+delimiter, startIndex);
         if( index == -1 ) {
            ended = true;
            break;
         }
         index += ("type="+delimiter).length();
         endIndex = buffer.indexOf( "" +delimiter, index);

         if( endIndex == -1 ) {
            ended = true;
            break;
         }
         final String type = buffer.substring(index, endIndex);

         // Fully qualified type ?
         if (type.indexOf(':') == -1) {
        	 final SDKFinder f = getFinderWithType(type);
        	 if( f != null ) {
        		 final String newType = getModuleName() + ':' + type;
        		 buffer.replace( index , endIndex , newType );
        	 }
         }
         // The replacement only lengthens the value, so resuming at the old end offset cannot skip
         // a later attribute.
         startIndex = endIndex;
      }
   }

   /**
    * Returns the live vector, not a copy; contribute may later replace the field with a different
    * vector.
    */
   public Collection<?> getObjectDescrptions() {
      return m_objectDefinitions;
   }

   public Collection<?> getFindersDescrptions() {
      return m_finders;
   }

   /*
     IWrapperFactory
   */
   @Override
   public String getWrapperName () {
      return m_moduleName;
   }

   /**
    * Cached snapshot; setRuntimeFinders resets it to null so the next getModuleInfo rebuilds it
    * from the new finders.
    */
   private ModuleInfo moduleInfo;

   public ModuleInfo getModuleInfo() {
      if(moduleInfo == null)
       {
         createModuleInfo();
       }
      return moduleInfo;
   }

   /**
    * Gathers the name, version, description, API documentation, workflow palette, image, SDK types
    * and inventory flag. It then adds each finder's icon under a key such as icon:type:vc:Host for
    * module vc and type Host.
    */
   private void createModuleInfo(){
      final ModuleInfo mi = new ModuleInfo();
      mi.setModuleName(getModuleName());
      mi.setModuleVersion(getVersion());
      mi.setModuleDescription(getDescription());
      mi.setXmlDocumentation(createXmlDocumentation());
      mi.setXmlWorkflowPalette(createXmlWorkflowPalette());
      mi.setModuleImageData(getModuleImageData());
      mi.setDeclaredSDKTypes( getAvailableSDKTypes() );
      mi.setHasInventory( hasInventory() );
      mi.setModuleDisplayName(getDisplayName());


      // Append the finder icon to the data
      for( final SDKFinder finder : m_finders ) {
         final byte[] imageData = finder.getImageData();
         if( imageData != null ) {
            final String key = "icon:type:" + getModuleName() + ":" + finder.getType();
            mi.setData( key , imageData );
         }
      }
      moduleInfo = mi;
   }

   /*
     PLUGIN ADAPTOR CAPABILITIES
   */

	public boolean hasActiveSession(final String sessionID) {
		// True as soon as any datasource reports the session as active; false when there are no
		// datasources.
		final SDKSession session = new SDKSession(sessionID);
		
		for (final SDKDatasource ds : datasources.values()) {
            if (ds.hasActiveSession(session)) {
            	return true;
            }
		}
		
		return false;
	}

	/**
	 * Each datasource gets its own session object and notification handler. A duplicate session on
	 * one datasource is logged, and the remaining datasources are still served.
	 */
	public void createSDKSession(final String sessionID, final IUserToken user ) {
      for( final SDKDatasource ds : datasources.values() ) {
         try {
             final SDKSession session = new SDKSession(sessionID);

             ds.createSDKSession( session , user, createPluginNotificationHandler(session) );
         } catch(final AlreadyExistsException e) {
             log.error("Try to create SDK session twice : " + sessionID );
         }
      }
   }

   public void destroySDKSession(final String sessionID) {
      for( final SDKDatasource ds : datasources.values() ) {
          ds.destroySDKSession( new SDKSession(sessionID) );
      }
   }

   /**
    * Create the inventory root plug-in
    */
   public void initializeInventoryPluginAdapter() throws SDKInitializationException {
      // With no root type configured, inventoryFinder keeps its current value. With a root type
      // configured, an unknown type raises SDKInitializationException, and initialize turns that
      // into an aborted load.
      if( inventoryFinderType != null ) {
         inventoryFinder = getFinderWithType(inventoryFinderType);
         if( inventoryFinder == null ) {
             throw new SDKInitializationException("Unable to find inventory root type : " + inventoryFinderType );
         }
      }
   }

   public boolean hasInventory() {
      return inventoryFinder != null;
   }


   public void setInventoryType(final String type) {
      inventoryFinderType = type;
   }

   private SDKModuleEventPublisher eventPublisher;

   /**
    * Keyed by datasource name; the session, watcher, license and loader-event calls all loop over
    * its values.
    */
   private final Hashtable<String, SDKDatasource> datasources = new Hashtable<String, SDKDatasource>();
   /**
    * Enables interface matching in getObjectDefinitionWithJavaClass and lowers testModule's
    * interface report to debug level.
    */
   private boolean useInterfaceLookup;
   /**
    * Filled by getFinderForMatchingJavaClass and registerCachedFinderForClass; nothing in this
    * class removes entries.
    */
   private final Hashtable<Class<?>, SDKFinder> finderForMatchingJavaClassCache = new Hashtable<Class<?>, SDKFinder>();
   private MetricAccess metricAccess;

   /**
    * Created on first use and then kept; it relies on m_factory, so initialize must have run
    * first.
    */
   public SDKModuleEventPublisher getPluginEventPublisher() {
      if( eventPublisher == null ) {
         eventPublisher = new SDKModuleEventPublisher(this, m_factory.getPluginEventPublisher());
      }
      return eventPublisher;
   }

    /**
     * Builds a new handler on each call, bound to the given session and to the factory's JMS
     * publisher.
     */
    public IPluginNotificationHandler createPluginNotificationHandler(final SDKSession session) {
        return new SDKModuleNotificationHandler(this, session, m_factory.getJMSPublisher() );
     }

   /**
    * Search for the Object definition that match with the Java Class
    */
   public SDKObjectDescription getObjectDescriptionForJavaClass(final  Class<?> clazz) {
      // Picks the first definition, in list order, whose Java class is the given class or one of
      // its supertypes; definitions whose class cannot be loaded are skipped. Unlike
      // getObjectDefinitionWithJavaClass, nothing is cached.
      for( final SDKObjectDescription od : m_objectDefinitions ) {
         final String className = od.getJavaClassName();
         try {
            final Class<?> sdkClass = Class.forName(className, false, m_classLoader);
            if( sdkClass.isAssignableFrom(clazz) ) {
               return od;
            }
         } catch(final ClassNotFoundException e) {
            // ignored
         }
      }

      return null;
   }

   /**
    * Search for the Object definition that's related to the specified type
    */
   public SDKObjectDescription getObjectDescriptionForType(final String type) {
      // Goes from type to finder, from finder to its linked scripting class name, and from that
      // name to the definition; null if any link is missing.
      final SDKFinder finder = getFinderWithType(type);
      if( finder != null ) {
         if( finder.getLinkedScriptClass() != null ) {
            for( final SDKObjectDescription od : m_objectDefinitions ) {
               final String className = od.getScriptingName();
               if( className != null && className.equals(finder.getLinkedScriptClass()) ) {
                  return od;
               }
            }
         }
      }

      return null;
   }

   /**
    * Returns the first finder, in list order, whose linked scripting class equals the given name.
    */
   public SDKFinder getFinderForScriptingClass(final String scriptingClass) {
      for( final Iterator<?> iter = m_finders.iterator() ; iter.hasNext() ; ) {
          final SDKFinder finder = (SDKFinder) iter.next();

          if( finder.getLinkedScriptClass() != null ) {
              if( finder.getLinkedScriptClass().equals(scriptingClass) ) {
                  return finder;
              }
          }
       }

       return null;
   }

   public void setDisplayName(final String displayName) {
      m_displayName = displayName;
   }

   public String getDisplayName() {
      return m_displayName;
   }

    /**
     * A cache hit returns at once. Otherwise the first finder whose associated Java class is a
     * supertype of the given class is cached and returned. Misses are not cached, so a class with
     * no match is rescanned on every call.
     */
    public SDKFinder getFinderForMatchingJavaClass(final Class<?> javaClass) {
        final SDKFinder cachedValue = finderForMatchingJavaClassCache.get(javaClass);
        if( cachedValue != null ) {
            return cachedValue;
        }

        for( final Iterator<?> iter = m_finders.iterator() ; iter.hasNext() ; ) {
            final SDKFinder finder = (SDKFinder) iter.next();
            if( finder.getAssociatedJavaClassName() != null ) {
               try {
                  final Class<?> finderClass = Class.forName(finder.getAssociatedJavaClassName(), false, m_classLoader);
                  if( finderClass.isAssignableFrom(javaClass) ) {
                      finderForMatchingJavaClassCache.put(javaClass, finder);
                      return finder;
                  }
               } catch(final ClassNotFoundException e) {
                  // ignored
               }
            }
          }
        return null;
    }

    /**
     * Lets callers pre-seed the cache that getFinderForMatchingJavaClass reads first.
     */
    protected void registerCachedFinderForClass(final Class<?> clazz, final SDKFinder finder) {
       finderForMatchingJavaClassCache.put(clazz, finder);
    }

    /**
     * Registers the module's event publisher with every datasource; a failing datasource is
     * logged, and the rest are still tried.
     */
    public void registerIdWatching(final String type, final String id) {
        log.debug("-registerIdWatching : type='"+type+"', ID='"+id+"'");
        for( final SDKDatasource ds : datasources.values() ) {
            try {
                ds.registerEventPublisher( type, id,  getPluginEventPublisher() );
            }catch(final Exception ex) {
                log.warn("Unable to register monitor on SDK module '" + getModuleName() + " type='"+type+"', id='"+id+"' reason : " + ex.getMessage() );
            }
        }
    }

    public void unregisterIdWatching(final String type, final String id) {
        log.debug("-unregisterIdWatching : type='"+type+"', ID='"+id+"'");
        for( final SDKDatasource ds : datasources.values() ) {
            try {
                ds.unregisterEventPublisher( type, id, getPluginEventPublisher() );
            }catch(final Exception ex) {
                log.warn("Unable to unregister monitor on SDK module '" + getModuleName() + " type='"+type+"', id='"+id+"' reason : " + ex.getMessage() );
            }
        }
    }

    /**
     * Sent only to the inventory root finder, and does nothing without one. A
     * PluginExecutionException reaches the caller; any other exception is only logged.
     */
    public void executePluginCommand(final String sessionID, final String cmd) throws PluginExecutionException {
      log.debug("-executePluginCommand : cmd='"+cmd+"'");
      if( inventoryFinder != null ) {
         try {
            inventoryFinder.executePluginCommand( new SDKSession(sessionID), cmd );
         }
         catch(final PluginExecutionException ex) {
            throw ex;
         }catch(final Exception ex) {
            log.warn("Unable to execute Plug-in command '" + cmd + " on module '" + getModuleName() + "', reason : " + ex.getMessage() );
         }
      }
   }

  /**
   * A null array is treated as empty. The first PluginLicenseException stops the loop and
   * propagates, so the datasources after it get no licenses; other exceptions are logged and the
   * loop continues.
   */
  public void registerPluginLicenses(PluginLicense[] licenses) throws PluginLicenseException {
     if( licenses == null ) {
         licenses = new PluginLicense[0];
      }
     log.debug("-registerPluginLicenses : count='"+licenses.length+"'");
     for( final SDKDatasource ds : datasources.values() ) {
         try {
             ds.installLicenses(licenses);
         }
         catch(final PluginLicenseException ex) {
            throw ex;
         }
         catch(final Exception ex) {
            log.error("Unable to install Plug-in license on module '" + getModuleName() + "', reason : " + ex.getMessage() );
            log.debug(ex.getMessage(),ex);
         }
     }

   }

   /**
    * Datasource names must be unique; the Hashtable also rejects a null name.
    */
   public void addDatasource(final SDKDatasource datasource) throws AlreadyExistsException {
      if( datasources.get(datasource.getName()) != null ) {
         throw new AlreadyExistsException("datasource.name="+datasource.getName());
      }
      datasources.put(datasource.getName(), datasource);
   }

   public SDKDatasource getDatasourceNamed(final String name) {
      return datasources.get(name);
   }

   /**
    * Returns the datasource only when exactly one is registered; with none or several, it returns
    * null.
    */
   public SDKDatasource getUniqueDatasource() {
      if (datasources != null && datasources.size() == 1) {
         return (SDKDatasource) datasources.values().toArray()[0];
      }

      return null;
   }

   /**
    * Only the inventory root finder is asked; failures are logged rather than thrown.
    */
   public void invalidateAll(final String sessionID) {
       log.debug("-invalidateAll");
       if( inventoryFinder != null ) {
           try
           {
              inventoryFinder.invalidateAll( new SDKSession(sessionID) );
           }
           catch(final Exception ex)
           {
               log.warn("Unable to execute Plug-in 'invalidateAll' on module '" + getModuleName() + "', reason : " + ex.getMessage() );
           }
       }
   }

   public boolean isLoaded() {
      return m_loaded;
   }

	public int getServerInstallationMode() {
		return serverInstallationMode;
	}

	public void setServerInstallationMode(final int serverInstallationMode) {
		this.serverInstallationMode = serverInstallationMode;
	}

	public Vector<AbstractInstallationAction> getInstallationActions() {
		return installationActions;
	}

	public void addInstallationActions(final AbstractInstallationAction installationAction) {
		installationActions.add(installationAction);
	}

	/**
	 * Runs the actions in order and stops at the first one that reports failure; an empty list
	 * counts as success.
	 */
	protected boolean performPluginServerInstallation(final IVSOFactoryClient factory) throws InstallationException {
	    if (installationActions != null) {
	        log.info("Performing server side installation for plug-in '" + getModuleName() + "'");
	        for (final AbstractInstallationAction action : installationActions) {
		           log.debug("Performing server side installation action '" + getModuleName() + "' -> '" + action.getDisplayName() + "'");

		           if (!action.performInstallation(getModuleName(), factory)) {
		              return false;
		           }
	        }
	     }

	     return true;
	}

   public boolean isUseInterfaceLookup() {
      return useInterfaceLookup;
   }

   public void setUseInterfaceLookup(final boolean useInterfaceLookup) {
      this.useInterfaceLookup = useInterfaceLookup;
   }

    /**
     * Finds the finder for the object's runtime class, converts the object to a FinderResult and
     * reads the named attribute from it. It throws when the object is null or when no finder
     * matches.
     */
    public String getFinderResultAttributeValue(final Object scriptingJavaObject, final String attributeName) throws SDKFinderException {
       if( scriptingJavaObject == null ) {
          throw new SDKFinderException("null object");
       }

       final SDKFinder finder = getFinderForMatchingJavaClass(scriptingJavaObject.getClass());
       if( finder != null ) {
          final FinderResult result = finder.convertToResult(scriptingJavaObject);
          return result.get(attributeName);
       }

       throw new SDKFinderException("Unable to get attribute named '"+attributeName+"' in FinderResult perspective for object : "+scriptingJavaObject);
    }

	public long getBuildNumber() {
		return m_buildNumber;
	}

	public void setBuildNumber(final long number) {
	   m_buildNumber = number;
	}

	/**
	 * Adds the watcher to every datasource, logging each datasource's failure separately.
	 */
	public void addWatcher(final PluginWatcher watcher) {
	   log.debug("-addWatcher : watcher='" + watcher + "'");
	   for (final SDKDatasource ds : datasources.values()) {
         try {
           ds.addWatcher(watcher);
         }catch(final Exception ex) {
            log.warn("Unable to add watcher on SDK module '"+getModuleName()+"' - reason : " + ex.getMessage() );
         }
      }
	}

	/**
	 * Removes the watcher from every datasource; a failure on one is logged and the rest are still
	 * tried.
	 */
	public void removeWatcher(final String watcherId) {
	   log.debug("-removeWatcher : watcherId='" + watcherId + "'");
	   for (final SDKDatasource ds : datasources.values()) {
		   try {
		      ds.removeWatcher(watcherId);
		   } catch(final Exception ex) {
           log.warn("Unable to remove watcher '" + watcherId + "' on SDK module '"+getModuleName()+"' - reason : " + ex.getMessage() );
		   }
	   }
	}

   /**
    * Exact, case-sensitive comparison of types, unlike getFinderWithType, which asks each finder
    * whether it accepts the type.
    */
   private SDKFinder findFinderByType(Collection<SDKFinder> finders, String parentType) {
	   for (SDKFinder finder : finders) {
		   if (finder.getType().equals(parentType)) {
			   return finder;
		   }
	   }

	   return null;
   }

   /**
    * Rebuilds the runtime finders on a copy of the finder list and then swaps the copy in, so
    * readers of the old vector are not disturbed. Step 1 drops every dynamic finder, whichever
    * datasource created it. Step 2 builds the new finders bound to the named datasource.
    */
   public synchronized void setRuntimeFinders(final Collection<SDKRuntimeFinderDefinition> finders, final String datasourceName) {
	   final SDKDatasource sdk = datasources.get(datasourceName);
	  
	   // Copy local collection of finders
		final Vector<SDKFinder> local = new Vector<SDKFinder>(m_finders);
		
		// Step 1: remove dynamic finders, and all relations to them
		for (Iterator<SDKFinder> iterator = local.iterator(); iterator.hasNext();) {
			SDKFinder sdkFinder = iterator.next();
			if (sdkFinder.isDynamic()) {
				iterator.remove();
				
				// now we need to remove all relations to this one
				SDKFinder parent = findFinderByType(m_finders, sdkFinder.getDynamicParent());
				if (parent != null) {
					final String relName = RUNTIME_FINDER_REL_PREFIX + sdkFinder.getType();
					parent.getInventoryChildren().removeLinkedRelationName(relName);
					parent.removeRelation(relName);
					
					SDKTypeRelation[] relations = parent.getRelations();
					for (SDKTypeRelation rel : relations) {
						if (rel.getType().equals(sdkFinder.getType())) {
							parent.getInventoryChildren().removeLinkedRelationName(rel.getRelationName());
							parent.removeRelation(rel.getRelationName());
						}
					}
				}
			}
		}
		
		// Step 2: Now we can add the new dynamic finders
		for (SDKRuntimeFinderDefinition def : finders) {
			// Each definition becomes a dynamic finder; a duplicate type is ignored, and a
			// definition without a type is logged and skipped.
			final SDKFinder finder = definition2Finder(def, sdk);
			try {
				addFinder(local, finder);
				
				// add relations
				if (def.getParentType() != null) {
					// The parent is searched in the working copy, so it may be a finder that was
					// added earlier in this same loop.
					SDKFinder parent = findFinderByType(local, def.getParentType());
					if (parent != null) {
						// add relations
						addRelations(def, parent);
					} else {
						log.error("RuntimeFinder " + getModuleName() + ":" + finder.getType() + " cannot be added as a child to nonexisting parent " + getModuleName() + ":" + def.getParentType());
					}
				}
			} catch (SDKFinderException e) {
				log.warn("", e);
			} catch (AlreadyExistsException e) {
				IgnoredException.ignore(e);
			}
		}
		
		// no exceptions, replace m_finders
		m_finders = local;
		
		// reset moduleInfo object
		moduleInfo = null;
		
		// reset inInventoryTypes
		inInventoryTypes = computeInInventoryList();
	   
		// notify
		final SDKModuleNotificationHandler handler = new SDKModuleNotificationHandler(this, new SDKSession(UUID.randomUUID().toString()), m_factory.getJMSPublisher());
		// Before this, moduleInfo and the inventory list were reset so that they reflect the new
		// finders; the notification uses a fresh random session ID and a null object.
		handler.notifyElementUpdated(NOTIFICATION, null);
   }

	/**
	 * Turns each contributed definition into an SDKObjectDescription with its constructors,
	 * methods (mapping kind 1) and attributes (mapping kind 0). Duplicate mappings are logged and
	 * skipped. Null or empty input returns without any change.
	 */
	public synchronized void contribute(final Collection<ScriptingObjectDefinition> objects, final String datasourceName) {
		if (objects == null || objects.isEmpty()) {
			return;
		}
		
	    final Set<String> scriptingNamesOfContributedObjects = new HashSet<String>();
        for (final ScriptingObjectDefinition object : objects) {
        	scriptingNamesOfContributedObjects.add(object.scriptingName());
        }
		
		// create new objects
		List<SDKObjectDescription> objectsToAdd = new ArrayList<SDKObjectDescription>();
		for (final ScriptingObjectDefinition object : objects) {
			SDKObjectDescription sdkObject = new SDKObjectDescription(object.scriptingName(), object.javaClassName());
			sdkObject.setDescription(object.description());
			sdkObject.setExternalUrl(object.externalUrl());
			sdkObject.setSingletonDatasource(object.singletonDatasource());
			sdkObject.setSingletonName(object.singletonName());
			sdkObject.setStrict(object.strict());
			sdkObject.setDynamic(object.dynamic());
			sdkObject.setDynamicInvocation(object.dynamicInvocation());
			
			for (final ScriptingConstructorDefinition c : object.constructors()) {
				SDKConstructor sdkConstructor = new SDKConstructor();
				sdkConstructor.setDescription(c.description());
				
				for (final ScriptingParameterDefinition p : c.parameters()) {
					SDKParameter sdkParam = new SDKParameter(p.type(), p.name());
					sdkParam.setDescription(p.description());
					sdkConstructor.addSDKParameter(sdkParam);
				}
				
				sdkObject.addConstructor(sdkConstructor);
			}
			
			for (final ScriptingMethodDefinition m : object.methods()) {
				SDKMapping sdkMethod = new SDKMapping(1, m.scriptName(), m.javaName());
				sdkMethod.setDescription(m.description());
				sdkMethod.setReadonly(m.readonly());
				sdkMethod.setReturnType(m.returnType());
				sdkMethod.setShowInApi(m.showInApi());
				
				for (final ScriptingParameterDefinition p : m.parameters()) {
					SDKParameter sdkParam = new SDKParameter(p.type(), p.name());
					sdkParam.setDescription(p.description());
					sdkMethod.addSDKParameter(sdkParam);
				}
				
				try {
					sdkObject.addMapping(sdkMethod);
				} catch (AlreadyExistsException e) {
					log.warn(e.getMessage(), e);
				}
			}
			
			for (final ScriptingAttributeDefinition a : object.attributes()) {
				SDKMapping sdkAttribute = new SDKMapping(0, a.scriptName(), a.javaName());
				sdkAttribute.setDescription(a.description());
				sdkAttribute.setReadonly(a.readonly());
				sdkAttribute.setReturnType(a.type());
				sdkAttribute.setShowInApi(a.showInApi());
				
				try {
					sdkObject.addMapping(sdkAttribute);
				} catch (AlreadyExistsException e) {
					log.warn(e.getMessage(), e);
				}
			}
			
			objectsToAdd.add(sdkObject);
		}
		
		// Copy local collection of dynamic objects
		final Vector<SDKObjectDescription> local = new Vector<SDKObjectDescription>(m_objectDefinitions);
		
		// Remove dynamic objects from the list
		for (final Iterator<SDKObjectDescription> iter = local.iterator(); iter.hasNext();) {
			final SDKObjectDescription o = iter.next();
			// Only dynamic definitions whose scripting name is contributed are replaced. Example:
			// contributing Foo replaces an earlier dynamic Foo but keeps a dynamic Bar and every
			// static definition.
			if (o.isDynamic() && scriptingNamesOfContributedObjects.contains(o.getScriptingName())) {
				iter.remove();
			}
		}
		
		// Add freshly created dynamic objects
		local.addAll(objectsToAdd);
		
		// Swapped in one assignment, as in setRuntimeFinders; wrappers already defined in scopes
		// are not touched here.
		m_objectDefinitions = local;
	}

   /**
    * Each declared relation name becomes a parent relation pointing at the runtime finder's own
    * type and is listed as an inventory child. A default dynamic-<type> relation is added too,
    * unless a declared relation already has that type. Example: type Disk with no relations gives
    * the parent the relation dynamic-Disk.
    */
   private void addRelations(final SDKRuntimeFinderDefinition def, final SDKFinder parent) {
      boolean match = false;

      // link the parent to the new finder for each declared relation
      List<SDKRelationDefinition> relations = def.getRelations();
      for (SDKRelationDefinition sdkRelationDefinition : relations) {
    	  if (sdkRelationDefinition.getType().equals(def.getType())) {
    		  match = true;
    	  }

    	  String relName = sdkRelationDefinition.getName();
    	  SDKFinderRelation relation = new SDKFinderRelation(relName, def.getType());
    	  parent.addFinderRelation(relation);
    	  SDKInventoryChildren inventoryChildren = parent.getInventoryChildren();
    	  if (inventoryChildren == null) {
    		  inventoryChildren = new SDKInventoryChildren(parent);
    		  parent.setInventoryChildren(inventoryChildren);
    	  }

    	  inventoryChildren.addLinkedRelationName(relName);
      }

      if (match) {
    	  return;
      }

      final String relName = RUNTIME_FINDER_REL_PREFIX + def.getType();
      SDKFinderRelation relation = new SDKFinderRelation(relName, def.getType());
      parent.addFinderRelation(relation);
      SDKInventoryChildren inventoryChildren = parent.getInventoryChildren();
      if (inventoryChildren == null) {
    	  inventoryChildren = new SDKInventoryChildren(parent);
    	  parent.setInventoryChildren(inventoryChildren);
      }
      
      inventoryChildren.addLinkedRelationName(relName);
   }

	/**
	 * The new finder's relations point at each declared relation type, and all of them are listed
	 * as its inventory children; duplicate properties are logged and skipped.
	 */
	private SDKFinder definition2Finder(SDKRuntimeFinderDefinition definition, SDKDatasource datasource) {
		final SDKFinder res = new SDKFinder(this, definition.getType(), datasource);
		res.setMetricAccess(metricAccess);
		res.setDynamic(true);
		res.setImageResourceName(definition.getIcon());
		res.setIdAccessor(definition.getIdAccessor());
		res.setLinkedScriptClass(definition.getScriptingClass());
		res.setHidden(definition.isHidden());
		res.setMescription(definition.getDescription());
		res.setDynamicParent(definition.getParentType());
		
		final SDKInventoryChildren inventoryChildren = new SDKInventoryChildren(res);
		for (SDKRelationDefinition relDef : definition.getRelations()) {
			SDKFinderRelation relation = new SDKFinderRelation(relDef.getName(), relDef.getType());
			res.addFinderRelation(relation);
			
			inventoryChildren.addLinkedRelationName(relDef.getName());
		}
		
		res.setInventoryChildren(inventoryChildren);
		
		for (SDKFinderProperty prop : definition.getProperties()) {
			try {
				res.addFinderProperty(prop);
			} catch (AlreadyExistsException e) {
				log.warn("cannot add the same finder twice", e);
			}
		}
		
		return res;
	}

	/**
	 * Passed to every wrapper and runtime finder created after this call; objects created earlier
	 * keep the value they received.
	 */
	public void setMetricAccess(MetricAccess metricAccess) {
		this.metricAccess = metricAccess;
	}

	public MetricAccess getMetricAccess() {
		return metricAccess;
	}
	
	/**
	 * Forwards the event to every datasource; a failure in one is logged, and the rest still
	 * receive the event.
	 */
	public void dispatchPluginLoaderEvent(PluginLoaderEvent event) {
		for (final SDKDatasource ds : datasources.values()) {
            try {
              ds.dispatchPluginLoaderEvent(event);
            }catch(final Exception ex) {
               log.warn("Unable to dispatch loader event on SDK module '"+getModuleName(), ex);
            }
         }
	}

	/**
	 * Read by resolveParentCL during initialize, so it must be set before that call to have any
	 * effect.
	 */
	public void setParentClassLoader(String value) {
		m_classLoaderName = value;
	}

}
