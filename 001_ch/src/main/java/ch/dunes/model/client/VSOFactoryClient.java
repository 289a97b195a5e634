/*
 * Forwards every model operation of the workflow app factory client to an IVSOFactory proxy and
 * keeps a local cache of the model objects the server returns. Connecting builds an invocation
 * handler (the in-process one when its class loads, the remote HTTP one otherwise), signs in,
 * stores the user, log factory and client id, checks access, and then optionally subscribes to
 * messaging, starts a keep-alive and notifies listeners. Most insert and get methods make the
 * server call first and then pass the result through ObjectFactoryCacheHelper while holding
 * proxy_locker; delete methods then unregister the object. onMessage feeds incoming JMS messages
 * into the execution log cache, applies change notifications to cached objects and fires listener
 * events. A connect must succeed before any model call, because those calls dereference the proxy
 * without checking it.
 */
package ch.dunes.model.client;

import ch.dunes.locking.LockingInfo;
import ch.dunes.log.IPagingToken;
import ch.dunes.log.IgnoredException;
import ch.dunes.log.LogPageResult;
import ch.dunes.log.ScriptingExecutionLog;
import ch.dunes.login.ldap.LdapElement;
import ch.dunes.login.ldap.LdapUser;
import ch.dunes.model.AlreadyRegisteredException;
import ch.dunes.model.CustomProperty;
import ch.dunes.model.ILogFactory;
import ch.dunes.model.IModelObject;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.NotRegisteredException;
import ch.dunes.model.ObjectFactoryCacheHelper;
import ch.dunes.model.ObjectFactoryHelper;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.ar.AccessRights;
import ch.dunes.model.ar.ClientObjectAccessRights;
import ch.dunes.model.ar.IAccessRightsOwner;
import ch.dunes.model.authorization.AuthorizationElement;
import ch.dunes.model.authorization.AuthorizationReference;
import ch.dunes.model.config.ConfigCategory;
import ch.dunes.model.config.ConfigItem;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.configuration.ConfigurationElementContent;
import ch.dunes.model.configuration.ConfigurationImportOptions;
import ch.dunes.model.debugger.Breakpoint;
import ch.dunes.model.debugger.DebugLocation;
import ch.dunes.model.debugger.DebugOptions;
import ch.dunes.model.debugger.ScriptSlotEntry;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyContent;
import ch.dunes.model.dunes.PolicyGeneric;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.dunes.ScriptModuleContent;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.pkg.Package;
import ch.dunes.model.pkg.PackageContent;
import ch.dunes.model.pkg.PackageExportOption;
import ch.dunes.model.pkg.impexp.PackageImport;
import ch.dunes.model.pkg.impexp.PackageInfo;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.resource.ResourceElementContent;
import ch.dunes.model.sdk.FinderAttribute;
import ch.dunes.model.sdk.FinderEvent;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.model.sdk.SDKModuleExecuteCommandException;
import ch.dunes.model.sdk.SDKNoSuchTypeException;
import ch.dunes.model.sdk.SDKTypeDescription;
import ch.dunes.model.sdk.SDKTypeRelation;
import ch.dunes.model.tagging.ImportTagsCommand;
import ch.dunes.model.tagging.SearchScope;
import ch.dunes.model.tagging.TagInstance;
import ch.dunes.model.tagging.TagObjectCommand;
import ch.dunes.model.tagging.TagQuery;
import ch.dunes.model.tagging.UntagObjectCommand;
import ch.dunes.model.task.Task;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.users.VSOUser;
import ch.dunes.model.workflow.SubWorkflowToken;
import ch.dunes.model.workflow.SubWorkflowTokenContent;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowContent;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.model.workflow.WorkflowInputContent;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.model.workflow.WorkflowTokenContent;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryExpressionEqual;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.UserToken;
import ch.dunes.vso.sdk.api.IUserToken;
import ch.dunes.vso.sdk.api.query.QuerySpec;

import com.vmware.o11n.model.server.ServerInfo;
import com.vmware.o11n.model.support.WorkflowExecutionSecurityContext;
import com.vmware.o11n.model.support.proxy.RemoteHttpVSOFactoryInvocationHandler;
import com.vmware.o11n.model.support.proxy.VSOFactoryInvocationHandler;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;
import javax.naming.NamingException;
import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class VSOFactoryClient implements IWorkflowAppFactoryClient
{
    
    /**
     * Fully qualified name of the in-process invocation handler. initHandler tries to load it
     * through this class's loader and builds it reflectively when that works. When the class is
     * absent from the classpath, the remote HTTP handler is built instead, so the same client runs
     * both inside and outside the server process.
     */
    private static final String LOCAL_HANDLER_CLASS = "com.vmware.o11n.service.factory.LocalVSOFactoryInvocationHandler";
    
	/**
	 * Key under which getConfigProperties stores the connection URL. initHandler reads the same
	 * key back to point the remote HTTP handler at the server, so both sides must use this
	 * constant or the handler receives a null URL.
	 */
	private static final String REMOTE_HANDLER_URL = "remote.handler.url";
    
    /**
     * Cache of registered model objects keyed by id, guarded by the cache's own read/write lock
     * rather than proxy_locker. It starts as a simple cache; internal token connections and every
     * session connection replace it with a soft-reference cache, so the kind in use depends on
     * which connect path ran last. Replacing this field drops every earlier registration.
     */
    private IFactoryCaching<IModelObject> objectCaching = new SimpleFactoryCaching<IModelObject>();

    /**
     * Factory that every model call forwards to. Null means disconnected: isConnected reports it
     * and connect refuses to run while it is set. Most delegating methods dereference it without a
     * check, so before a connection they fail with NullPointerException.
     */
    private IVSOFactory _proxy;

    /**
     * URL given to the last connect call. It names the keep-alive process, is returned by
     * getConnectionUrl, and is not cleared on disconnect.
     */
    private String connectionUrl;

    /**
     * User the factory returns right after sign-in. checkCredential receives it and getToken
     * derives the caller's input token from it.
     */
    private VSOUser m_vsoUser;

    /**
     * Fixed at construction. When false, pushExecutionLog drops every log and getFirstExecutionLog
     * returns null, so only remote clients keep execution logs locally.
     */
    private final boolean remoteClient;
    
    /** Cached objects */
    private boolean cacheEnabled = true;

    protected static final Logger log = LoggerFactory.getLogger(VSOFactoryClient.class);
    
    /**
     * Monitor returned by getLocker. It serializes proxy creation and teardown, and each model
     * method holds it around the cache step that follows its server call, so concurrent fetches
     * register their results one at a time. onMessage does not take it.
     */
    private final Object proxy_locker = new Object();
    
    /**
     * Registered listeners. Every access synchronizes on the list itself, and the fire methods
     * iterate over a copied array, so a listener may add or remove listeners while an event is
     * being delivered.
     */
    private final List<VSOFactoryClientListener> listeners = new ArrayList<VSOFactoryClientListener>();
    
    /**
     * Built from the connected factory by createLogFactory; replaced on each sign-in and null
     * before the first one.
     */
    private LogFactory logFactory;
    
    /**
     * Local store of scripting execution logs, fed by JMS messages and pushExecutionLog.
     * unregisterObject clears an object's entries when the object leaves the cache.
     */
    private final ExecutionLogsCache executionLogsCache = new ExecutionLogsCache();

    /**
     * Module list fetched lazily by getAllModuleInfo. clearCache sets it back to null, which makes
     * the next lookup go to the server again.
     */
    private ModuleInfo[] moduleInfos = null;

    /**
     * Values stored by setCusomObject and read by getCustomObject. It is a plain HashMap with no
     * locking, so concurrent writers must coordinate outside this class.
     */
    private final Map<String, Object> m_customObjects = new HashMap<String, Object>();

    /**
     * Last root object returned by getServerObject. clearCache puts it back into the emptied
     * cache, so the root keeps its identity across cache clears.
     */
    private ServerDunesObject m_rootObject;

    /**
     * Background keep-alive, started by activateKeepAlive for non-internal token connections and
     * stopped by deactivateKeepAlive during disconnect.
     */
    private KeepAliveProcess m_keepAliveProcess;

    /**
     * Fetched on first use by getSessionID and reset to null by disconnect, so the next session
     * fetches its own id.
     */
    private String sessionID;

    /**
     * Server certificate fetched on the first call to getSelfCertificate and kept for the lifetime
     * of this client; disconnect does not reset it.
     */
    private X509Certificate selfCertificate;

    /**
     * When true, both connect paths initialize the messaging client and subscribe to its topics.
     * It is read during connect, so it must be set before connecting for onMessage to receive
     * change notifications.
     */
    private boolean notificationEnabled = false;

    /*
     * Client local cache of script module categories by name,
     * kept apart from the objectCaching.
     */
    private final Hashtable<String, ScriptModuleCategory> byNameModules = new Hashtable<String, ScriptModuleCategory>();
    
    /**
     * Tracks objects whose change notifications onMessage must drop; the add, remove and clear
     * methods near the end of the class delegate to it.
     */
    private final IUnnotifiedManager unnotifiedManager = new UnnotifiedManagerImpl();
    
    /**
     * Delivers JMS messages back to onMessage. Defaults to an in-VM client; a replacement set
     * through setMessagingClient is used by the next connect or disconnect.
     */
    private IMessagingClient jmsClient;

	/**
	 * Taken from the invocation handler after a successful sign-in; null before that.
	 */
	private String clientId;

	/**
	 * Hands out proxy_locker so callers can serialize their own work with proxy creation,
	 * disconnect and the cache steps of this class.
	 */
	@Override
	public Object getLocker() {
        return proxy_locker;
    }

    /**
     * Uses an in-VM messaging client; the flag decides whether execution logs are cached locally.
     */
    public VSOFactoryClient(boolean remote)
    {
    	this(remote, new InVMJmsClient());
    }
    
    /**
     * Keeps the given messaging client; connect calls its init and connectTopics only when
     * notifications are enabled.
     */
    public VSOFactoryClient(boolean remote, IMessagingClient jmsClient)
    {
    	this.remoteClient = remote;
		this.jmsClient = jmsClient;
    }
    
    //--------------------------------------------------------------------
    
    @Override
    public String getTopicJndiName() throws RemoteException, DunesServerException
    {
        // Throws IllegalStateException instead of a NullPointerException when there is no proxy.
        // keepAlive uses this method as its server round-trip, so a failure here is what signals a
        // lost connection.
        if (getProxy() == null)
        {
            throw new IllegalStateException("Server not connected !");
        }

        String result = null;

        result = getProxy().getTopicJndiName();

        return result;
    }

    /**
     * Returns the current proxy without locking. The value may be null before connect or after
     * disconnect, and may change while connect or disconnect runs on another thread.
     */
    public IVSOFactory getProxy()
    {
        return _proxy;
    }


    /**
     * Builds the invocation handler for the URL, signs in with the token and publishes the
     * resulting factory to _proxy, all inside proxy_locker. The log factory, user and client id
     * are captured before publication, so they are already set when the proxy becomes visible.
     * ClassCastException, SecurityException and IllegalArgumentException are logged and not
     * rethrown; other failures follow the catch-all below.
     */
    protected IVSOFactory connectRemoteProxy(String uri, IUserToken user, boolean isInternal) throws javax.naming.NamingException, java.rmi.RemoteException,
            DunesServerException, LoginException
    {
    	log.debug("Create Session");
        IVSOFactory factory = null;
        
        /* Call Model Factory --------------------------------------------------------------------- */
        synchronized (proxy_locker)
        {
            VSOFactoryInvocationHandler handler = null;
            try
            {
            	// The properties carry only the URL key, so the trust-store lookups in initHandler
            	// find no value and the remote handler gets null for both path and password.
            	Properties properties = getConfigProperties(uri);
            	
                handler = initHandler(isInternal, properties);
            	
                // Overridable hook; by default the handler connects with the token and the
                // internal flag.
                factory = connectWithToken(user, isInternal, handler);
                
                logFactory = createLogFactory(factory);

                /* A partir de maintenant - Server Connected --------------------------------------------------------------------- */
                m_vsoUser = factory.getVSOUser();
                // Read from the handler after the factory exists, so it reflects the id assigned
                // during this sign-in.
                clientId = handler.getClientId();
            }
            catch (ClassCastException e)
            {
                log.error(e.getMessage());
                log.debug(e.getMessage(), e);
            }
            catch (java.lang.SecurityException e)
            {
                log.error(e.getMessage());
                log.debug(e.getMessage(), e);
            }
            catch (IllegalArgumentException ea)
            {
                log.error(ea.getMessage());
                log.debug(ea.getMessage(), ea);
            }
            catch (Exception rme)
            {
                // DunesServerException, and the LoginException and RemoteException of the sign-in,
                // are rethrown unchanged. Any other checked or runtime failure not caught above is
                // wrapped in a DunesServerException.
                if (rme instanceof DunesServerException) throw (DunesServerException) rme;
                if (rme instanceof LoginException) throw (LoginException) rme;
                if (rme instanceof RemoteException) throw (RemoteException) rme;
                throw new DunesServerException(rme);
            }
            log.debug("Session created");
            
            // Publishing here, while proxy_locker is still held, is what makes getProxy non-null
            // for the credential check that connect runs next.
            _proxy = factory;

        } // synchronized (proxy_locker)

        return _proxy;
    }

    /**
     * Extension point for sign-in. Subclasses can change how the token reaches the handler and
     * still keep the locking and error handling of connectRemoteProxy.
     */
    protected IVSOFactory connectWithToken(IUserToken user, boolean isInternal, VSOFactoryInvocationHandler handler)
            throws RemoteException, LoginException, DunesServerException
    {
        return handler.connect(user, isInternal);
    }
    
    /**
     * Token connect in external mode: keeps the current cache kind and starts a keep-alive.
     */
    @Override
    public void connect(String uri, IUserToken token) throws RemoteException, LoginException, DunesServerException {
    	connect(uri, token, false);
    }
    
    /**
     * Only widens the concrete token to the interface type and takes the external token path.
     */
    @Override
    @Deprecated
    public void connect(String uri, UserToken token) throws RemoteException, LoginException, DunesServerException
    {
    	connect(uri, (IUserToken)token);
        
    }

    /**
     * Token connect in internal mode: switches to a soft-reference cache and starts no keep-alive.
     */
    @Override
    public void connectInternal(String uri, IUserToken token) throws RemoteException, LoginException, DunesServerException {
    	connect(uri, token, true);
    }

    @Override
    @Deprecated
    public void connectInternal(String uri, UserToken token) throws RemoteException, LoginException, DunesServerException
    {
        connectInternal(uri, (IUserToken)token);
    }

    /**
     * Shared token connect, whose order matters. The guard rejects a second connect, the cache is
     * cleared, and the proxy is created and published. Credentials are then checked against it,
     * and messaging, keep-alive and the availability event follow. On RemoteException,
     * NamingException, DunesServerException or LoginException the proxy is reset to null before
     * rethrowing, so a failed attempt leaves the client disconnected and a later connect is
     * allowed.
     */
    private void connect(String uri, IUserToken token, boolean isInternal) throws RemoteException, LoginException, DunesServerException {

        // A reconnect requires a disconnect first. Without this guard a second sign-in would
        // overwrite the live proxy while the old keep-alive and messaging client kept running.
        if (getProxy() != null)
        {
            throw new IllegalStateException(this.getClass().getName() + " already connected, use reconnect");
        }

        this.connectionUrl = uri;

        // Clearing runs on the installed cache before the internal branch may replace it; the root
        // object that clearCache saves goes back into that instance.
        clearCache();
        if (isInternal)
        {
        	log.debug("Start internal connection to VMO server : " + uri);
            // Internal connections use a soft-reference cache, whose entries can be reclaimed when
            // memory runs short. External connections keep whichever cache is already installed.
            objectCaching = new SoftReferenceFactoryCaching<IModelObject>(200);
        }
        else
        {
        	log.debug("Start connection to VMO server : " + uri);
        }

        try
        {
            // connectRemoteProxy already assigns _proxy inside its lock; assigning its return
            // value here stores the same object again.
            _proxy = connectRemoteProxy(uri, token, isInternal);
            
            /* Check access */
            checkCredential(m_vsoUser);

            // Messaging starts only after the credential check, so topics are never subscribed for
            // a user the check rejected. init receives this client as the target for onMessage
            // callbacks.
            if (notificationEnabled) {
	            jmsClient.init(this, getConfigProperties(uri));
	            jmsClient.connectTopics();
            }

            // Keep-alive is reserved for external connections and is named after the connection
            // URL.
            if (!isInternal)
            {
                activateKeepAlive(getConnectionUrl());
            }

            // Availability listeners run last. An exception from any of them is logged and
            // swallowed, so it cannot undo a connection that already succeeded.
            try {
            	log.debug("Connected !");
                /* Reset choices ------------------------------------------- */
            	connectionDone();
                log.debug("Connection to VMO server : success !");
                
            }
            catch (Exception ex) {
            	log.error("connection done ERROR !", ex);
            }

        }
        catch (RemoteException e)
        {
            // Resetting the proxy keeps isConnected false after a failed attempt and lets a later
            // connect pass the guard.
            _proxy = null;
            log.error("Model connection error," + "Cannot connect (RemoteException : " + e.getMessage() + ")");
            log.debug(e.getMessage(), e);
            throw new java.rmi.RemoteException("Model connection error,"
                            + "Cannot connect (RemoteException : " + e.getMessage() + ")", e);
        }
        catch (NamingException e)
        {
            // A naming failure is reported as a RemoteException whose message says the server is
            // not started, with the original exception kept as the cause.
            _proxy = null;
            log.error("Model connection error," + "Server not started (NamingException : " + e.getMessage() + ")");
            log.debug(e.getMessage(), e);
            throw new java.rmi.RemoteException("Model connection error,"
                            + "Server not started (NamingException : " + e.getMessage() + ")", e);
        }
        catch (DunesServerException | LoginException e)
        {
            // Sign-in and server errors are rethrown unchanged once the proxy is cleared.
            _proxy = null;
            log.error(e.getMessage());
            log.debug(e.getMessage(), e);
            throw e;
        }
    }

    
    /**
     * connect to the server with a session
     * @param url
     * @param sessionId
     */    
    protected void connectInternal(String url, String sessionId) throws RemoteException, LoginException, DunesServerException
    {
        // Session-based connect in internal mode; see doConnect.
        this.doConnect(url, sessionId, true);
    }

    /**
     * connect to the server with a session
     * @param url
     * @param sessionId
     */
    protected void connect(String url, String sessionId) throws RemoteException, LoginException, DunesServerException
    {
        // Session-based connect in external mode; see doConnect.
        this.doConnect(url, sessionId, false);
    }

    /**
     * connect to the server with a session
     * @param url
     * @param sessionId
     */
    private void doConnect(String url, String sessionId, boolean internal) throws RemoteException, LoginException, DunesServerException
    {
        // Session variant of connect. It shares the guard and the cache clear, always installs a
        // soft-reference cache, and signs in through connectWithSession instead of a token. Unlike
        // the token path it starts no keep-alive and does not call connectionDone, so listeners
        // receive no availability event from this path.
        if (getProxy() != null)
        {
            throw new IllegalStateException(this.getClass().getName() + " already connected, use reconnect");
        }

        clearCache();
        
        this.connectionUrl = url;
        // Both session modes use the soft-reference cache, whereas on the token path only internal
        // connections do.
        this.objectCaching = new SoftReferenceFactoryCaching<IModelObject>(200);

        log.debug("Create Session");

        IVSOFactory factory = null;
        
        /* Call Model Factory --------------------------------------------------------------------- */
        synchronized (proxy_locker)
        {
            VSOFactoryInvocationHandler handler = null;
            try
            {
                // The internal flag is passed along, but initHandler picks the handler only by
                // whether the local handler class can be loaded.
                handler = initHandler(internal, getConfigProperties(url));
                
                //connect with session
                factory = connectWithSession(sessionId, handler);

                // The log factory is built before the proxy is published, as on the token path.
                logFactory = createLogFactory(factory);

                /* Reset choices ------------------------------------------- */
                this.m_vsoUser = factory.getVSOUser();
                this.clientId = handler.getClientId();

                // Published before checkCredential because that check reads getProxy(); with a
                // null proxy it would always throw LoginException.
                this._proxy = factory;
                
                /* Check access */
                checkCredential(m_vsoUser);

                // Messaging here is initialized with empty properties, whereas the token path
                // passes the connection URL.
                if (notificationEnabled) {
	                jmsClient.init(this, new Properties());
	                jmsClient.connectTopics();
                }
            }            
            catch (RemoteException e)
            {
                // Clearing the proxy keeps the client disconnected, so the guard admits a retry.
                this._proxy = null;
                log.error("Model connection error," + "Cannot connect (RemoteException : " + e.getMessage() + ")", e);
                throw new java.rmi.RemoteException("Model connection error,"
                                + "Cannot connect (RemoteException : " + e.getMessage() + ")", e);
            }
            catch (DunesServerException e)
            {
                this._proxy = null;
                log.error(e.getMessage(), e);
                throw e;
            }
            catch (javax.security.auth.login.LoginException e)
            {
                this._proxy = null;
                log.error(e.getMessage(), e);
                throw e;
            }
            catch (Exception e)
            {
                // Any other failure, including the UnsupportedOperationException of the default
                // connectWithSession, is wrapped in a DunesServerException.
                log.error(e.getMessage(), e);
                throw new DunesServerException(e);
            }
            
            log.debug("Session created");
        } // synchronized (proxy_locker)
        
    }

    /**
     * Builds properties that hold only the connection URL. Both connect paths pass them to
     * initHandler, and the token path also passes them to the messaging client.
     */
    private static Properties getConfigProperties(String url) {
    	Properties properties = new Properties();
    	properties.put(REMOTE_HANDLER_URL, url);
		return properties;
	}


    /**
     * Exposes the messaging client so callers can inspect or drive it directly.
     */
    public IMessagingClient getMessagingClient() {
		return jmsClient;
	}
    
    /**
     * Replaces the messaging client; connect and disconnect use whichever instance is set at the
     * moment they run.
     */
    public void setMessagingClient(IMessagingClient jmsClient) {
		this.jmsClient = jmsClient;
	}
    
	/**
	 * Creates and initializes the invocation handler. If the local handler class loads, it is
	 * built through its no-argument constructor and the properties are not read. Otherwise the
	 * remote HTTP handler is built from the URL and trust-store entries in the properties.
	 * Reflection failures surface as the checked exceptions in the signature, and the callers
	 * catch them.
	 */
	protected VSOFactoryInvocationHandler initHandler(boolean internal, Properties properties) throws InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, DunesServerException  {

		// Use the local invocation handler when its class can be loaded, otherwise the remote HTTP one
		Class<?> handlerClass = internalHandlerClassAccessible();
		
		VSOFactoryInvocationHandler handler = null;
		
		if (null != handlerClass) {
			handler = (VSOFactoryInvocationHandler) handlerClass.getDeclaredConstructor().newInstance();
		} else {
			String url = (String) properties.get(REMOTE_HANDLER_URL);
			String sslTrustStorePath = (String) properties.get("http.client.sslTrustStorePath");
			String sslTrustStorePassword = (String) properties.get("http.client.sslTrustStorePassword");
			handler = new RemoteHttpVSOFactoryInvocationHandler(url, sslTrustStorePath, sslTrustStorePassword);
		}

		// Both handler kinds are initialized here, so callers never receive an uninitialized
		// handler.
		handler.init();

		return handler;
	}

	/**
	 * Returns the local handler class, or null when this class loader cannot find it; that null is
	 * what selects the remote handler.
	 */
	private Class<?> internalHandlerClassAccessible() {
		try {
			return getClass().getClassLoader().loadClass(LOCAL_HANDLER_CLASS);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
    
    /**
     * Allows the redefinition of the LogFactory with a subclass if necessary
     * @param factory
     * @return the LogFactory
     */
    protected LogFactory createLogFactory(IVSOFactory factory) {
        // The cast requires the factory to also implement ILogFactory. When called from
        // connectRemoteProxy, a ClassCastException here is caught and logged there.
        return new LogFactory((ILogFactory) factory);
    }
    /**
     * connect with the session
     * @param sessionId
     * @return
     * @throws RemoteException
     * @throws LoginException
     * @throws DunesServerException
     */
    protected IVSOFactory connectWithSession(String sessionId, VSOFactoryInvocationHandler handler) throws RemoteException, LoginException, DunesServerException
    {
        // Session sign-in is refused by default, and doConnect wraps the resulting
        // UnsupportedOperationException in a DunesServerException. Session connects therefore work
        // only in subclasses that override this method.
        throw new UnsupportedOperationException("Operation is not supported");
    }

    /**
     * Notifies listeners that the connection is available; the token connect path calls it after a
     * successful sign-in.
     */
    public void connectionDone()
    {
        fireConnectionAvailable();
    }
    
    /**
     * Tears down in a fixed order: keep-alive, the cached session id, messaging, then the proxy
     * under the lock. Errors from the proxy's own disconnect are only logged, and _proxy becomes
     * null in every case, so the client always ends disconnected. The object cache is left as it
     * is; the next connect clears it.
     */
    @Override
    public void disconnect(boolean destroySession) throws RemoteException, DunesServerException {
        log.debug("Disconnect from server");

        // Stopping keep-alive first keeps it from probing a proxy that is about to go away.
        deactivateKeepAlive();
        
        sessionID = null;
        
        if(null != jmsClient) {
        	jmsClient.disconnect();
        }

        
        synchronized (getLocker())
        {
            /* Delete local beans --------------------------------------------------------- */
            try
            {
                if (_proxy != null)
                {
                    _proxy.disconnect(destroySession);
                }
            }
            catch (Exception ex)
            {
                log.error("Cannot remove EJB due to unexpected error", ex);
            }
            
            // Set to null whatever happened above, which lets connect run again.
            _proxy = null;
            
        } //synchronized (getLocker())

    }


    /**
     * Also destroys the server-side session.
     */
    @Override
    public void disconnect() throws RemoteException, DunesServerException
    {
        disconnect(true);
    }

    //--------------------------------------------------------------------

    @Override
    public void addPolicyFactoryClientListener(VSOFactoryClientListener l)
    {
        // Appends to an ArrayList, so a listener added twice receives each event twice.
        synchronized (this.listeners)
        {
            this.listeners.add(l);
        }
    }

    @Override
    public void removePolicyFactoryClientListener(VSOFactoryClientListener l)
    {
        synchronized (this.listeners)
        {
            // Removes only the first occurrence of the listener.
            this.listeners.remove(l);
        }
    }

    /**
     * Calls listeners from last to first on a snapshot, so the most recently added listener hears
     * first; an exception from one listener stops delivery to the rest. keepAlive calls it when
     * the server cannot be reached.
     */
    protected void fireConnectionLost(Exception ex)
    {
        VSOFactoryClientListener[] list = getCurrentListeners();

        for (int i = list.length - 1; i >= 0; i--)
        {
            VSOFactoryClientListener l = list[i];

            l.factoryConnectionLost(this, ex);
        }
    }

    /**
     * Same snapshot and reverse order as fireConnectionLost; reached through connectionDone after
     * a token connect.
     */
    protected void fireConnectionAvailable()
    {
        VSOFactoryClientListener[] list = getCurrentListeners();

        for (int i = list.length - 1; i >= 0; i--)
        {
            VSOFactoryClientListener l = list[i];

            l.factoryConnectionAvailable(this);
        }
    }

    /**
     * Delivers an error to each listener in the same reverse order.
     */
    protected void fireConnectionError(Exception ex)
    {
        VSOFactoryClientListener[] list = getCurrentListeners();

        for (int i = list.length - 1; i >= 0; i--)
        {
            VSOFactoryClientListener l = list[i];

            l.factoryError(this, ex);
        }
    }

    /**
     * onMessage calls this for every message it does not discard, including messages without a
     * type property.
     */
    protected void fireMessageReceived(VSOFactoryMessage message)
    {
        VSOFactoryClientListener[] list = getCurrentListeners();

        for (int i = list.length - 1; i >= 0; i--)
        {
            VSOFactoryClientListener l = list[i];

            l.factoryJMSReceived(this, message);
        }
    }

    /**
     * Wraps the change into a single token shared by all listeners. onMessage passes the JMS
     * timestamp as the time, so listeners can order changes by when the server sent them.
     */
    protected void fireObjectChanged(IModelObject object, IModelObject childObject, String operation, long timestamp)
    {
        String op = operation;

        VSOFactoryClientListener[] list = getCurrentListeners();
        VSOFactoryChangeToken token = new VSOFactoryChangeToken(object, childObject, op, timestamp);

        for (int i = list.length - 1; i >= 0; i--)
        {
            VSOFactoryClientListener l = list[i];

            l.factoryObjectsChanged(this, token);
        }

    }

    //--------------------------------------------------------------------

    private VSOFactoryClientListener[] getCurrentListeners()
    {
        // Copies under the list's lock so that iteration happens outside it; a listener that
        // blocks cannot hold up add or remove.
        VSOFactoryClientListener[] listeners;

        synchronized (this.listeners)
        {
            listeners = this.listeners.toArray(new VSOFactoryClientListener[this.listeners.size()]);
        }

        return listeners;
    }

    /**
     * Still returns the last URL after a disconnect.
     */
    @Override
    public String getConnectionUrl()
    {
        return connectionUrl;
    }

    /**
     * Null until a sign-in succeeds.
     */
    @Override
    public VSOUser getVSOUser()
    {
        return m_vsoUser;
    }

    /* JMS Message Callback */

    public void onMessage(Message m)
    {
        // A message that arrives after disconnect triggers an asynchronous detach from messaging
        // and is otherwise ignored; no listener sees it.
        if (getProxy() == null)
        {
            if(null != jmsClient) {
            	log.warn("Received JMS on a disconnected session, disconnecting from the queue !");
            	jmsClient.disconnectAsync();
            }
            
            return;
        }
        try
        {
            // Messages without a type property skip all the dispatch below and only reach the
            // generic message listeners.
            if (m.propertyExists("type"))
            {
                int type = m.getIntProperty("type");

                // Type 10 is one log line owned by ownerId, with its severity from logSeverity and
                // its text from the body. The body must be a TextMessage; otherwise the cast fails
                // and the catch at the end logs the failure.
                if (type == 10)
                {
                    String id = m.getStringProperty("ownerId");

                    String txt = ((TextMessage) m).getText();

                    int severity = m.getIntProperty("logSeverity");

                    long time = m.getJMSTimestamp();

                    // An explicit logTime property overrides the JMS send timestamp as the log
                    // time.
                    if (m.propertyExists("logTime"))
                    {
                        time = m.getLongProperty("logTime");
                    }

                    ScriptingExecutionLog log = new ScriptingExecutionLog(id, time, severity, txt);
                    pushExecutionLog(log);
                }
                else if(type == 210) {
                	// Type 210 is a log line from an SDK module. Its owner id is the module name
                	// with __SDKModule/ in front, so module mod logs under __SDKModule/mod.
                	String moduleName = m.getStringProperty("sdkModuleName");
                	String id = "__SDKModule/" + moduleName;

                    String txt = ((TextMessage) m).getText();

                    int severity = m.getIntProperty("logSeverity");

                    long time = m.getJMSTimestamp();

                    if (m.propertyExists("logTime"))
                    {
                        time = m.getLongProperty("logTime");
                    }

                    ScriptingExecutionLog log = new ScriptingExecutionLog(id, time, severity, txt);
                    pushExecutionLog(log);
                }
                else if (type == 11)
                {
                    // Type 11 is a batch of logs sent as one serialized collection and pushed as a
                    // whole; only remote clients keep them.
                    Serializable ser = ((ObjectMessage) m).getObject();

                    pushExecutionLog((Collection) ser);
                }
                else if (type == 100)
                {
                    // Type 100 is a model object change. The JMS timestamp taken here becomes the
                    // event time passed to listeners.
                    long jsTimestamp = m.getJMSTimestamp();
                    ObjectMessage mess = (ObjectMessage) m;

                    String id = m.getStringProperty("ownerId");
                    String op = m.getStringProperty("changeType");
                    String childId = m.getStringProperty("changeTarget");

                    IModelObject object = null;
                    IModelObject childObject = null;

                    // Resolves the cached instance for ownerId; null when the object was never
                    // registered or caching is disabled.
                    object = getRegisteredObjectWithId(id);

                    IModelObject newObject = (IModelObject) mess.getObject();

                    // When the object is unknown but a payload arrived, the payload itself is
                    // registered and then looked up again, so object holds whatever instance the
                    // cache now keeps. Registration errors are only traced; with caching disabled
                    // the lookup stays null.
                    if (object == null && newObject != null)
                    {
                        try
                        {
                            newObject.register(this);
                        }
                        catch (Exception e)
                        {
                            log.trace(e.getMessage(), e);
                        }

                        object = getRegisteredObjectWithId(id);
                    }
                    
                    // Returning here also skips fireMessageReceived, so generic listeners do not
                    // see messages for unnotified objects either.
                    if (isObjectUnnotified(object)) {
                    	log.info("Receive changes for unnotified object '" + object + "' : '" + id + "' , discard it!");
                    	return;
                    }

                    if (childId != null)
                    {
                        // The literal this means the payload is the child itself; any other value
                        // is looked up in the cache and gives null when not registered.
                        if (childId.equals("this"))
                        {
                            childObject = newObject;
                        }
                        else
                        {
                            childObject = getRegisteredObjectWithId(childId);
                        }
                    }

                    log.trace("JMS Received  (" + op + ") :  " + newObject + " Registered : " + object);
                    
                    // Every operation below needs a cached owner; an unregistered target only gets
                    // a trace line and no event.
                    if (object != null)
                    {
                        // del drops a script module category from the by-name map, reports the
                        // deletion to the root object and unregisters the object, which also
                        // clears its execution log. The root object is fetched from the server for
                        // each of these steps.
                        if (op.equals("del"))
                        {
                            log.trace("Delete object from JMS");
                            
                            if(object instanceof ScriptModuleCategory) {
                            	unregisterScriptModuleCategory((ScriptModuleCategory) object);
                            }
                            
                            if(this.getServerObject() != null) {
                            	getServerObject().objectDeleted(object);
                            }
                            unregisterObject(object);
                        }
                        else if (op.equals("edit"))
                        {
                            log.trace("Edit object from JMS : " + object);
                            // An edit of the root object is only logged and then takes the same
                            // reset path as any other object.
                            if (object instanceof ServerDunesObject)
                            {
                                log.trace("\n" + "(#####)\n" + "(#####) ROOT Object this will be slow !!!\n"
                                		+ "(#####)\n");
                            }

                            // resetObject receives the cached instance and the payload; the cached
                            // instance stays the one in the cache and is invalidated afterwards.
                            ObjectFactoryHelper.resetObject(object, newObject);
                            
                            object.invalidate();
                        }
                        else if (op.equals("move"))
                        {
                            log.trace("Moving : " + id);

                            // move is handled exactly like edit.
                            ObjectFactoryHelper.resetObject(object, newObject);

                            object.invalidate();
                        }
                        else if (op.equals("ins"))
                        {
                            // ins applies no payload; the owner is only invalidated, and the
                            // childObject resolved above travels with the event.
                            log.trace("Inserting in object : " + id + " target : " + childObject);
                            object.invalidate();
                        }
                        else if (op.equals("repl"))
                        {
                            log.trace("Replacing : " + id);

                            // repl is handled like edit and move.
                            ObjectFactoryHelper.resetObject(object, newObject);

                            object.invalidate();
                        }
                        else if (op.equals("ins-root"))
                        {
                            // ins-root resolves the payload through the cache and reports the
                            // event on the root object, with the inserted object as the child, in
                            // place of the original owner.
                            IModelObject objectToInsert = ObjectFactoryCacheHelper.getOrRegisterObject(this,
                                            newObject);
                            object = getServerObject();
                            childObject = objectToInsert;
                            getServerObject().objectInserted(objectToInsert);
                        }
                        else if (op.equals("rm-root"))
                        {
                            // rm-root looks up the payload's id in the cache. When it is cached, a
                            // script module category leaves the by-name map, the root is told of
                            // the deletion and the event is relabelled edit; when it is not
                            // cached, object becomes null so no event fires.
                            IModelObject objectToRemove = getRegisteredObjectWithId(newObject.getId());
                            if (objectToRemove != null)
                            {
                            	if(objectToRemove instanceof ScriptModuleCategory) {
                                unregisterScriptModuleCategory((ScriptModuleCategory) objectToRemove);
                            	}
                                getServerObject().objectDeleted(objectToRemove);
                                op = "edit";
                            }
                            else
                            {
                                object = null;
                            }
                        }
                        else
                        {
                            // Unknown operations are logged but still reach the event below under
                            // their original name.
                            log.debug("Operation not yet supported : " + op);
                        }
                    }
                    else {
                    	log.trace("Received change on an object not registered in the factory !");
                    }

                    // An event fires only when an owner was resolved and rm-root did not set it to
                    // null.
                    if (object != null) {
                    	
                        fireObjectChanged(object, childObject, op, jsTimestamp);
                        
                    }
                }
            }

            /* Notify message listener */
            VSOFactoryMessage pfMessage = new VSOFactoryMessage(m);

            // Every message that gets this far reaches the generic listeners, whatever its type.
            fireMessageReceived(pfMessage);
        }
        catch (Exception e)
        {
            // All failures, including failed casts of the message body, are logged here and never
            // reach the messaging client.
            log.error("Messaging exception !", e);
        }
    }

    /**
     * Registration is skipped entirely while caching is disabled, so later lookups for the object
     * miss.
     */
    @Override
    public void registerObject(IModelObject modelObject) throws AlreadyRegisteredException, RemoteException, DunesServerException
    {
        if (!this.cacheEnabled)
        {
            return;
        }
        
        // The write lock excludes concurrent readers and other writers of the cache while the
        // helper registers the object.
        @SuppressWarnings("resource")
        Lock lock = objectCaching.writeLock();
        try {
        	lock.lock();
        	ObjectFactoryCacheHelper.registerObject(objectCaching, modelObject);
        }
        finally {
        	lock.unlock();
        }
    }

    // Version traitant les erreurs
    @Override
    public void unregisterObject(IModelObject modelObject) throws RemoteException, DunesServerException
    {
        // Disabled caching returns before anything else, including the execution-log cleanup at
        // the end.
        if (!cacheEnabled)
        {
            return;
        }

        @SuppressWarnings("resource")
        Lock lock = objectCaching.writeLock();
        try {
        	lock.lock();
        	ObjectFactoryCacheHelper.unregisterObject(objectCaching, modelObject);
        }
        catch (NotRegisteredException e) {
            // Unregistering an unknown object is tolerated and only logged at debug level.
            log.debug("Unregister a non registered object : " + modelObject.getId(), e);
        }
        finally {
        	lock.unlock();
        }

        // Runs after the lock is released and also when the object was not registered, so the
        // local logs for that id are always dropped.
        clearExecutionLog(modelObject.getId());
    }

    @Override
    public void unregisterAll() throws RemoteException, DunesServerException
    {
        // Clears registrations regardless of cacheEnabled; the by-name category map and the
        // execution logs are left as they are.
        @SuppressWarnings("resource")
        Lock lock = objectCaching.writeLock();
        try {
        	lock.lock();
        	ObjectFactoryCacheHelper.unregisterAll(objectCaching);
        }
        finally {
        	lock.unlock();
        }
    }

    @Override
    public boolean hasRegisteredObjectWithId(String id) throws RemoteException, DunesServerException
    {
    	boolean result = false;

        // With caching disabled every id reports as unregistered.
        if (!cacheEnabled)
        {
            return result;
        }

        @SuppressWarnings("resource")
        Lock lock = objectCaching.readLock();
        try {
        	lock.lock();
        	result = objectCaching.get(id) != null;
        }
        finally {
        	lock.unlock();
        }
        
        return result;
    }

    @Override
    public IModelObject getRegisteredObjectWithId(String id) throws RemoteException, DunesServerException
    {
        // Null when caching is disabled, so callers treat every object as new.
        if (!cacheEnabled)
        {
            return null;
        }
        
        // Lookups share the read lock, so they run concurrently with each other but wait for
        // writers.
        @SuppressWarnings("resource")
        Lock lock = objectCaching.readLock();
        
        try {
        	lock.lock();
        	return objectCaching.get(id);
        }
        finally {
        	lock.unlock();
        }
    }

    // - Interface IVSOFactory

    /* Policy Template */

    @Override
    public PolicyTemplate insertPolicyTempate(PolicyTemplate original) throws RemoteException,
            DunesServerException
    {
        // The server call comes first, outside any lock; the result is then passed through the
        // cache helper while proxy_locker is held, and the helper's return value is what the
        // caller gets. Most insert and get methods below follow this same two-step pattern.
        PolicyTemplate result = null;
        result = getProxy().insertPolicyTempate(original);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
        }

        return result;
    }

    @Override
    public void updatePolicyTempateOnly(PolicyTemplate original) throws RemoteException, DunesServerException
    {
        // Update-only calls send the object and do not touch the cache; the caller keeps its own
        // instance.
        getProxy().updatePolicyTempateOnly(original);
    }


    @Override
    public void deletePolicyTempate(PolicyTemplate original) throws RemoteException, DunesServerException
    {
        // Deletion on the server comes first; if it throws, the cache keeps the entry.
        getProxy().deletePolicyTempate(original);

        synchronized (this.proxy_locker)
        {
            unregisterObject(original);
        }
    }


    @Override
    public PolicyTemplate insertNewPolicyTemplate(PolicyTemplate original, PolicyContent content,
                    VersionHistory vh) throws RemoteException, DunesServerException
    {
        // Creates the template together with its content and version history in one server call,
        // then resolves the result through the cache.
        PolicyTemplate result = getProxy().insertNewPolicyTemplate(original, content, vh);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this,
                            result);
        }

        return result;
    }


    @Override
    public PolicyTemplate importPolicyTemplate(PolicyTemplate original, PolicyContent content,
                    VersionHistory vh, ContentSignature sig) throws RemoteException,
            DunesServerException
    {
        // Import also carries a content signature; the cache step is the same as for insert.
        PolicyTemplate result = getProxy().importPolicyTemplate(original, content, vh, sig);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this,
                            result);
        }

        return result;
    }

    /* Policy */
    @Override
    public Policy getPolicyForId(String id) throws RemoteException, DunesServerException
    {
        // Single-object lookup resolved through the cache helper, so repeated lookups of one id go
        // through the same registration step.
        Policy result = getProxy().getPolicyForId(id);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
        }

        return result;
    }

    @Override
    public Collection<Policy> getPoliciesForState(String state) throws RemoteException, DunesServerException
    {
        // The helper returns a collection of model objects; the cast back to policies is unchecked
        // and depends on the server returning only policies.
        Collection<Policy> result = getProxy().getPoliciesForState(state);

        synchronized (this.proxy_locker)
        {
            result = (Collection<Policy>) ObjectFactoryCacheHelper.getOrRegisterObjects(this,
                            result);
        }

        return result;
    }

    @Override
    public Map<String, String> getAllPolicyStates() throws RemoteException, DunesServerException
    {
        // A plain map from the server; it holds no model objects, so there is no cache step.
        return getProxy().getAllPolicyStates();
    }

    @Override
    public void startPolicy(Policy pol) throws RemoteException, DunesServerException
    {
        // After the server starts the policy, the state held on the caller's object is cleared to
        // null; getPolicyState asks the server for the current value.
        getProxy().startPolicy(pol);

        pol.setState(null);
    }


    @Override
    public void startPolicy(Policy policy, IUserToken token) throws RemoteException, DunesServerException
    {
        // Same as the single-argument start, run with the given user token.
        getProxy().startPolicy(policy, token);
        
        policy.setState(null);
    }


    @Override
    public void stopPolicy(Policy pol) throws RemoteException, DunesServerException
    {
        // Stopping clears the local state afterwards, as start does.
        getProxy().stopPolicy(pol);

        pol.setState(null);
    }


	@Override
	public void stopPolicy(Policy policy, IUserToken token) throws RemoteException, DunesServerException {
		
        getProxy().stopPolicy(policy, token);
        
        policy.setState(null);
	}

	
    @Override
    public void resetPolicy(Policy pol) throws RemoteException, DunesServerException
    {
        // Reset clears the local state in the same way.
        getProxy().resetPolicy(pol);

        pol.setState(null);
    }

    @Override
    public String getPolicyState(Policy policy) throws RemoteException, DunesServerException
    {
        return getProxy().getPolicyState(policy);
    }


    @Override
    public void adoptPolicy(Policy policy) throws RemoteException, DunesServerException
    {
        // Adoption also clears the local state after the server call.
        getProxy().adoptPolicy(policy);

        policy.setState(null);
    }

    @Override
    public Collection<? extends IModelObject> getAllPolicies() throws RemoteException, DunesServerException
    {
        Collection<? extends IModelObject> result = getProxy().getAllPolicies();

        synchronized (this.proxy_locker)
        {
            // The collection is resolved element by element through the helper, and the helper's
            // collection replaces the server's.
            result = ObjectFactoryCacheHelper.getOrRegisterObjects(this, result);
        }

        return result;
    }

    @Override
    public Policy insertPolicy(Policy policy) throws RemoteException, DunesServerException
    {
        Policy result = getProxy().insertPolicy(policy);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
        }

        return result;
    }

    @Override
    public void updatePolicyOnly(Policy policy) throws RemoteException, DunesServerException
    {
        getProxy().updatePolicyOnly(policy);
    }

    @Override
    public Policy updatePolicyState(Policy policy, String newState) throws RemoteException,
            DunesServerException
    {
        // The server returns the updated policy, which is resolved through the cache; the argument
        // object itself is not changed here.
        Policy result = getProxy().updatePolicyState(policy, newState);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
        }

        return result;
    }

    @Override
    public void deletePolicy(Policy policy) throws RemoteException, DunesServerException
    {
        // Server delete first, then unregistration under proxy_locker, which also drops the
        // policy's local execution logs.
        getProxy().deletePolicy(policy);

        synchronized (this.proxy_locker)
        {
            unregisterObject(policy);
        }
    }

    @Override
    public Collection<? extends IModelObject> getPoliciesForHolderId(String id) throws RemoteException,
            DunesServerException
    {
        // Policies attached to the given holder id, resolved through the cache.
        Collection<? extends IModelObject> result = getProxy().getPoliciesForHolderId(id);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObjects(this, result);
        }

        return result;
    }

    @Override
    public PolicyContent getPolicyContent(PolicyGeneric policyGeneric) throws RemoteException, DunesServerException
    {
        // Content objects are returned directly and are never cached.
        return getProxy().getPolicyContent(policyGeneric);
    }


    @Override
    public void updatePolicyWithContent(PolicyGeneric pol, PolicyContent policyContent)  throws RemoteException, DunesServerException
    {
        getProxy().updatePolicyWithContent(pol, policyContent);
    }

    /* Script Module */

    @Override
    public ScriptModule insertScriptModule(ScriptModule scriptModule) throws RemoteException, DunesServerException
    {
        // Script modules follow the same insert-then-resolve pattern as templates.
        ScriptModule result = getProxy().insertScriptModule(scriptModule);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this,
                            result);
        }

        return result;
    }
    

    @Override
    public void updateScriptModuleOnly(ScriptModule scriptModule) throws RemoteException, DunesServerException
    {
        getProxy().updateScriptModuleOnly(scriptModule);
    }
    

    @Override
    public ScriptModule insertNewScriptModule(ScriptModule scriptModule, ScriptModuleContent content,
                    VersionHistory vh) throws RemoteException, DunesServerException
    {
        ScriptModule result = getProxy().insertNewScriptModule(scriptModule, content, vh);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this,
                            result);
        }

        return result;
    }


    @Override
    public ScriptModule importScriptModule(ScriptModule scriptModule, ScriptModuleContent content,
                    VersionHistory vh, ContentSignature sig) throws RemoteException,
            DunesServerException
    {
        ScriptModule result = getProxy().importScriptModule(scriptModule, content, vh, sig);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this,
                            result);
        }

        return result;
    }


    @Override
    public void deleteScriptModule(ScriptModule scriptModule) throws RemoteException, DunesServerException
    {
        // Removes the module on the server, then from the cache together with its local logs.
        getProxy().deleteScriptModule(scriptModule);

        synchronized (this.proxy_locker)
        {
            unregisterObject(scriptModule);
        }
    }

    
    @Override
    public ScriptModule revertScriptModuleToVersion(ScriptModule scriptModule, String version) throws RemoteException, DunesServerException {
        
		// The reverted module comes back from the server and is resolved through the cache like a
		// freshly fetched one.
		ScriptModule result = getProxy().revertScriptModuleToVersion(scriptModule, version);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this,
                            result);
        }

        return result;
	}

    
    @Override
    public ScriptModule restoreScriptModuleFromVersionHistory(String dunesId) throws RemoteException, DunesServerException {
        
		// Restores a deleted module by its id from version history and resolves it through the
		// cache.
		ScriptModule result = getProxy().restoreScriptModuleFromVersionHistory(dunesId);
		
        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this,
                            result);
        }

		return result;
	}

	@Override
	public ScriptModuleContent getScriptModuleContent(ScriptModule scriptModule) throws RemoteException, DunesServerException {
        // Content is fetched from the server on each call and never cached.
        return getProxy().getScriptModuleContent(scriptModule);
    }


    @Override
    public void updateScriptModuleWithContent(ScriptModule mod, ScriptModuleContent scriptModuleContent)  throws RemoteException, DunesServerException
    {
        getProxy().updateScriptModuleWithContent(mod, scriptModuleContent);
    }

    /* Category */

    @Override
    public Collection<? extends IModelObject> getPolicyTemplates(PolicyTemplateCategory category)
            throws RemoteException, DunesServerException
    {
        // Templates of one category, each resolved through the cache.
        Collection<? extends IModelObject> result = getProxy().getPolicyTemplates(category);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObjects(this, result);
        }

        return result;
    }


    @Override
    public Collection<? extends IModelObject> getScriptModules(ScriptModuleCategory category) throws RemoteException, DunesServerException
    {
        Collection<? extends IModelObject> result = getProxy().getScriptModules(category);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObjects(this, result);
        }

        return result;
    }


    @Override
    public PolicyTemplate getPolicyTemplateForId(String id) throws RemoteException, DunesServerException
    {
        PolicyTemplate result = getProxy().getPolicyTemplateForId(id);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this,
                            result);
        }

        return result;
    }


    /* Policy Template Category */
    @Override
    public PolicyTemplateCategory insertPolicyTemplateCategory(PolicyTemplateCategory category)
            throws RemoteException, DunesServerException
    {
        // Category inserts use the same pattern; only script module categories also go into the
        // by-name map.
        PolicyTemplateCategory result = getProxy().insertPolicyTemplateCategory(category);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(
                            this, result);
        }

        return result;
    }


    @Override
    public void updatePolicyTemplateCategory(PolicyTemplateCategory category) throws RemoteException,
            DunesServerException
    {
        getProxy().updatePolicyTemplateCategory(category);
    }


    @Override
    public void deletePolicyTemplateCategory(PolicyTemplateCategory category)
            throws RemoteException, DunesServerException
    {
        getProxy().deletePolicyTemplateCategory(category);

        synchronized (this.proxy_locker)
        {
            unregisterObject(category);
        }
    }


    @Override
    public Collection<? extends IModelObject> getRootPolicyTemplateCategorys() throws RemoteException,
            DunesServerException
    {
        Collection<? extends IModelObject> result = getProxy().getRootPolicyTemplateCategorys();

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObjects(this, result);
        }

        return result;
    }


    @Override
    public PolicyTemplateCategory getPolicyTemplateCategory(PolicyTemplate template)
            throws RemoteException, DunesServerException
    {
        PolicyTemplateCategory result = getProxy().getPolicyTemplateCategory(template);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(
                            this, result);
        }

        return result;
    }


    /* Script Module Category */
    @Override
    public ScriptModuleCategory insertScriptModuleCategory(ScriptModuleCategory category)
            throws RemoteException, DunesServerException
    {
        // Besides the id cache, a non-null result is stored in the by-name map, so
        // getScriptModuleCategoryForName can answer it without a server call.
        ScriptModuleCategory result = getProxy().insertScriptModuleCategory(category);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(
                            this, result);
            if (result != null)
            {
                registerScriptModuleCategory(result);
            }
        }

        return result;
    }


    @Override
    public void updateScriptModuleCategory(ScriptModuleCategory category) throws RemoteException,
            DunesServerException
    {
        // Update-only; neither the id cache nor the by-name map is touched.
        getProxy().updateScriptModuleCategory(category);
    }


    @Override
    public void deleteScriptModuleCategory(ScriptModuleCategory category) throws RemoteException,
            DunesServerException
    {
        // Removed from both the id cache and the by-name map after the server delete.
        getProxy().deleteScriptModuleCategory(category);

        synchronized (this.proxy_locker)
        {
            unregisterObject(category);
            unregisterScriptModuleCategory(category);
        }
    }


    @Override
    public Collection<? extends IModelObject> getRootScriptModuleCategorys() throws RemoteException,
            DunesServerException
    {
        // Each root category is cast and stored by name; any element that is not a
        // ScriptModuleCategory makes the cast throw ClassCastException.
        Collection<? extends IModelObject> result = getProxy().getRootScriptModuleCategorys();

        synchronized (this.proxy_locker)
        {

            result = ObjectFactoryCacheHelper.getOrRegisterObjects(this, result);

            for (Object object : result)
            {
                ScriptModuleCategory cat = (ScriptModuleCategory) object;
                registerScriptModuleCategory(cat);
            }
        }

        return result;
    }

    @Override
    public ScriptModuleCategory getScriptModuleCategory(ScriptModule scriptModule)
            throws RemoteException, DunesServerException
    {
        // registerScriptModuleCategory ignores null, so a module without a category needs no check
        // here.
        ScriptModuleCategory result = getProxy().getScriptModuleCategory(scriptModule);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(
                            this, result);

            registerScriptModuleCategory(result);
        }

        return result;
    }

    //--------------------------------------------------------------------

    @Override
    public boolean isConnected()
    {
        // Connection state is only whether a proxy is set.
        return (getProxy() != null);
    }

    //--------------------------------------------------------------------

    public boolean isCacheEnabled()
    {
        return cacheEnabled;
    }

    public void setCacheEnabled(boolean b)
    {
        // Turning caching off makes registration, lookups and the by-name map no-ops without
        // clearing existing entries; turning it back on exposes those entries again.
        cacheEnabled = b;
    }

    @Override
    public void clearCache()
    {
        // Empties the cache under its write lock, keeps the root object and forgets the module
        // list. The by-name category map is not cleared.
        @SuppressWarnings("resource")
        Lock lock = objectCaching.writeLock();
        try {
        	lock.lock();
        	objectCaching.clear();
            /* Save the root object */
            if (m_rootObject != null) objectCaching.put(m_rootObject.getId(), m_rootObject);
            /* Invalidate list of modules */
            moduleInfos = null;
        }
        finally {
        	lock.unlock();
        }
     }

    @Override
    public boolean isRemote() throws RemoteException, DunesServerException
    {
       // Reports the constructor flag without a server call.
       return remoteClient;
    }

    //---- Execution Log Caching ----------------------------------

    @Override
    public void pushExecutionLog(Collection<ScriptingExecutionLog> log)
    {
        // Only remote clients keep logs; a null batch is ignored.
        if (this.remoteClient)
        {
            if (log == null) return;

            executionLogsCache.pushExecutionLog(log);

        }
        
    }

    @Override
    public ScriptingExecutionLog getFirstExecutionLog(String id)
    {
        // Null or empty ids return null before the cache is touched.
        if (this.remoteClient)
        {
            if (StringUtils.isEmpty(id)) return null;
            return executionLogsCache.getFirstExecutionLog(id);
        }
        return null;
        
    }

    @Override
    public void pushExecutionLog(ScriptingExecutionLog log)
    {
        if (this.remoteClient)
        {
            if (log == null) return;

            executionLogsCache.pushExecutionLog(log);

        }

    }

    /**
     * Current size limit of the local execution log cache.
     */
    public int getMaximumLogSize() {
    	return executionLogsCache.getMaximumLogSize();
    }
  
    @Override
    public void setMaximumExecutionLogSize(int size)
    {
    	executionLogsCache.setMaximumExecutionLogSize(size);
    }

    @Override
    public void clearExecutionLog(String id)
    {
    	// Clearing and reading logs work for both client kinds; a local client just never stored
    	// any.
    	executionLogsCache.clearExecutionLog(id);
    }

    @Override
    public List<ScriptingExecutionLog> getExecutionLog(String id)
    {
        return executionLogsCache.getExecutionLog(id);
    }

    @Override
    public List<ScriptingExecutionLog> getLatestExecutionLog(String id)
    {
    	return executionLogsCache.getLatestExecutionLog(id);
    }

    public void clearAllExecutionLog()
    {
    	executionLogsCache.clearAllExecutionLog();
    }

    @Override
    public ILogFactory getLogFactory() throws DunesServerException {
        // Null until a sign-in has created it.
        return logFactory;
    }
    
    @Override
    public boolean hasAdminRights()
    {
        // Any failure, including a missing proxy, is logged and reported as false.
        try
        {
            return getProxy().hasAdminRights();
        }
        catch (Exception ex)
        {
            log.error("Unexcepted error", ex);
        }

        return false;
    }

    @Override
    public void cancelWorkflow(WorkflowToken token, IUserToken userToken) throws RemoteException, DunesServerException
    {
        getProxy().cancelWorkflow(token, userToken);
    }


    @Override
    public void cancelWorkflow(String tokenId, IUserToken userToken) throws RemoteException, DunesServerException
    {
    	getProxy().cancelWorkflow(tokenId, userToken);
        
    }


    @Override
    public void deleteWorkflow(Workflow wf) throws RemoteException, DunesServerException
    {
        // Server delete, then removal from the cache together with the workflow's local logs.
        getProxy().deleteWorkflow(wf);

        synchronized (this.proxy_locker)
        {
            unregisterObject(wf);
        }
    }


    @Override
    public void deleteWorkflowToken(WorkflowToken token) throws RemoteException, DunesServerException
    {
        getProxy().deleteWorkflowToken(token);

        synchronized (this.proxy_locker)
        {
            unregisterObject(token);
        }
    }

    @Override
    public WorkflowToken executeWorkflow(Workflow workflow, Collection attributes, UserToken userToken) throws RemoteException,
    DunesServerException
    {
    	// The executeWorkflow overloads all funnel into the six-argument form; this one only
    	// widens the token type.
    	return executeWorkflow(workflow, attributes, (IUserToken)userToken);
	}

    @Override
    public WorkflowToken executeWorkflow(Workflow workflow, Collection attributes, IUserToken userToken) throws RemoteException,
            DunesServerException
    {
        // Starts a new run: no token id is given, and the next overload also passes null trace and
        // ancestor ids.
        return executeWorkflow(workflow.getId(), null, attributes, userToken);
      
    }

    @Override
    public WorkflowToken executeWorkflow(String workflowId, String workflowTokenId, Collection attributes, IUserToken userToken) throws RemoteException,
    DunesServerException
    {
    	// Fills the trace id and the ancestor token id with null.
    	return executeWorkflow(workflowId, null, null, workflowTokenId, attributes, userToken);
    }
    
    @Override
    public WorkflowToken executeWorkflow(String workflowId, String traceId, String ancestorTokenId, String workflowTokenId, Collection attributes, IUserToken userToken) throws RemoteException,
    DunesServerException
    {

        // The only overload that talks to the server; the returned token is resolved through the
        // cache.
        WorkflowToken result = getProxy().executeWorkflow(workflowId, traceId, ancestorTokenId, workflowTokenId, attributes, userToken);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
        }

        return result;
    }

    
    
    @Override
    public Workflow getWorkflowForId(String id) throws RemoteException, DunesServerException
    {
        Workflow result = getProxy().getWorkflowForId(id);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
        }

        return result;
    }

    @Override
    public String getWorkflowTokenStateForId(String id) throws RemoteException, DunesServerException
    {
        // Returns only the state string, so nothing is cached.
        return getProxy().getWorkflowTokenStateForId(id);
    }

    @Override
    public WorkflowToken getWorkflowTokenForId(String id) throws RemoteException, DunesServerException
    {
        WorkflowToken result = getProxy().getWorkflowTokenForId(id);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this,
                            result);
        }

        return result;
    }

    @Override
    public Collection<? extends IModelObject> getWorkflowTokensForTaskId(String id) throws RemoteException,
            DunesServerException
    {
        Collection<? extends IModelObject> result = getProxy().getWorkflowTokensForTaskId(id);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObjects(this, result);
        }

        return result;
    }

    @Override
    public Collection<? extends IModelObject> getWorkflowTokensForParentWorkflowTokenId(String id) throws RemoteException,
    DunesServerException
    {
        Collection<? extends IModelObject> result = getProxy().getWorkflowTokensForParentWorkflowTokenId(id);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObjects(this, result);
        }

        return result;
    }


    @Override
    public Collection<? extends IModelObject> getWorkflowTokensOrphaned()
    {
        // Declares no checked exceptions, unlike most lookups here; failures surface as runtime
        // exceptions.
        Collection<? extends IModelObject> result = getProxy().getWorkflowTokensOrphaned();

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObjects(this, result);
        }

        return result;
    }

    @Override
    public Workflow insertWorkflow(Workflow wf) throws RemoteException, DunesServerException
    {
        Workflow result = getProxy().insertWorkflow(wf);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
        }

        return result;
    }


    @Override
    public void updateWorkflowOnly(Workflow wf) throws RemoteException, DunesServerException
    {
        getProxy().updateWorkflowOnly(wf);
    }


    @Override
    public WorkflowToken insertWorkflowToken(WorkflowToken token, WorkflowTokenContent content, WorkflowExecutionSecurityContext context) throws RemoteException, DunesServerException
    {
        // Inserts a token with its content and security context, then resolves it through the
        // cache.
        WorkflowToken result = getProxy().insertWorkflowToken(token, content, context);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this,
                            result);
        }

        return result;
    }


    @Override
    public Workflow insertNewWorkflow(Workflow wf, WorkflowContent wfContent, VersionHistory vh)
            throws RemoteException, DunesServerException
    {
        Workflow result = getProxy().insertNewWorkflow(wf, wfContent, vh);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
        }

        return result;
    }



    @Override
    public Workflow importWorkflow(Workflow wf, WorkflowContent wfContent, VersionHistory vh,
                    ContentSignature sig) throws RemoteException, DunesServerException
    {
        Workflow result = getProxy().importWorkflow(wf, wfContent, vh, sig);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
        }

        return result;
    }


    @Override
    public WorkflowContent getWorkflowContent(Workflow wf) throws RemoteException, DunesServerException
    {
        return getProxy().getWorkflowContent(wf);
    }


    @Override
    public void updateWorkflowWithContent(Workflow wf, WorkflowContent wfContent)  throws RemoteException, DunesServerException
    {
        getProxy().updateWorkflowWithContent(wf, wfContent);
    }


    @Override
    public Collection<? extends IModelObject> getWorkflows(WorkflowCategory category) throws RemoteException,
            DunesServerException
    {
        Collection<? extends IModelObject> result = getProxy().getWorkflows(category);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObjects(this, result);
        }

        return result;
    }

    //---------------------------------------------------

    @Override
    public WorkflowCategory insertWorkflowCategory(WorkflowCategory category)
                                                                             throws RemoteException,
                                                                                                                                 DunesServerException
    {
        // Workflow categories use only the id cache; no by-name map exists for them.
        WorkflowCategory result = getProxy().insertWorkflowCategory(category);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
        }

        return result;
    }


    @Override
    public void updateWorkflowCategory(WorkflowCategory category) throws RemoteException,
                                                                                                                                DunesServerException
    {
        getProxy().updateWorkflowCategory(category);
    }


    @Override
    public void deleteWorkflowCategory(WorkflowCategory category)
                                                                 throws RemoteException,
                                                                                                                         DunesServerException
    {
        getProxy().deleteWorkflowCategory(category);

        synchronized (this.proxy_locker)
        {
            unregisterObject(category);
        }
    }


    @Override
    public Collection<? extends IModelObject> getRootWorkflowCategorys()
                                                                         throws RemoteException,
                                                                                                                                 DunesServerException
    {
        Collection<? extends IModelObject> result = getProxy().getRootWorkflowCategorys();

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObjects(this, result);
        }

        return result;
    }

    @Override
    public WorkflowCategory getWorkflowCategory(Workflow wf)
                                                            throws RemoteException,
                                                                                                                    DunesServerException
    {
        WorkflowCategory result = getProxy().getWorkflowCategory(wf);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
        }

        return result;
    }


    //---------------------

    /* Config Category */

    @Override
    public ConfigCategory insertConfigCategory(ConfigCategory category) throws RemoteException, DunesServerException
    {
        ConfigCategory result = getProxy().insertConfigCategory(category);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this,
                            result);
        }

        return result;
    }


    @Override
    public void updateConfigCategory(ConfigCategory category) throws RemoteException, DunesServerException
    {
        getProxy().updateConfigCategory(category);
    }


    @Override
    public void deleteConfigCategory(ConfigCategory category) throws RemoteException, DunesServerException
    {
        getProxy().deleteConfigCategory(category);

        synchronized (this.proxy_locker)
        {
            unregisterObject(category);
        }

    }


    @Override
    public Collection<? extends IModelObject> getAllConfigCategorys() throws RemoteException, DunesServerException
    {
        Collection<? extends IModelObject> result = getProxy().getAllConfigCategorys();

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObjects(this, result);
        }

        return result;
    }


    @Override
    public ConfigCategory getConfigCategory(ConfigItem item) throws RemoteException, DunesServerException
    {
        ConfigCategory result = getProxy().getConfigCategory(item);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this,
                            result);
        }

        return result;
    }

    @Override
    public ConfigItem getConfigItemForName(String name) throws RemoteException, DunesServerException
    {
        // Lookup by name goes to the server every time; only the result is cached, by id.
        ConfigItem result = getProxy().getConfigItemForName(name);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
        }

        return result;
    }


    /* Config Item */

    @Override
    public ConfigItem insertConfigItem(ConfigItem item) throws RemoteException, DunesServerException
    {
        ConfigItem result = getProxy().insertConfigItem(item);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
        }

        return result;
    }


    @Override
    public void updateConfigItem(ConfigItem item) throws RemoteException, DunesServerException
    {
        getProxy().updateConfigItem(item);
    }


    @Override
    public void deleteConfigItem(ConfigItem item) throws RemoteException, DunesServerException
    {
        getProxy().deleteConfigItem(item);

        synchronized (this.proxy_locker)
        {
            unregisterObject(item);
        }
    }


    @Override
    public Collection<? extends IModelObject> getAllConfigItems() throws RemoteException, DunesServerException
    {
        Collection<? extends IModelObject> result = getProxy().getAllConfigItems();

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObjects(this, result);
        }

        return result;
    }


    @Override
    public Collection<? extends IModelObject> getConfigItems(ConfigCategory category) throws RemoteException, DunesServerException
    {
        Collection<? extends IModelObject> result = getProxy().getConfigItems(category);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObjects(this, result);
        }

        return result;
    }


    @Override
    public void updateWorkflowTokenOnly(WorkflowToken token) throws RemoteException, DunesServerException
    {
        getProxy().updateWorkflowTokenOnly(token);
    }


    @Override
    public Task getTaskForId(String id) throws RemoteException, DunesServerException
    {
        Task result = getProxy().getTaskForId(id);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
        }

        return result;
    }


    @Override
    public Task insertTask(Task task) throws RemoteException, DunesServerException
    {
        Task result = getProxy().insertTask(task);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
        }

        return result;
    }


    @Override
    public void updateTask(Task task) throws RemoteException, DunesServerException
    {
        getProxy().updateTask(task);
    }


    @Override
    public void updateTaskState(Task task, int state, Date lastExecutionDate)
                                                                             throws RemoteException,
                                                                                                                                 DunesServerException
    {
        // Passes the state and last execution date straight to the server; the local task object
        // is not changed.
        getProxy().updateTaskState(task, state, lastExecutionDate);
    }

    @Override
    public void deleteTask(Task task) throws RemoteException, DunesServerException
    {
        getProxy().deleteTask(task);

        synchronized (this.proxy_locker)
        {
            unregisterObject(task);
        }
    }


    @Override
    public void suspendTask(Task task) throws RemoteException, DunesServerException
    {
        getProxy().suspendTask(task);
    }


    @Override
    public void resumeTask(Task task) throws RemoteException, DunesServerException
    {
        getProxy().resumeTask(task);
    }


    @Override
    public Collection<? extends IModelObject> getAllTasks() throws RemoteException, DunesServerException
    {
        Collection<? extends IModelObject> result = getProxy().getAllTasks();

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObjects(this, result);
        }

        return result;
    }

    @Override
    public Collection<? extends IModelObject> getTasksFromDateToDate(Date from, Date to)
                                                                                        throws RemoteException,
                                                                                                                                                DunesServerException
    {
        // Tasks in the date range, each resolved through the cache.
        Collection<? extends IModelObject> result = getProxy().getTasksFromDateToDate(from, to);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObjects(this, result);
        }

        return result;
    }

    @Override
    public Collection<? extends IModelObject> getTasks(Workflow workflow) throws RemoteException, DunesServerException
    {
        Collection<? extends IModelObject> result = getProxy().getTasks(workflow);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObjects(this, result);
        }

        return result;
    }


    @Override
    public Collection<? extends IModelObject> getWorkflowTokens(Task task) throws RemoteException, DunesServerException
    {
        Collection<? extends IModelObject> result = getProxy().getWorkflowTokens(task);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObjects(this, result);
        }

        return result;
    }


    /* Workflow Token Content */

    @Override
    public WorkflowTokenContent getWorkflowTokenContent(WorkflowToken wfToken) throws RemoteException, DunesServerException
    {
        return getProxy().getWorkflowTokenContent(wfToken);
    }


    @Override
    public void updateWorkflowTokenWithContent(WorkflowToken token,
                                               WorkflowTokenContent wfTokenContent) throws RemoteException, DunesServerException
    {
        getProxy().updateWorkflowTokenWithContent(token, wfTokenContent);
    }


    /* SDK API */

    @Override
    public DunesQueryResult find(String type, String query, ConvertorContext context)
            throws SDKNoSuchTypeException, SDKFinderException, RemoteException, DunesServerException
    {
        // SDK finder calls return query results and plug-in objects exactly as the server gives
        // them; nothing in this block is cached.
        return getProxy().find(type, query, context);
    }

    @Override
    public List findRelation(String parentType, String parentId, String relationName,
            ConvertorContext context) throws SDKNoSuchTypeException, SDKFinderException, RemoteException, DunesServerException
    {
        return getProxy().findRelation(parentType, parentId, relationName, context);
    }

    @Override
    public int hasChildrenInRelation(String parentType, String parentId, String relation) throws SDKNoSuchTypeException, SDKFinderException, RemoteException, DunesServerException {
        return getProxy().hasChildrenInRelation(parentType, parentId, relation);
    }

    @Override
    public void invalidateSDKPlugin(String plugin) throws SDKNoSuchTypeException, SDKFinderException, RemoteException, DunesServerException
    {
        // Asks the server to invalidate a plug-in; the module list held by getAllModuleInfo is not
        // reset.
        getProxy().invalidateSDKPlugin(plugin);
    }


    @Override
    public void invalidateSDKObject(String type, String id) throws SDKNoSuchTypeException, SDKFinderException, RemoteException, DunesServerException
    {
        getProxy().invalidateSDKObject(type, id);
    }


    @Override
    public Object findForId(String type, String id, ConvertorContext context)
            throws SDKNoSuchTypeException, SDKFinderException, RemoteException, DunesServerException
    {
        return getProxy().findForId(type, id, context);
    }

    @Override
    public String[] getAvailableTypes() throws RemoteException, DunesServerException
    {
        return getProxy().getAvailableTypes();
    }

    @Override
    public String[] getAvailableTypesEx(boolean showHiddenTypes) throws RemoteException, DunesServerException {
        return getProxy().getAvailableTypesEx(showHiddenTypes);
    }

    @Override
    public FinderAttribute[] getAttributesForType(String type) throws SDKNoSuchTypeException, RemoteException, DunesServerException
    {
        return getProxy().getAttributesForType(type);
    }


    @Override
    public SDKTypeRelation[] getRelationsForType(String type) throws SDKNoSuchTypeException, RemoteException, DunesServerException
    {
        return getProxy().getRelationsForType(type);
    }


    @Override
    public FinderEvent[] getEventsForType(String type) throws SDKNoSuchTypeException, RemoteException, DunesServerException
    {
        return getProxy().getEventsForType(type);
    }

    @Override
    public byte[] getImageDataForType(String type) throws SDKNoSuchTypeException, RemoteException, DunesServerException
    {
        return getProxy().getImageDataForType(type);
    }


    @Override
    public ModuleInfo[] getAllModuleInfo() throws RemoteException, DunesServerException
    {
        // Fetched from the server once and reused until clearCache resets the field.
        if (moduleInfos == null)
        {
            moduleInfos = getProxy().getAllModuleInfo();
        }

        return moduleInfos;
    }

    @Override
    public ModuleInfo getModuleInfoForName(String name) throws RemoteException, DunesServerException
    {
        // Linear search by exact module name over the cached list; null when no module matches.
        ModuleInfo[] infos = getAllModuleInfo();

        for (ModuleInfo info : infos)
        {
            if (info.getModuleName().equals(name))
            {
                return info;
            }
        }

        return null;
    }

    @Override
    public SDKTypeDescription getSDKTypeDescription(String sdkType) throws RemoteException, DunesServerException,
            SDKNoSuchTypeException
    {
        // The module name is the text before the first colon, so for Mod:Item the module is Mod.
        // The first declared type that accepts the full type string wins. A type without a colon,
        // an unknown module or no accepting type all end in SDKNoSuchTypeException.
        int index = sdkType.indexOf(':');

        if (index != -1)
        {
            String moduleName = sdkType.substring(0, index);

            ModuleInfo mi = getModuleInfoForName(moduleName);
            if (mi != null)
            {
                SDKTypeDescription[] typeDescriptions = mi.getDeclaredSDKTypes();

                for (SDKTypeDescription td : typeDescriptions)
                {
                    if (td.acceptsType(sdkType))
                    {
                        return td;
                    }
                }
            }
        }

        throw new SDKNoSuchTypeException(sdkType);
    }


    @Override
    public void executePluginCommand(String moduleName, String cmd)
            throws SDKModuleExecuteCommandException, RemoteException, DunesServerException
    {
        getProxy().executePluginCommand(moduleName, cmd);
    }


    @Override
    public void setCusomObject(String key, Object o)
    {
        // HashMap allows null keys and values; a second put with the same key replaces the first
        // value.
        m_customObjects.put(key, o);
    }

    @Override
    public Object getCustomObject(String key)
    {
        return m_customObjects.get(key);
    }

    //    --------------------------------------------------------------------
    //    Security

    @Override
    public UserToken getUserToken()
    {
    	// Returns the token only when it is the concrete UserToken type; any other token
    	// implementation yields null.
    	IUserToken token = getToken();
    	if(token instanceof UserToken)
    		return (UserToken) token;
    	return null;
    }

    @Override
    public IUserToken getToken()
    {
        // Derived from the signed-in user; null before any successful sign-in.
        if (getVSOUser() != null)
            return getVSOUser().getInputUserToken();

        return null;
    }

    /* Access Rights */

    @Override
    public Collection<? extends IModelObject> getAccessRights(String ownerId) throws RemoteException, DunesServerException
    {
        // Access rights for an owner resolved through the cache; fetchAccessRightsForOwnerId
        // instead fills in the LDAP element and the owner.
        Collection<? extends IModelObject> result = getProxy().getAccessRights(ownerId);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObjects(this, result);
        }

        return result;
    }


    @Override
    public AccessRights insertAccessRights(AccessRights ar) throws RemoteException, DunesServerException
    {
        AccessRights result = getProxy().insertAccessRights(ar);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this,
                            result);
        }

        return result;
    }


    @Override
    public void updateAccessRights(AccessRights ar) throws RemoteException, DunesServerException
    {
        getProxy().updateAccessRights(ar);
    }


    @Override
    public void deleteAccessRights(AccessRights ar) throws RemoteException, DunesServerException
    {
        getProxy().deleteAccessRights(ar);

        synchronized (this.proxy_locker)
        {
            unregisterObject(ar);
        }
    }


    /* Ldap Access */

    @Override
    public DunesQueryResult searchLdapElements(DunesQuery query) throws RemoteException,
            DunesServerException
    {
        return getProxy().searchLdapElements(query);
    }


    @Override
    public LdapElement getLdapElement(String dn) throws RemoteException, DunesServerException
    {
        return getProxy().getLdapElement(dn);
    }


    /* Server Object */


    @Override
    public ServerDunesObject getServerObject() throws RemoteException, DunesServerException
    {
        // Every call contacts the server. The result is resolved through the cache and kept in
        // m_rootObject, which clearCache reinserts. checkCredential and onMessage call this too,
        // so each of their uses costs a server round-trip.
        m_rootObject = getProxy().getServerObject();
        synchronized (this.proxy_locker)
        {
            m_rootObject = ObjectFactoryCacheHelper.getOrRegisterObject(
                            this, m_rootObject);
        }
        return m_rootObject;
    }


    /* Sub Workflow Token */

    @Override
    public SubWorkflowToken getSubWorkflowTokenForId(String id) throws RemoteException, DunesServerException
    {
        SubWorkflowToken result = getProxy().getSubWorkflowTokenForId(id);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this,
                            result);
        }

        return result;
    }

    @Override
    public SubWorkflowToken insertSubWorkflowToken(SubWorkflowToken token,
                    SubWorkflowTokenContent content) throws RemoteException, DunesServerException
    {
        // Inserts the sub-workflow token with its content and resolves the result through the
        // cache.
        SubWorkflowToken result = getProxy().insertSubWorkflowToken(token, content);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this,
                            result);
        }

        return result;
    }


    @Override
    public void updateSubWorkflowTokenOnly(SubWorkflowToken token) throws RemoteException, DunesServerException
    {
        getProxy().updateSubWorkflowTokenOnly(token);
    }


    @Override
    public void deleteSubWorkflowToken(SubWorkflowToken token) throws RemoteException, DunesServerException
    {
        getProxy().deleteSubWorkflowToken(token);

        synchronized (this.proxy_locker)
        {
            unregisterObject(token);
        }
    }


    @Override
    public Collection<? extends IModelObject> getAllSubWorkflowTokens() throws RemoteException, DunesServerException
    {
        Collection<? extends IModelObject> result = getProxy().getAllSubWorkflowTokens();

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObjects(this, result);
        }

        return result;
    }


    @Override
    public Collection<? extends IModelObject> getSubWorkflowTokensForWorkflowId(String id)
                                                                                          throws RemoteException,
                                                                                                                                                  DunesServerException
    {
        Collection<? extends IModelObject> result = getProxy().getSubWorkflowTokensForWorkflowId(id);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObjects(this, result);
        }

        return result;
    }


    @Override
    public Collection<SubWorkflowToken> getSubWorkflowTokensForWorkflowTokenId(String id)
                                                                                          throws RemoteException,
                                                                                                                                                  DunesServerException
    {
        Collection<SubWorkflowToken> result = getProxy().getSubWorkflowTokensForWorkflowTokenId(id);

        synchronized (this.proxy_locker)
        {
            // Unchecked cast back to sub-workflow tokens after the helper has resolved them.
            result = (Collection<SubWorkflowToken>) ObjectFactoryCacheHelper.getOrRegisterObjects( this, result);
        }

        return result;
    }

    @Override
    public Collection<SubWorkflowToken> getSubWorkflowTokensForParentWorkflowTokenId(String id)
            throws RemoteException, DunesServerException
    {
        Collection<SubWorkflowToken> result = getProxy().getSubWorkflowTokensForParentWorkflowTokenId(id);

        synchronized (this.proxy_locker)
        {
            result = (Collection<SubWorkflowToken>) ObjectFactoryCacheHelper.getOrRegisterObjects( this, result);
        }

        return result;
    }


    @Override
    public SubWorkflowTokenContent getSubWorkflowTokenContent(SubWorkflowToken token)
            throws RemoteException, DunesServerException
    {

        return getProxy().getSubWorkflowTokenContent(token);
    }


    @Override
    public void updateSubWorkflowTokenWithContent(SubWorkflowToken token,
                                               SubWorkflowTokenContent content) throws RemoteException, DunesServerException
    {
        getProxy().updateSubWorkflowTokenWithContent(token, content);
    }


    /* Package */

    @Override
    public Package getPackageForId(String id)
                                             throws RemoteException,
                                                                                                     DunesServerException
    {
        Package result = getProxy().getPackageForId(id);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
        }

        return result;
    }


    @Override
    public Package insertPackage(Package pkg) throws RemoteException, DunesServerException
    {
        Package result = getProxy().insertPackage(pkg);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
        }

        return result;
    }

    @Override
    public Package insertNewPackage(Package pkg, PackageContent pkgContent)
            throws RemoteException, DunesServerException
    {
        Package result = getProxy().insertNewPackage(pkg, pkgContent);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
        }

        return result;
    }

    @Override
    public void updatePackageOnly(Package pkg) throws RemoteException, DunesServerException
    {
        getProxy().updatePackageOnly(pkg);
    }

    @Override
    public void deletePackage(Package pkg) throws RemoteException, DunesServerException
    {
        getProxy().deletePackage(pkg);

        synchronized (this.proxy_locker)
        {
            unregisterObject(pkg);
        }
    }

    @Override
    public Collection<? extends IModelObject> getAllPackages()
                                                                         throws RemoteException,
                                                                                                                                 DunesServerException
    {
        Collection<? extends IModelObject> result = getProxy().getAllPackages();

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObjects(this, result);
        }

        return result;
    }

    @Override
    public Collection<? extends IModelObject> getPackagesForObjectId(String objectId)
            throws RemoteException, DunesServerException
    {
        Collection<? extends IModelObject> result = getProxy().getPackagesForObjectId(objectId);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObjects(this, result);
        }

        return result;
    }

    @Override
    public Package getPackageForName(String name) throws RemoteException, DunesServerException
    {
        // Package lookup by name goes to the server each time, and the result is cached by id.
        Package result = getProxy().getPackageForName(name);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
        }

        return result;
    }

    /* Package content */

    @Override
    public PackageContent getPackageContent(Package pkg) throws RemoteException, DunesServerException
    {
        return getProxy().getPackageContent(pkg);
    }

    /* Update package with content */

    @Override
    public void updatePackageWithContent(Package pkg, PackageContent pkgContent) throws RemoteException, DunesServerException
    {
        getProxy().updatePackageWithContent(pkg, pkgContent);
    }

	/** WorkflowInput */

	@Override
	public WorkflowInput getWorkflowInputForId(String id) throws RemoteException, DunesServerException {
        // Workflow input lookups are resolved through the cache like the other model objects.
        WorkflowInput result = getProxy().getWorkflowInputForId(id);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
        }

        return result;
	}

    @Override
    public Collection<? extends IModelObject> getAllWorkflowInputs() throws RemoteException, DunesServerException
    {
        Collection<? extends IModelObject> result = getProxy().getAllWorkflowInputs();

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObjects(this, result);
        }

        return result;
    }


	@Override
	public Collection getAllWorkflowInputsForWorkflowId(String workflowId) throws RemoteException, DunesServerException {
        Collection<? extends IModelObject> result = getProxy().getAllWorkflowInputsForWorkflowId(workflowId);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObjects(this, result);
        }

        return result;
	}

	@Override
	public Collection<? extends IModelObject> getWorkflowInputs(int state)
			throws RemoteException, DunesServerException {
        Collection<? extends IModelObject> result = getProxy().getWorkflowInputs(state);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObjects(this, result);
        }

        return result;
	}

	@Override
	public WorkflowInput getWorkflowInputForWorkflowTokenId(String wfTokenId)
			throws RemoteException, DunesServerException {
        WorkflowInput result = getProxy().getWorkflowInputForWorkflowTokenId(wfTokenId);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
        }

        return result;
	}

	@Override
	public void answerWorkflowInput(String wfInputId, Collection attributes)
			throws RemoteException, DunesServerException {
        // The answer goes straight to the server; the local input object is neither updated nor
        // invalidated here.
        getProxy().answerWorkflowInput(wfInputId, attributes);
	}

	@Override
	public WorkflowInput insertNewWorkflowInput(WorkflowInput wfInput, WorkflowInputContent wfInputContent)
			throws RemoteException, DunesServerException {
        WorkflowInput result = getProxy().insertNewWorkflowInput(wfInput, wfInputContent);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
        }

        return result;
	}

	@Override
	public void updateWorkflowInputOnly(WorkflowInput wfInput)
			throws RemoteException, DunesServerException {
        getProxy().updateWorkflowInputOnly(wfInput);
	}

	@Override
	public void deleteWorkflowInput(WorkflowInput wfInput)
			throws RemoteException, DunesServerException {
		getProxy().deleteWorkflowInput(wfInput);

        synchronized (this.proxy_locker)
        {
            unregisterObject(wfInput);
        }		
	}

	@Override
	public WorkflowInputContent getWorkflowInputContent(WorkflowInput wfInput)
			throws RemoteException, DunesServerException {
		return getProxy().getWorkflowInputContent(wfInput);
	}

	@Override
	public void updateWorkflowInputWithContent(WorkflowInput wfInput, WorkflowInputContent wfInputContent)
			throws RemoteException, DunesServerException {
		getProxy().updateWorkflowInputWithContent(wfInput, wfInputContent);
	}

	protected boolean disableKeepAlive()
    {
		// Reads a JVM system property. Boolean.getBoolean is true only for the value true,
		// ignoring case, so keep-alive stays on when the property is absent.
		return Boolean.getBoolean("ch.dunes.vso.client-keep-alive-disable");
    }

	protected void activateKeepAlive(String name)
    {
	    // When disabled, no process is created, and deactivateKeepAlive returns early as well.
	    if (disableKeepAlive()) {
	      return;
	    }
	    // The new process replaces the field. activateKeepAlive is called only from the token
	    // connect path, which the guard lets run once per connection.
	    this.m_keepAliveProcess = new KeepAliveProcess(this, name);
	    this.m_keepAliveProcess.start();
    }

	protected void deactivateKeepAlive() {
	    if (disableKeepAlive()) {
	      return;
	    }
	    if (this.m_keepAliveProcess != null) {
	      // Stops the process and forgets it, so a later connect can start a new one.
	      this.m_keepAliveProcess.stop();
	      this.m_keepAliveProcess = null;
	    }
    }

	@Override
	public void keepAlive() throws RemoteException, DunesServerException
    {
	    // Probe: when there is no proxy, or the topic name lookup fails, listeners get a
	    // connection-lost event and the exception is rethrown to the keep-alive caller.
	    // getTopicJndiName is reached only with a proxy present, so its IllegalStateException
	    // branch does not apply here.
	    try
	    {
	      if (getProxy() == null)
	      {
	        throw new DunesServerException("Not connected !");
	      }
	      getTopicJndiName();
	    }
	    catch (DunesServerException ex)
	    {
	      fireConnectionLost(ex);
	      throw ex;
	    }
	    catch (RemoteException ex2)
	    {
	      fireConnectionLost(ex2);
	      throw ex2;
	    }
  }
  
  

	/**
	 * Uses getServerObject as a live probe. Only a missing proxy or a null root object raises
	 * LoginException; a RemoteException or DunesServerException from the probe is passed to
	 * IgnoredException and the check returns normally. As a side effect the root object is fetched
	 * and cached.
	 */
	protected void checkCredential(VSOUser user) throws LoginException {
        // Force a server contact to check access
        try {
        	if((getProxy() == null) || (getServerObject() == null)) {
				throw new LoginException("[0001]Access not allowed");
			}
        }
        catch(RemoteException re) {
              IgnoredException.ignore(re);
        }
        catch(DunesServerException vse) {
              IgnoredException.ignore(vse);
        }
        
	}

	@Override
	public ScriptModule getScriptModule(String categoryName, String actionName) throws RemoteException, DunesServerException {
		// The resolved module is returned from inside the synchronized block; the lock is released
		// on return.
		ScriptModule sm = getProxy().getScriptModule(categoryName, actionName);
		synchronized (this.proxy_locker)
        {
            return ObjectFactoryCacheHelper.getOrRegisterObject(this, sm);
        }
	}

	@Override
	public WorkflowToken executeWorkflow(Workflow workflow, Collection attributes, IUserToken userToken, String title) throws RemoteException, DunesServerException {
		
		// Takes the same route as the three-argument IUserToken overload; the title is not passed
		// to the server.
		return executeWorkflow(workflow.getId(), null, attributes, userToken);
	}

	@Override
	public Collection<? extends IModelObject> getPolicyTemplateCategorys(
			PolicyTemplateCategory category) throws RemoteException,
			DunesServerException {
        Collection<? extends IModelObject> result = getProxy().getPolicyTemplateCategorys(category);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObjects(this, result);
        }

        return result;
	}

	@Override
	public PolicyTemplateCategory getParentPolicyTemplateCategory(
			PolicyTemplateCategory category) throws RemoteException,
			DunesServerException {
        PolicyTemplateCategory result = getProxy().getParentPolicyTemplateCategory(category);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
        }

        return result;
	}

	@Override
	public Collection<? extends IModelObject> getWorkflowCategorys(
			WorkflowCategory category) throws RemoteException,
			DunesServerException {
        Collection<? extends IModelObject> result = getProxy().getWorkflowCategorys(category);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObjects(this, result);
        }

        return result;

	}

	@Override
	public WorkflowCategory getParentWorkflowCategory(WorkflowCategory category)
			throws RemoteException, DunesServerException {
        WorkflowCategory result = getProxy().getParentWorkflowCategory(category);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
        }

        return result;
	}

	@Override
	public VersionHistory insertVersionHistory(VersionHistory version) throws RemoteException, DunesServerException
	{
		VersionHistory result = getProxy().insertVersionHistory(version);
		
		synchronized (this.proxy_locker)
		{
			result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
		}
		
		return result;
	}
	
	
	@Override
	public void updateVersionHistory(VersionHistory version) throws RemoteException, DunesServerException 
	{
		// After the update the history is read back from the server, and its XML content is copied
		// into the caller's object so the argument shows what the server stored. This costs two
		// server calls, and the fresh copy is not cached.
		this.getProxy().updateVersionHistory(version);
		VersionHistory newVh = this.getProxy().getVersionHistory(version.getDunesObjectId());
		version.setXmlContent(newVh.getXmlContent());
	}

	@Override
	public void deleteVersionHistory(VersionHistory version) throws RemoteException, DunesServerException {
		// Delete on the server, then removal from the cache.
		this.getProxy().deleteVersionHistory(version);
		synchronized (this.proxy_locker) {
			unregisterObject(version);
		}

	}

	@Override
	public VersionHistory getVersionHistory(String dunesObjectId) throws RemoteException, DunesServerException {
		
		VersionHistory result = this.getProxy().getVersionHistory(dunesObjectId);
		
		synchronized (this.proxy_locker) {
			result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
		}
		return result;
	}

	@Override
	public String getVersionHistoryContent(VersionHistory history, String version) throws RemoteException, DunesServerException {
		
		return this.getProxy().getVersionHistoryContent(history, version);
	}

	@Override
	public VersionHistory loadVersionHistoryContent(VersionHistory history) throws RemoteException, DunesServerException {
		
		return this.getProxy().loadVersionHistoryContent(history);
	}
	
	@Override
	public Collection<VersionHistory> findDeletedVersionHistoriesByType(String type) throws RemoteException, DunesServerException {
		// Deleted histories are returned by type directly, without a cache step.
		return this.getProxy().findDeletedVersionHistoriesByType(type);
	}

	
	@Override
	public Collection fetchAccessRightsForOwnerId(String id) throws RemoteException, DunesServerException {
		// The raw server collection is returned without cache resolution. Under proxy_locker each
		// entry gets its LDAP element from a separate server call keyed by its namespace, and its
		// owner from the cache by owner id. The owner is null when that object is not cached or
		// caching is off.
		Collection ars = getProxy().getAccessRights(id);
		synchronized (this.proxy_locker) {
			Iterator iter = ars.iterator();
			while (iter.hasNext()) {
				AccessRights ar = (AccessRights) iter.next();
				ar.setLdapElement(this.getLdapElement(ar.getLdapNamespace()));
				ar.setOwner((IAccessRightsOwner)this.getRegisteredObjectWithId(ar.getOwnerId()));
			}
		}
		return ars;
	}

	@Override
	public ScriptModuleCategory getScriptModuleCategoryForName(String name) throws RemoteException, DunesServerException {

		ScriptModuleCategory result = null;

		// The by-name map answers first. The server is asked only on a miss or when caching is
		// disabled, and its result is then stored in both caches.
		result = getCachedScriptModuleCategory(name);

		if (result == null) {
			result = getProxy().getScriptModuleCategoryForName(name);
	
			synchronized (this.proxy_locker) {
				result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
				this.registerScriptModuleCategory(result);
			}
		}
		return result;
	}

	@Override
	public long getChildsCountForPolicyTemplateCategory(PolicyTemplateCategory category) throws RemoteException, DunesServerException {
		// Child counts are computed by the server and never cached.
		return this.getProxy().getChildsCountForPolicyTemplateCategory(category);
	}

	@Override
	public long getChildsCountForScriptModueCategory(ScriptModuleCategory category) throws RemoteException, DunesServerException {
		return this.getProxy().getChildsCountForScriptModueCategory(category);
	}

	@Override
	public long getChildsCountForWorkflowCategory(WorkflowCategory category) throws RemoteException, DunesServerException {
		return this.getProxy().getChildsCountForWorkflowCategory(category);
	}

	@Override
	public long getChildsCountForWorkflow(Workflow workflow) throws RemoteException, DunesServerException {
		return this.getProxy().getChildsCountForWorkflow(workflow);
	}

	@Override
	public long getChildsCountForTask(Task task) throws RemoteException, DunesServerException {
		return this.getProxy().getChildsCountForTask(task);
	}

	@Override
	public Collection<WorkflowToken> getWorkflowTokensForRootWorkflowId(String id) throws RemoteException, DunesServerException {
        Collection<WorkflowToken> result = getProxy().getWorkflowTokensForRootWorkflowId(id);

        synchronized (this.proxy_locker)
        {
            result = (Collection<WorkflowToken>) ObjectFactoryCacheHelper.getOrRegisterObjects(this, result);
        }
        
        return result;
	}

	@Override
	public long getChildsCountForWorkflowToken(WorkflowToken token) throws RemoteException, DunesServerException {
		return this.getProxy().getChildsCountForWorkflowToken(token);
	}

	@Override
    public String getSessionID() throws RemoteException, DunesServerException
    {
        // Fetched once per connection; disconnect resets it.
        if (sessionID == null)
        {
            sessionID = getProxy().getSessionID();
        }
        
        return sessionID;
    }

    /* Package Manager Features */
    
    @Override
    public PackageInfo[] getLibraryPackageInfos() throws DunesServerException, RemoteException 
    {
    	return getProxy().getLibraryPackageInfos();
    }
    
    @Override
    public PackageInfo[] getCustomPackageInfos() throws DunesServerException, RemoteException
    {
    	return getProxy().getCustomPackageInfos();
    }
    
    /**
     * The package file data goes to the server for parsing; the returned import descriptor is not
     * cached.
     */
    @Override
    public PackageImport extractPackageImportFromFileData(byte[] datas)  throws DunesServerException, RemoteException
    {
    	return getProxy().extractPackageImportFromFileData(datas);
    }
    
    @Override
    public PackageImport extractPackageImportFromServerFile(String filePath)  throws DunesServerException, RemoteException
    {
    	return getProxy().extractPackageImportFromServerFile(filePath);
    }
    
    @Override
    public Package importPackage(PackageImport packageImport) throws DunesServerException, RemoteException 
    {
        // The imported package is resolved through the cache like any insert.
        Package result = getProxy().importPackage(packageImport);

        synchronized (this.proxy_locker) {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
        }

        return result;    	
    }
    
    @Override
    public byte[] getExportDataForPackage(Package pkg, X509Certificate[] certificates, PackageExportOption options)  throws DunesServerException, RemoteException
    {
    	// Export data comes back as raw bytes; the two overloads differ only in how the export
    	// options are given.
    	return getProxy().getExportDataForPackage(pkg, certificates, options);
    }

    
    @Override
    public byte[] getExportDataForPackage(Package pkg, X509Certificate[] certificates, String allowed)  throws DunesServerException, RemoteException
    {
    	return getProxy().getExportDataForPackage(pkg, certificates, allowed);
    }
    
    @Override
    public void cancelImportPackage(PackageImport packageImport) throws DunesServerException, RemoteException 
    {
    	getProxy().cancelImportPackage(packageImport);
    }
    
    /* Query Result */
    
    @Override
    public DunesQueryResult findForQuery(String dunesObjectName, DunesQuery query) throws RemoteException, DunesServerException {
        // The result's element list is replaced with the cache-resolved elements; a null result or
        // a null element list is returned untouched.
        DunesQueryResult ret = getProxy().findForQuery(dunesObjectName, query);
        synchronized (this.proxy_locker)
        {
        	if ((ret != null) && ret.getElements() != null) {
        		ret.setElements(ObjectFactoryCacheHelper.getOrRegisterObjects(this, ret.getElements()));
        	}
        }
		return ret;
	}

	@Override
	public DunesQueryResult findWorkflowTokensForQuery(DunesQuery query) throws RemoteException, DunesServerException {
        DunesQueryResult ret = getProxy().findWorkflowTokensForQuery(query);
        synchronized (this.proxy_locker)
        {
        	if ((ret != null) && ret.getElements() != null) {
        		ret.setElements(ObjectFactoryCacheHelper.getOrRegisterObjects(this, ret.getElements()));
        	}
        }
		return ret;
	}

	@Override
	public Collection findAll(String dunesObjectName) throws RemoteException, DunesServerException {
        // Null results pass through unchanged; otherwise each element is resolved through the
        // cache.
        Collection<? extends IModelObject> ret = getProxy().findAll(dunesObjectName);
        synchronized (this.proxy_locker)
        {
        	if (ret != null) {
        		ret = ObjectFactoryCacheHelper.getOrRegisterObjects(this, ret);
        	}
        }
		return ret;
	}

	@Override
	public X509Certificate[] getAvailableCertificates() throws DunesServerException, RemoteException{
		return getProxy().getAvailableCertificates();
	}

	@Override
	public boolean importCertificate(X509Certificate cert, boolean overwrite) throws DunesServerException, RemoteException {
		return getProxy().importCertificate(cert, overwrite);
	}

	@Override
	public boolean removeCertificate(X509Certificate cert) throws DunesServerException, RemoteException {
		return getProxy().removeCertificate(cert);
	}

	@Override
	public X509Certificate getSelfCertificate() throws DunesServerException, RemoteException {
	    // Cached for the lifetime of this client, across disconnect and reconnect.
	    if (selfCertificate == null) {
	        selfCertificate = getProxy().getSelfCertificate();
	    }
		return selfCertificate;
	}

	@Override
	public byte[] createSelfCertificateSigningRequest() throws DunesServerException, RemoteException {
		return getProxy().createSelfCertificateSigningRequest();
	}

	@Override
	public ContentSignature insertContentSignature(ContentSignature contentSig) throws RemoteException, DunesServerException {
        // Content signatures are resolved through the cache like other inserted model objects.
        ContentSignature result = getProxy().insertContentSignature(contentSig);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
        }

        return result;
	}

	@Override
	public void updateContentSignature(ContentSignature contentSig) throws RemoteException, DunesServerException {
        getProxy().updateContentSignature(contentSig);
	}

	@Override
	public void deleteContentSignature(ContentSignature contentSig) throws RemoteException, DunesServerException {
        getProxy().deleteContentSignature(contentSig);

        synchronized (this.proxy_locker)
        {
            unregisterObject(contentSig);
        }
	}

	@Override
	public ContentSignature getContentSignature(String dunesObjectId) throws RemoteException, DunesServerException {
        ContentSignature result = getProxy().getContentSignature(dunesObjectId);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
        }

        return result;
	}

	@Override
	public void checkSignature(X509Certificate cert, byte[] signature, byte[] content) throws RemoteException, DunesServerException {
        getProxy().checkSignature(cert, signature, content);
	}

	@Override
	public void changeWorkflowTokenCredential(String wfTokenId, IUserToken user) throws RemoteException, DunesServerException {
		getProxy().changeWorkflowTokenCredential(wfTokenId, user);
	}

	@Override
	public CustomProperty getCustomPropertyForId(String id) throws RemoteException, DunesServerException {
        // Custom properties use the same lookup-then-resolve pattern.
        CustomProperty result = getProxy().getCustomPropertyForId(id);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
        }

        return result;
	}

	@Override
	public CustomProperty insertCustomProperty(CustomProperty cp) throws RemoteException, DunesServerException {
        CustomProperty result = getProxy().insertCustomProperty(cp);

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
        }

        return result;
	}

	@Override
	public void updateCustomProperty(CustomProperty cp) throws RemoteException, DunesServerException {
		getProxy().updateCustomProperty(cp);
	}

	@Override
	public void deleteCustomProperty(CustomProperty cp) throws RemoteException, DunesServerException {
	      getProxy().deleteCustomProperty(cp);

	      synchronized (this.proxy_locker)
	      {
	          unregisterObject(cp);
	      }
	}

	@Override
	public Collection<String> getAllCustomPropertyPossibleKeys() throws RemoteException, DunesServerException {
		return getProxy().getAllCustomPropertyPossibleKeys();
	}

	@Override
	public void deleteCompletedWorkflowTokensForRootWorkflowId(String id) throws RemoteException, DunesServerException {
		// Bulk delete on the server; no cached tokens are unregistered by this call.
		getProxy().deleteCompletedWorkflowTokensForRootWorkflowId(id);
	}
	
	/**
	 * 
	 * @param cat
	 */
	protected void registerScriptModuleCategory(ScriptModuleCategory cat) {
		// Keyed by category name, so a second category with the same name replaces the first. Null
		// is ignored, and nothing is stored while caching is disabled.
		if (!this.cacheEnabled) {
            return;
		}
		synchronized (this.byNameModules) {
			if (cat != null) {
				byNameModules.put(cat.getName(), cat);
			}
		}
	}

	/**
	 * 
	 * @param cat
	 */
	protected void unregisterScriptModuleCategory(ScriptModuleCategory cat) {
        // Removes by the category's name at the time of the call; null is ignored.
        if (!this.cacheEnabled)
        {
            return;
        }
		synchronized (this.byNameModules) {
			if (cat != null) {
				byNameModules.remove(cat.getName());
			}
		}
	}

	/**
	 * 
	 * @param name
	 * @return ScriptModuleCategory
	 */
	protected ScriptModuleCategory getCachedScriptModuleCategory(String name) 
	{
		// Returns null when caching is disabled, which forces a server lookup.
		if (!this.cacheEnabled)
        {
			return null;
        }

		ScriptModuleCategory category = null;
		
		synchronized (byNameModules) {
			category = byNameModules.get(name);
		}
		return category;
	}

	@Override
	public Set<String> getLicensedServerTypes() throws RemoteException, DunesServerException {
		return getProxy().getLicensedServerTypes();
	}

	@Override
	public Workflow revertWorkflowToVersion(Workflow element, String version) throws RemoteException, DunesServerException {
		Workflow result = getProxy().revertWorkflowToVersion(element, version);
        synchronized (this.proxy_locker) {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
        }
		return result;
	}
	
	@Override
	public Workflow restoreWorkflowFromVersionHistory(String dunesId, WorkflowCategory category) throws RemoteException, DunesServerException {
		Workflow result = getProxy().restoreWorkflowFromVersionHistory(dunesId, category);
        synchronized (this.proxy_locker) {
            result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
        }
		return result;
	}

	@Override
	public String getLockDescriptionRemote(String id) throws RemoteException, DunesServerException
	{
		return getProxy().getLockDescriptionRemote(id);
	}
	
	@Override
	public boolean hasLockRemote(String id) throws RemoteException, DunesServerException
	{
		return getProxy().hasLockRemote(id);
	}
	
	@Override
	public LockingInfo tryLockRemote(String id, String owner, String description, String uri) throws RemoteException, DunesServerException
	{
		// Lock bookkeeping lives on the server; the returned LockingInfo is the type unlockRemote
		// takes back.
		return getProxy().tryLockRemote(id, owner, description, uri);
	}
	
	@Override
	public void unlockRemote(LockingInfo lock) throws RemoteException, DunesServerException
	{
		getProxy().unlockRemote(lock);
	}

	@Override
	public LockingInfo[] getAllLockingInfo() throws RemoteException, DunesServerException {
		return getProxy().getAllLockingInfo();
	}

	@Override
	public List<String> getActiveSessions() throws RemoteException, DunesServerException {
		return getProxy().getActiveSessions();
	}
	
	public boolean isNotificationEnabled() {
		return notificationEnabled;
	}
	
	@Override
	public void setNotificationEnabled(boolean notificationEnabled) {
		// Read by the next connect; a client that is already connected keeps its current messaging
		// state.
		this.notificationEnabled = notificationEnabled;
	}

	@Override
	public boolean isWebFactory() throws RemoteException {
		// Always false for this client type.
		return false;
	}

	@Override
	public void purgeWorkflowTokensByDistinctWorkflowId() throws RemoteException, DunesServerException {
		getProxy().purgeWorkflowTokensByDistinctWorkflowId();		
	}

	@Override
	public boolean isObjectUnnotified(Object value) {
		// onMessage consults this for every change notification.
		return unnotifiedManager.isObjectUnnotified(value);
	}

	@Override
	public void addUnnotified(Object value) {
		unnotifiedManager.addUnnotified(value);
	}
	
	@Override
	public void removeUnnotified(Object value) {
		unnotifiedManager.removeUnnotified(value);
	}
	
	@Override
	public void clearUnnotified(Object value) {
		unnotifiedManager.clearUnnotified(value);
	}
	
	@Override
	public void clearAllUnnotified() {
		unnotifiedManager.clearAllUnnotified();
	}

	@Override
	public WorkflowCategory getWorkflowCategoryForId(String categoryId) throws RemoteException, DunesServerException {
		WorkflowCategory result = getProxy().getWorkflowCategoryForId(categoryId);
	    synchronized (this.proxy_locker) {
	        result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
	    }
		return result;
	}
	
	@Override
	public boolean isSameToken(IUserToken token) throws RemoteException, DunesServerException {
		return getProxy().isSameToken(token);
	}

	@Override
	public boolean isValidUser(IUserToken ut) throws RemoteException, DunesServerException {
	   return getProxy().isValidUser(ut);
	}

	@Override
	public boolean hasAccessRights(IAccessRightsOwner owner, VSOUser user, char rights) throws RemoteException {
		return getProxy().hasAccessRights(owner, user, rights);
	}

	@Override
	public ClientObjectAccessRights getAccessRightsOver(IAccessRightsOwner owner, VSOUser user) throws RemoteException {
		return getProxy().getAccessRightsOver(owner, user);
	}

	@Override
	public DunesObject findDunesObjectForId(String type, String id) throws RemoteException, DunesServerException {
		// Builds an equality query on the id field and runs it through findForQuery, so a match is
		// already resolved through the cache. A total count of zero gives null, one gives the
		// first element, and more than one throws; two matches for id abc, for example, end in a
		// DunesServerException naming the type and the id.
		DunesQuery query = new DunesQuery(new QueryExpressionEqual("id", id));
		DunesQueryResult result = findForQuery(type, query);
		
		if (result.getTotalCount() == 0) {
			return null;
		} else if (result.getTotalCount() == 1) {
			return (DunesObject) result.getElements().get(0);
		} else {
			throw new DunesServerException(MessageFormat.format("More than one object of type ''{0}'' was found for given the ID ''{1}''", type, id));
		}
	}

	public String getClientId() {
		return clientId;
	}

	@Override
	public boolean isOwnedByUser(IAccessRightsOwner target, VSOUser user) throws RemoteException {
		return getProxy().isOwnedByUser(target, user);
	}

	@Override
	public void updateWorkflowTokenStackForDisplayOnly(WorkflowToken token) throws RemoteException, DunesServerException {
		getProxy().updateWorkflowTokenStackForDisplayOnly(token);
	}

	@Override
	public boolean updateWorkflowTokenRunningInstanceIdIfNotSet(String tokenId, String runningInstanceId) {
		return getProxy().updateWorkflowTokenRunningInstanceIdIfNotSet(tokenId, runningInstanceId);
	}

	@Override
	public String getCurrentNodeInstanceId() {
		return getProxy().getCurrentNodeInstanceId();
	}

	@Override
	public ServerInfo getServerInfo() {
		return getProxy().getServerInfo();
	}

	@Override
	public boolean adoptWorkflowToken(String tokenId, String newInstnceId, String oldInstanceId) {
		return getProxy().adoptWorkflowToken(tokenId, newInstnceId, oldInstanceId);
	}

	@Override
	public boolean abandonWorkflowTokens(String nodeInstanceId) {
		return getProxy().abandonWorkflowTokens(nodeInstanceId);
	}

	@Override
	public Collection<? extends IModelObject> getPolicyOrphaned() {
        Collection<? extends IModelObject> result = getProxy().getPolicyOrphaned();

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObjects(this, result);
        }

        return result;
	}

	@Override
	public boolean adoptTask(String taskId, String newInstnceId, String oldInstanceId) {
		return getProxy().adoptTask(taskId, newInstnceId, oldInstanceId);
	}

	@Override
	public boolean abandonTasks(String nodeInstanceId) {
		return getProxy().abandonTasks(nodeInstanceId);
	}

	@Override
	public Collection<? extends IModelObject> getTasksOrphaned() throws RemoteException, DunesServerException {
        Collection<? extends IModelObject> result = getProxy().getTasksOrphaned();

        synchronized (this.proxy_locker)
        {
            result = ObjectFactoryCacheHelper.getOrRegisterObjects(this, result);
        }

        return result;
	}

	@Override
	public boolean adoptWorkflowInput(String wfInputId, String nodeInstanceId) {
		return getProxy().adoptWorkflowInput(wfInputId, nodeInstanceId);
	}

	@Override
	public boolean canAnswer(VSOUser vcoUser, WorkflowInput workflowInput) throws RemoteException {
		return getProxy().canAnswer(vcoUser, workflowInput);
	}
	
	
    /* LDAP Access */
    @Override
    public LdapUser getLdapUser(String dn) throws RemoteException, DunesServerException {
        return getProxy().getLdapUser(dn);
    }
    
    @Override
    public List<String> findAllTagsInUse() throws RemoteException, DunesServerException {
    	return getProxy().findAllTagsInUse();
    }
    
    @Override
    public List<Object> queryByTags(TagQuery query) throws RemoteException, DunesServerException {
    	// Builds a new list in server order: model objects are resolved through the cache and
    	// anything else is kept as it is. A null server list gives an empty list, never null.
    	List<Object> ret = new ArrayList<Object>();

        List<Object> objects = getProxy().queryByTags(query);
        synchronized (proxy_locker) {
        	if (objects != null) {
        		for (Object obj : objects) {
        			if (obj instanceof IModelObject) {
        				IModelObject mo = (IModelObject) obj;
        				ret.add(ObjectFactoryCacheHelper.getOrRegisterObject(this, mo));
        			} else {
        				// objects that are not model objects are returned as they are
        				ret.add(obj);
        			}
        		}
        	}
        }
    	return ret;
    }

    @Override
    public TagInstance tag(TagObjectCommand cmd) throws RemoteException, DunesServerException {
    	// Tag operations go straight to the server and return tag data, never cached model
    	// objects.
    	return getProxy().tag(cmd);
    }
    
    @Override
    public void untag(UntagObjectCommand cmd) throws RemoteException, DunesServerException {
    	getProxy().untag(cmd);
    }
    
    @Override
    public List<TagInstance> findTagsForObject(String uri, SearchScope scope) throws RemoteException, DunesServerException {
    	return getProxy().findTagsForObject(uri, scope);
    }
    

    @Override
    public List<String> findTagNamesByOwner(String owner) {
    	return getProxy().findTagNamesByOwner(owner);
    }
    
    @Override
    public List<String> findAllTagOwners() {
    	return getProxy().findAllTagOwners();
    }
    
    @Override
    public List<TagInstance> findTagsByTagNameAndOwner(String tagName, String owner) {
    	return getProxy().findTagsByTagNameAndOwner(tagName, owner);
    }
    
    @Override
    public void removeTagsOwnedBy(String owner) throws DunesServerException {
    	getProxy().removeTagsOwnedBy(owner);
    }
    
    @Override
    public void importTags(ImportTagsCommand cmd) throws DunesServerException {
    	getProxy().importTags(cmd);
    }

	@Override
	public DunesQueryResult find(String type, String query, QuerySpec qs, ConvertorContext context)
			throws SDKNoSuchTypeException, SDKFinderException, RemoteException, DunesServerException {
		// QuerySpec variants of the finder calls; like the plain ones, their results are not
		// cached.
		return getProxy().find(type, query, qs, context);
	}

	@Override
	public Object findForId(String type, String id, QuerySpec qs, ConvertorContext context)
			throws SDKNoSuchTypeException, SDKFinderException, RemoteException, DunesServerException {
		return getProxy().findForId(type, id, qs, context);
	}

	@Override
	public List findRelation(String parentType, String parentId, String relationName, QuerySpec qs,
			ConvertorContext context)
					throws SDKNoSuchTypeException, SDKFinderException, RemoteException, DunesServerException {
		
		return getProxy().findRelation(parentType, parentId, relationName, qs, context);
	}

	@Override
	public int hasChildrenInRelation(String parentType, String parentId, String relation, QuerySpec qs)
			throws SDKNoSuchTypeException, SDKFinderException, RemoteException, DunesServerException {
		return getProxy().hasChildrenInRelation(parentType, parentId, relation, qs);
	}

	@Override
	public boolean hasQuerySupport(String moduleName) throws SDKNoSuchTypeException, SDKFinderException, RemoteException, DunesServerException {
		return getProxy().hasQuerySupport(moduleName);
	}

	@Override
	public LogPageResult<ScriptingExecutionLog, IPagingToken> getLogs(String ownerId, int logLevel,
			ScriptingExecutionLog targetLog, int pageSize, boolean reverseOrder) {
		// Log paging is served by the server alone and bypasses the local execution log cache.
		return getProxy().getLogs(ownerId, logLevel, targetLog, pageSize, reverseOrder);
	}

	@Override
	public LogPageResult<ScriptingExecutionLog, IPagingToken> getPrevLogsPage(String ownerId, int logLevel,
			IPagingToken pagingToken, int pageSize) {
		return getProxy().getPrevLogsPage(ownerId, logLevel, pagingToken, pageSize);
	}

	@Override
	public LogPageResult<ScriptingExecutionLog, IPagingToken> getNextLogsPage(String ownerId, int logLevel,
			IPagingToken pagingToken, int pageSize) {
		return getProxy().getNextLogsPage(ownerId, logLevel, pagingToken, pageSize);
	}
	
	@Override
	public void installPluginDynamically(IVSOFactoryClient factory, File file, String pluginName) throws DunesServerException {
		// Passes the factory argument of this call to the server together with the plug-in file.
		getProxy().installPluginDynamically(factory, file, pluginName);
	}
	
	@Override
	public void updateWorkflowTokenScriptLogInfo(String tokenId, String scriptLogInfo) throws RemoteException, DunesServerException {
		getProxy().updateWorkflowTokenScriptLogInfo(tokenId, scriptLogInfo);
	}

	@Override
	public String getWorkflowTokenScriptLogInfo(String tokenId) throws RemoteException, DunesServerException {
		return getProxy().getWorkflowTokenScriptLogInfo(tokenId);
	}
	
	@Override
	public void updateLogTraceId(String tokenId, String traceId) throws RemoteException, DunesServerException {
		getProxy().updateLogTraceId(tokenId, traceId);
	}

	@Override
	public String getLogTraceId(String tokenId) throws RemoteException, DunesServerException {
		return getProxy().getLogTraceId(tokenId);
	}

	@Override
	public void setSSLTrustStorePath(String keystoreFilePath) {
		throw new RuntimeException("not implemented yet");
	}

	@Override
	public void setSSLTrustStorePassword(String keystorePassword) {
		throw new RuntimeException("not implemented yet");
	}

	@Override
	public List<String> getAvailableDomains() throws RemoteException, DunesServerException {
		return getProxy().getAvailableDomains();
	}

	/* Server */

	@Override
	public StringRepresentation executeServerAction(String moduleName, String method, StringRepresentation[] args, int timeoutInSeconds, boolean limitAccessOfUser) throws DunesServerException, RemoteException {
		// Runs the server action with the given timeout; the result comes back as a string
		// representation and is not cached.
		return getProxy().executeServerAction(moduleName, method, args, timeoutInSeconds, limitAccessOfUser);
	}

	@Override
	public StringRepresentation executeServerActionPriviliged(String methodName, StringRepresentation[] args, int timeoutInSeconds, boolean limitAccessOfUser) throws DunesServerException, RemoteException {
		return getProxy().executeServerActionPriviliged(methodName, args, timeoutInSeconds, limitAccessOfUser);
	}

	@Override
	public boolean isInDebugMode() throws RemoteException, DunesServerException {
		return getProxy().isInDebugMode();
	}

	@Override
	public void setDebugMode(boolean enable) throws RemoteException, DunesServerException {
		getProxy().setDebugMode(enable);
	}

	@Override
	public void checkIfMethodAllowed(String methodId) throws RemoteException, DunesServerException {
		getProxy().checkIfMethodAllowed(methodId);
	}

	@Override
	public void sendAdminMessage(int severity, String message) throws RemoteException, DunesServerException {
		getProxy().sendAdminMessage(severity, message);
	}

	/* Configuration Element Category */

	@Override
	public List<ConfigurationElementCategory> getConfigurationElementCategorys(ConfigurationElementCategory parent) throws RemoteException, DunesServerException {
		// Configuration element categories use the same resolve pattern, with an unchecked cast
		// back to the list type.
		List<ConfigurationElementCategory> result = getProxy().getConfigurationElementCategorys(parent);

		synchronized (this.proxy_locker)
		{
			result = (List<ConfigurationElementCategory>) ObjectFactoryCacheHelper.getOrRegisterObjects(this, result);
		}

		return result;
	}

	@Override
	public List<ConfigurationElementCategory> getRootConfigurationElementCategorys() throws RemoteException, DunesServerException {
		List<ConfigurationElementCategory> result = getProxy().getRootConfigurationElementCategorys();

		synchronized (this.proxy_locker)
		{
			result = (List<ConfigurationElementCategory>) ObjectFactoryCacheHelper.getOrRegisterObjects(this, result);
		}

		return result;
	}

	@Override
	public ConfigurationElementCategory getParentConfigurationElementCategory(ConfigurationElementCategory current) throws RemoteException, DunesServerException {
		ConfigurationElementCategory result = getProxy().getParentConfigurationElementCategory(current);

		synchronized (this.proxy_locker)
		{
			result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
		}

		return result;
	}

	@Override
	public ConfigurationElementCategory getConfigurationElementCategory(ConfigurationElement current) throws RemoteException, DunesServerException {
		ConfigurationElementCategory result = getProxy().getConfigurationElementCategory(current);

		synchronized (this.proxy_locker)
		{
			result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
		}

		return result;
	}

	@Override
	public ConfigurationElementCategory insertConfigurationElementCategory(ConfigurationElementCategory category) throws RemoteException, DunesServerException {
		ConfigurationElementCategory result = getProxy().insertConfigurationElementCategory(category);

		synchronized (this.proxy_locker)
		{
			result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
		}

		return result;
	}

	@Override
	public void updateConfigurationElementCategory(ConfigurationElementCategory category) throws RemoteException, DunesServerException {
		getProxy().updateConfigurationElementCategory(category);
	}

	@Override
	public void deleteConfigurationElementCategory(ConfigurationElementCategory category) throws RemoteException, DunesServerException {
		// Server delete, then unregistration.
		getProxy().deleteConfigurationElementCategory(category);

		synchronized (this.proxy_locker)
		{
			unregisterObject(category);
		}
	}

	@Override
	public long getChildsCountForConfigurationElementCategory(ConfigurationElementCategory current) throws RemoteException, DunesServerException {
		return getProxy().getChildsCountForConfigurationElementCategory(current);
	}

	/* Configuration Element */

	@Override
	public List<ConfigurationElement> getConfigurationElements(ConfigurationElementCategory parent) throws RemoteException, DunesServerException {
		List<ConfigurationElement> result = getProxy().getConfigurationElements(parent);

		synchronized (this.proxy_locker)
		{
			result = (List<ConfigurationElement>) ObjectFactoryCacheHelper.getOrRegisterObjects(this, result);
		}

		return result;
	}

	@Override
	public ConfigurationElement getConfigurationElementForId(String cfgElementId) throws RemoteException, DunesServerException {
		ConfigurationElement result = getProxy().getConfigurationElementForId(cfgElementId);

		synchronized (this.proxy_locker)
		{
			result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
		}

		return result;
	}

	@Override
	public ConfigurationElement insertConfigurationElement(ConfigurationElement item) throws RemoteException, DunesServerException {
		ConfigurationElement result = getProxy().insertConfigurationElement(item);

		synchronized (this.proxy_locker)
		{
			result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
		}

		return result;
	}

	@Override
	public void updateConfigurationElementOnly(ConfigurationElement item) throws RemoteException, DunesServerException {
		getProxy().updateConfigurationElementOnly(item);
	}

	@Override
	public void updateConfigurationElementWithContent(ConfigurationElement item, ConfigurationElementContent cfgEltContent) throws RemoteException, DunesServerException {
		getProxy().updateConfigurationElementWithContent(item, cfgEltContent);
	}

	@Override
	public ConfigurationElementContent getConfigurationElementContent(ConfigurationElement item) throws RemoteException, DunesServerException {
		return getProxy().getConfigurationElementContent(item);
	}

	@Override
	public ConfigurationElement insertNewConfigurationElement(ConfigurationElement configurationElement, ConfigurationElementContent content, VersionHistory versionHistory) throws RemoteException, DunesServerException {
		ConfigurationElement result = getProxy().insertNewConfigurationElement(configurationElement, content, versionHistory);

		synchronized (this.proxy_locker)
		{
			result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
		}

		return result;
	}

	@Override
	public ConfigurationElement importConfigurationElement(ConfigurationElement configurationElement, ConfigurationElementContent content, VersionHistory versionHistory, ContentSignature contentSignature, ConfigurationImportOptions cfgImportOpts) throws RemoteException, DunesServerException {
		// Import forwards the import options together with content, history and signature, then
		// resolves the result through the cache.
		ConfigurationElement result = getProxy().importConfigurationElement(configurationElement, content, versionHistory, contentSignature, cfgImportOpts);

		synchronized (this.proxy_locker)
		{
			result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
		}

		return result;
	}

	@Override
	public void deleteConfigurationElement(ConfigurationElement element) throws RemoteException, DunesServerException {
		getProxy().deleteConfigurationElement(element);

		synchronized (this.proxy_locker)
		{
			unregisterObject(element);
		}
	}

	/* Resource Element */

	@Override
	public ResourceElement getResourceElementForId(String anId) throws RemoteException, DunesServerException {
		// Resource elements are resolved through the cache on lookup and on insert.
		ResourceElement result = getProxy().getResourceElementForId(anId);

		synchronized (this.proxy_locker)
		{
			result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
		}

		return result;
	}

	@Override
	public ResourceElement insertResourceElement(ResourceElement obj) throws RemoteException, DunesServerException {
		ResourceElement result = getProxy().insertResourceElement(obj);

		synchronized (this.proxy_locker)
		{
			result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
		}

		return result;
	}

	@Override
	public void updateResourceElementOnly(ResourceElement obj) throws RemoteException, DunesServerException {
		getProxy().updateResourceElementOnly(obj);
	}

	@Override
	public void deleteResourceElement(ResourceElement obj) throws RemoteException, DunesServerException {
		getProxy().deleteResourceElement(obj);

		synchronized (this.proxy_locker)
		{
			unregisterObject(obj);
		}
	}

	@Override
	public ResourceElement insertNewResourceElement(ResourceElement newElt, ResourceElementContent newEltContent, VersionHistory newEltVH) throws RemoteException, DunesServerException {
		ResourceElement result = getProxy().insertNewResourceElement(newElt, newEltContent, newEltVH);

		synchronized (this.proxy_locker)
		{
			result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
		}

		return result;
	}

	@Override
	public List<ResourceElement> getResourceElements(ResourceElementCategory elt) throws RemoteException, DunesServerException {
		List<ResourceElement> result = getProxy().getResourceElements(elt);

		synchronized (this.proxy_locker)
		{
			result = (List<ResourceElement>) ObjectFactoryCacheHelper.getOrRegisterObjects(this, result);
		}

		return result;
	}

	@Override
	public ResourceElement importResourceElement(ResourceElement newElt, ResourceElementContent newEltContent, VersionHistory newEltVH, ContentSignature newEltContentSignature) throws RemoteException, DunesServerException {
		ResourceElement result = getProxy().importResourceElement(newElt, newEltContent, newEltVH, newEltContentSignature);

		synchronized (this.proxy_locker)
		{
			result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
		}

		return result;
	}

	@Override
	public ResourceElementContent getResourceElementContent(ResourceElement elt) throws RemoteException, DunesServerException {
		return getProxy().getResourceElementContent(elt);
	}

	@Override
	public void updateResourceElementWithContent(ResourceElement obj, ResourceElementContent content) throws RemoteException, DunesServerException {
		getProxy().updateResourceElementWithContent(obj, content);
	}

	@Override
	public ResourceElementContent updateAndGetResourceElementContent(ResourceElement obj, ResourceElementContent content) throws RemoteException, DunesServerException {
		// Returns the content as the server holds it after the update; content objects are not
		// cached.
		return getProxy().updateAndGetResourceElementContent(obj, content);
	}

	/* Resource Element Category */

	@Override
	public ResourceElementCategory insertResourceElementCategory(ResourceElementCategory resourceCategory) throws RemoteException, DunesServerException {
		ResourceElementCategory result = getProxy().insertResourceElementCategory(resourceCategory);

		synchronized (this.proxy_locker)
		{
			result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
		}

		return result;
	}

	@Override
	public void updateResourceElementCategory(ResourceElementCategory resourceCategory) throws RemoteException, DunesServerException {
		getProxy().updateResourceElementCategory(resourceCategory);
	}

	@Override
	public void deleteResourceElementCategory(ResourceElementCategory resourceCategory) throws RemoteException, DunesServerException {
		getProxy().deleteResourceElementCategory(resourceCategory);

		synchronized (this.proxy_locker)
		{
			unregisterObject(resourceCategory);
		}
	}

	@Override
	public List<ResourceElementCategory> getRootResourceElementCategorys() throws RemoteException, DunesServerException {
		List<ResourceElementCategory> result = getProxy().getRootResourceElementCategorys();

		synchronized (this.proxy_locker)
		{
			result = (List<ResourceElementCategory>) ObjectFactoryCacheHelper.getOrRegisterObjects(this, result);
		}

		return result;
	}

	@Override
	public ResourceElementCategory getResourceElementCategory(ResourceElement elt) throws RemoteException, DunesServerException {
		ResourceElementCategory result = getProxy().getResourceElementCategory(elt);

		synchronized (this.proxy_locker)
		{
			result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
		}

		return result;
	}

	@Override
	public ResourceElementCategory getParentResourceElementCategory(ResourceElementCategory elt) throws RemoteException, DunesServerException {
		ResourceElementCategory result = getProxy().getParentResourceElementCategory(elt);

		synchronized (this.proxy_locker)
		{
			result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
		}

		return result;
	}

	@Override
	public List<ResourceElementCategory> getResourceElementCategorys(ResourceElementCategory elt) throws RemoteException, DunesServerException {
		List<ResourceElementCategory> result = getProxy().getResourceElementCategorys(elt);

		synchronized (this.proxy_locker)
		{
			result = (List<ResourceElementCategory>) ObjectFactoryCacheHelper.getOrRegisterObjects(this, result);
		}

		return result;
	}

	@Override
	public long getChildsCountForResourceElementCategory(ResourceElementCategory parent) throws RemoteException, DunesServerException {
		return getProxy().getChildsCountForResourceElementCategory(parent);
	}

	/* Authorization Element */

	@Override
	public AuthorizationElement getAuthorizationElementForId(String id) throws RemoteException, DunesServerException {
		AuthorizationElement result = getProxy().getAuthorizationElementForId(id);

		synchronized (this.proxy_locker)
		{
			result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
		}

		return result;
	}

	@Override
	public AuthorizationElement insertAuthorizationElement(AuthorizationElement element) throws RemoteException, DunesServerException {
		AuthorizationElement result = getProxy().insertAuthorizationElement(element);

		synchronized (this.proxy_locker)
		{
			result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
		}

		return result;
	}

	@Override
	public void updateAuthorizationElement(AuthorizationElement element) throws RemoteException, DunesServerException {
		getProxy().updateAuthorizationElement(element);
	}

	@Override
	public void deleteAuthorizationElement(AuthorizationElement element) throws RemoteException, DunesServerException {
		getProxy().deleteAuthorizationElement(element);

		synchronized (this.proxy_locker)
		{
			unregisterObject(element);
		}
	}

	@Override
	public AuthorizationElement getAuthorizationElement(AuthorizationReference reference) throws RemoteException, DunesServerException {
		AuthorizationElement result = getProxy().getAuthorizationElement(reference);

		synchronized (this.proxy_locker)
		{
			result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
		}

		return result;
	}

	/* Authorization Reference */

	@Override
	public AuthorizationReference getAuthorizationReferenceForId(String id) throws RemoteException, DunesServerException {
		AuthorizationReference result = getProxy().getAuthorizationReferenceForId(id);

		synchronized (this.proxy_locker)
		{
			result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
		}

		return result;
	}

	@Override
	public AuthorizationReference insertAuthorizationReference(AuthorizationReference reference) throws RemoteException, DunesServerException {
		AuthorizationReference result = getProxy().insertAuthorizationReference(reference);

		synchronized (this.proxy_locker)
		{
			result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
		}

		return result;
	}

	@Override
	public void updateAuthorizationReference(AuthorizationReference reference) throws RemoteException, DunesServerException {
		getProxy().updateAuthorizationReference(reference);
	}

	@Override
	public void deleteAuthorizationReference(AuthorizationReference reference) throws RemoteException, DunesServerException {
		getProxy().deleteAuthorizationReference(reference);

		synchronized (this.proxy_locker)
		{
			unregisterObject(reference);
		}
	}

	@Override
	public List<AuthorizationReference> getAuthorizationReferences(AuthorizationElement element) throws RemoteException, DunesServerException {
		List<AuthorizationReference> result = getProxy().getAuthorizationReferences(element);

		synchronized (this.proxy_locker)
		{
			result = (List<AuthorizationReference>) ObjectFactoryCacheHelper.getOrRegisterObjects(this, result);
		}

		return result;
	}

	@Override
	public List<AuthorizationReference> getAuthorizationReferencesForReturnType(String returnType) throws RemoteException, DunesServerException {
		List<AuthorizationReference> result = getProxy().getAuthorizationReferencesForReturnType(returnType);

		synchronized (this.proxy_locker)
		{
			result = (List<AuthorizationReference>) ObjectFactoryCacheHelper.getOrRegisterObjects(this, result);
		}

		return result;
	}

	/* Debugger */

	@Override
	public Breakpoint addBreakpoint(String workflowId, String elementName, int lineNumber) throws RemoteException, DunesServerException {
		// Breakpoints are resolved through the cache. The remove, enable and disable calls below
		// act on the server by id and do not touch cached instances.
		Breakpoint result = getProxy().addBreakpoint(workflowId, elementName, lineNumber);

		synchronized (this.proxy_locker)
		{
			result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
		}

		return result;
	}

	@Override
	public Breakpoint getBreakpoint(String breakpointId) throws RemoteException, DunesServerException {
		Breakpoint result = getProxy().getBreakpoint(breakpointId);

		synchronized (this.proxy_locker)
		{
			result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
		}

		return result;
	}

	@Override
	public List<Breakpoint> getAllBreakpoints() throws RemoteException, DunesServerException {
		List<Breakpoint> result = getProxy().getAllBreakpoints();

		synchronized (this.proxy_locker)
		{
			result = (List<Breakpoint>) ObjectFactoryCacheHelper.getOrRegisterObjects(this, result);
		}

		return result;
	}

	@Override
	public List<Breakpoint> getBreakpointsForWorkflow(String workflowId) throws RemoteException, DunesServerException {
		List<Breakpoint> result = getProxy().getBreakpointsForWorkflow(workflowId);

		synchronized (this.proxy_locker)
		{
			result = (List<Breakpoint>) ObjectFactoryCacheHelper.getOrRegisterObjects(this, result);
		}

		return result;
	}

	@Override
	public void removeBreakpoint(String breakpointId) throws RemoteException, DunesServerException {
		getProxy().removeBreakpoint(breakpointId);
	}

	@Override
	public void removeAllBreakpoints() throws RemoteException, DunesServerException {
		getProxy().removeAllBreakpoints();
	}

	@Override
	public void enableBreakpoint(String breakpointId) throws RemoteException, DunesServerException {
		getProxy().enableBreakpoint(breakpointId);
	}

	@Override
	public void disableBreakpoint(String breakpointId) throws RemoteException, DunesServerException {
		getProxy().disableBreakpoint(breakpointId);
	}

	@Override
	public List<DebugLocation> getAllDebugLocations() throws RemoteException, DunesServerException {
		// Debug locations are resolved through the cache, with an unchecked cast back to the list
		// type.
		List<DebugLocation> result = getProxy().getAllDebugLocations();

		synchronized (this.proxy_locker)
		{
			result = (List<DebugLocation>) ObjectFactoryCacheHelper.getOrRegisterObjects(this, result);
		}

		return result;
	}

	@Override
	public DebugLocation getDebugLocation(String debugLocationId) throws RemoteException, DunesServerException {
		DebugLocation result = getProxy().getDebugLocation(debugLocationId);

		synchronized (this.proxy_locker)
		{
			result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
		}

		return result;
	}

	/**
	 * Slot entries are returned as they come: their ids are variable paths, the same in every
	 * debugged token, so they are not cached.
	 */
	@Override
	public List<ScriptSlotEntry> getScriptSlotEntries(String workflowTokenId, String elementName) throws RemoteException, DunesServerException {
		return getProxy().getScriptSlotEntries(workflowTokenId, elementName);
	}

	@Override
	public WorkflowToken debugWorkflow(Workflow workflow, Collection inputAttrs, IUserToken userToken, DebugOptions debugOptions) throws RemoteException, DunesServerException {
		// Starts a debug run and resolves the returned token through the cache, as executeWorkflow
		// does.
		WorkflowToken result = getProxy().debugWorkflow(workflow, inputAttrs, userToken, debugOptions);

		synchronized (this.proxy_locker)
		{
			result = ObjectFactoryCacheHelper.getOrRegisterObject(this, result);
		}

		return result;
	}

	@Override
	public void resume(String workflowTokenId) throws RemoteException, DunesServerException {
		// Stepping controls act on the server by token id, return nothing and do not touch the
		// cache.
		getProxy().resume(workflowTokenId);
	}

	@Override
	public void suspend(String workflowTokenId) throws RemoteException, DunesServerException {
		getProxy().suspend(workflowTokenId);
	}

	@Override
	public void stepInto(String workflowTokenId) throws RemoteException, DunesServerException {
		getProxy().stepInto(workflowTokenId);
	}

	@Override
	public void stepOver(String workflowTokenId) throws RemoteException, DunesServerException {
		getProxy().stepOver(workflowTokenId);
	}

	@Override
	public void stepReturn(String workflowTokenId) throws RemoteException, DunesServerException {
		getProxy().stepReturn(workflowTokenId);
	}

	@Override
	public String evalScript(String workflowTokenId, String code) throws RemoteException, DunesServerException {
		// Evaluates the code on the server for the given token and returns the server's string
		// result unchanged.
		return getProxy().evalScript(workflowTokenId, code);
	}

	@Override
	public void applyAttributes(String workflowTokenId, Collection<WorkflowTokenAttribute> attributes) throws RemoteException, DunesServerException {
		getProxy().applyAttributes(workflowTokenId, attributes);
	}

}
