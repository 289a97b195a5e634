package ch.dunes.vso.sdk;

import ch.dunes.util.EncryptHelper;
import ch.dunes.util.InternalUserToken;
import ch.dunes.vso.sdk.api.IAuthenticationService;
import ch.dunes.vso.sdk.api.IPluginAdaptor;
import ch.dunes.vso.sdk.api.IPluginFactory;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;
import ch.dunes.vso.sdk.api.IPluginPublisher;
import ch.dunes.vso.sdk.api.IRuntimeFinderContributor;
import ch.dunes.vso.sdk.api.IRuntimeFinders;
import ch.dunes.vso.sdk.api.ITokenPluginAdaptor;
import ch.dunes.vso.sdk.api.IUserToken;
import ch.dunes.vso.sdk.api.IUsernamePasswordToken;
import ch.dunes.vso.sdk.api.PluginLicense;
import ch.dunes.vso.sdk.api.PluginLicenseException;
import ch.dunes.vso.sdk.api.PluginWatcher;
import ch.dunes.vso.sdk.api.internal.IPluginLoaderListener;
import ch.dunes.vso.sdk.api.internal.PluginLoaderEvent;
import ch.dunes.vso.sdk.api.scripting.ScriptingObjectsContributor;
import ch.dunes.vso.sdk.cafe.CafeGateway;
import ch.dunes.vso.sdk.cafe.SolutionAuthenticationService;
import ch.dunes.vso.sdk.cafe.SsoRestClientFactory;
import ch.dunes.vso.sdk.cipher.ICipher;
import ch.dunes.vso.sdk.endpoints.IEndpointConfigurationService;
import ch.dunes.vso.sdk.impl.EndpointConfigurationService;
import ch.dunes.vso.sdk.impl.ServiceRegistryImpl;
import ch.dunes.vso.sdk.impl.SslServiceImpl;
import ch.dunes.vso.sdk.mbean.ScriptingSDKPluginPublisher;
import ch.dunes.vso.sdk.xml.AlreadyExistsException;

import com.vmware.o11n.messaging.policy.IPolicyNotificationCenter;
import com.vmware.o11n.security.JSSECACertsCache;
import com.vmware.o11n.security.VcoSecurityService;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.Map;

import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a SDK datasource that can be used by the workflow engine.
 *
 */
public class SDKDatasource {

	protected static final Logger log = LoggerFactory.getLogger(SDKDatasource.class);

	/**
	 * Name of the datasource
	 */
	private String name;

	/**
	 * Full qualified name of the plug-in adaptor
	 */
	private String adaptorClassName;

	/**
	 * Module the datasource depends on
	 */
	private SDKModuleDescription m_module;

	/**
	 * Instance of the SDK plug-in adaptor
	 */
	private IPluginAdaptor adaptor;

	/**
	 * Invoker for the current SDK module
	 */
	private SDKInvoker sdkInvoker = null;

	/**
	 * Map of plugin-sessions
	 */
	private Map<String, SDKPluginFactoryInvoker> sessions = new Hashtable<String, SDKPluginFactoryInvoker>();

	private boolean allowsConcurrentCall = true;

	public static enum InvokerMode {
		DIRECT("direct"), TIMEOUT("timeout");

		private String value;

		private InvokerMode(String mode) {
			value = mode;
		}

		public String getValue() {
			return value;
		}

		@Override
		public String toString() {
			return getValue();
		}

		public boolean isDirectInvoker() {
			return this == DIRECT;
		}
	}

	private InvokerMode invokerMode = InvokerMode.DIRECT;

	// Anonymous login mode, one of the ANONYMOUS_MODE_* constants
	private int anonymousLoginMode = 0;

	// Timeout values for SDK invocations
	private long fetchRelationTimeout = 30000;
	private long findAllTimeout = 60000;
	private long findTimeout = 60000;
	private long hasChildrenInRelationTimeout = 2000;
	private long executePluginCommandTimeout = 30000;

	// these members is the inversion of control container divorced from
	// services
	private final IRuntimeFinderContributor finderContributor;

	private final ScriptingObjectsContributor scriptingObjectsContributor;

	private VcoSecurityService securityService;

	private ServiceRegistryImpl registry;

	private CafeGateway cafeGateway;

    private SsoRestClientFactory ssoRestClientFactory;
    private SolutionAuthenticationService solutionAuthenticationService;


	private PluginEndpointConfigurationRepository endpointConfigRepository;

	public static final int ANONYMOUS_MODE_NEVER = 0;

	public static final int ANONYMOUS_MODE_INTERNAL = 1;

	public static final int ANONYMOUS_MODE_ALWAYS = 2;

	/**
	 * Creates a datasource for a set of SDK-plug-ins contained in the same module
	 *
	 * @param module module in which the resource should be
	 * @param name name of the datasource
	 */
	public SDKDatasource(SDKModuleDescription module, String name) {
		m_module = module;
		this.name = name;
		finderContributor = new RuntimeFinderContributorInternal(module, name);
		scriptingObjectsContributor = new ScriptingObjectsContributorInternal(module, name);
		registry = new ServiceRegistryImpl();
	}

	/**
	 * Creates a datasource wrapping an already instantiated plug-in adaptor.
	 * <p>
	 * No module, contributors or service registry are set up.
	 * </p>
	 *
	 * @param adaptor
	 *            plug-in adaptor to call
	 */
	public SDKDatasource(IPluginAdaptor adaptor) {
		this.adaptor = adaptor;
		this.finderContributor = null;
		this.scriptingObjectsContributor = null;
	}

	/**
	 * Returns the name of the datasource.
	 *
	 * @return name of the datasource
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the plug-in adaptor associated to this datasource
	 *
	 * @return the plug-in adaptor
	 */
	public IPluginAdaptor getPluginAdaptor() {
		return adaptor;
	}

	/**
	 * Uses IPlugin interface to install licenses
	 *
	 * @param licenses licenses to use for the module
	 * @throws PluginLicenseException thrown if installing invalid licenses is attempted
	 */
	public void installLicenses(PluginLicense[] licenses) throws PluginLicenseException {
		// Licenses go through the shared invoker, so they follow the configured direct or timeout
		// mode.
		SDKInvoker invoker = getSDKInvoker(this, getInvokerMode().isDirectInvoker(), m_module.getClassLoader());
		try {
			invoker.getInvoker().invoke(adaptor, "installLicenses", new Object[] { licenses }, 0);
		} catch (InvocationTargetException e) {
			// A PluginLicenseException raised inside the adaptor is unwrapped and rethrown as
			// itself. Every other failure is wrapped in a RuntimeException.
			if (e.getCause() instanceof PluginLicenseException) {
				throw (PluginLicenseException) e.getCause();
			}
			throw new RuntimeException(e);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Unregisters an event publisher.
	 *
	 * @param type
	 *            type of event
	 * @param id
	 *            class name
	 * @param pluginEventPublisher
	 *            event publisher to unregister
	 */
	public void unregisterEventPublisher(String type, String id, SDKModuleEventPublisher pluginEventPublisher) {
		adaptor.unregisterEventPublisher(type, id, pluginEventPublisher);
	}

	/**
	 * Registers the given event publisher.
	 *
	 * @param type
	 *            type of event
	 * @param id
	 *            class name
	 * @param pluginEventPublisher
	 *            event publisher to register
	 */
	public void registerEventPublisher(String type, String id, SDKModuleEventPublisher pluginEventPublisher) {
		adaptor.registerEventPublisher(type, id, pluginEventPublisher);
	}

	/**
	 * Sets the adaptor full qualified name (must implement {@link ch.dunes.vso.sdk.api.IPluginAdaptor})
	 *
	 * @param name name to set
	 */
	public void setAdaptorClassName(String name) {
		this.adaptorClassName = name;
	}

	public void setCafeGateway(CafeGateway cafeGateway) {
		this.cafeGateway = cafeGateway;
	}

	/**
	 * Initializes datasource by instantiating the adaptor and giving it access to the plug-in publisher if needed.
	 *
	 * @param authenticationService
	 *            a user-identity management entity
	 * @param securityService
	 * 		the security services used with the connection
	 * @param notificationCenter
	 * 		the notification center
	 * @param cafeGateway
	 *            Entry point for Cafe services
	 * @param ssoRestClientFactory
	 *            Abstract factory that delivers clients for SSO rest services
	 * @param solutionAuthenticationService
	 *            solution authentication service to register
	 * @param pluginConfigurationRepo
	 *            Repository to get below stored config data from: {@code PluginEndpointConfigurations,PluginEndpointConfiguration,PluginEndpointConfigurationAttribute}
	 * @throws ClassNotFoundException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 */
	public void initializeDatasource(
			IAuthenticationService authenticationService,
			VcoSecurityService securityService,
			IPolicyNotificationCenter notificationCenter,
			CafeGateway cafeGateway,
            SsoRestClientFactory ssoRestClientFactory,
            SolutionAuthenticationService solutionAuthenticationService,
			PluginEndpointConfigurationRepository pluginConfigurationRepo)
					throws ClassNotFoundException, InstantiationException, IllegalAccessException,
					IllegalArgumentException, InvocationTargetException {
		this.securityService = securityService;
		this.cafeGateway = cafeGateway;
        this.ssoRestClientFactory = ssoRestClientFactory;
        this.solutionAuthenticationService = solutionAuthenticationService;

		this.endpointConfigRepository = pluginConfigurationRepo;

		// Services are registered before the adaptor is created because the registry is injected
		// into the adaptor below. The services registered here are the ones just assigned from the
		// parameters.
		registerServices(authenticationService);

		// The adaptor is built only once; later calls still replace the stored services and
		// re-register them in the registry, but they never re-inject anything into the existing
		// adaptor.
		if (adaptor == null) {
			ClassLoader pluginClassLoader = m_module.getClassLoader();
			ClassLoader callerClassLoader = Thread.currentThread().getContextClassLoader();
			try {
				// The plug-in's class loader is set as the context loader while the adaptor is
				// built and wired, because plug-in code may resolve classes through the context
				// loader. The caller's loader is put back in the finally block, even when
				// construction throws.
				Thread.currentThread().setContextClassLoader(pluginClassLoader);
				Class clazz = Class.forName(adaptorClassName, true, pluginClassLoader);

				Constructor constructor;
				// A public constructor taking a ClassLoader is preferred. Any failure to find it
				// falls back to the public no-arg constructor.
				try {
					constructor = clazz.getConstructor(ClassLoader.class);
				} catch (Exception e) {
					constructor = null;
				}

				if (constructor != null) {
					adaptor = (IPluginAdaptor) constructor.newInstance(pluginClassLoader);
				} else {
					adaptor = (IPluginAdaptor) clazz.newInstance();
				}
				String moduleName = m_module.getModuleName();
				// A LinkageError here means the adaptor was compiled against an incompatible API.
				// It is logged and swallowed, so the adaptor stays assigned but may be only partly
				// wired (no publisher, for example).
				try {
					adaptor.setPluginName(moduleName);
					injectSecurityServiceInAdaptorIfNeeded(authenticationService);
					if (adaptor instanceof IRuntimeFinders) {
						((IRuntimeFinders) adaptor).setRuntimeFinderContributer(finderContributor);
					}

					// The registry is injected only after registerServices has filled it, so the
					// adaptor sees every service at once.
					injectServiceRegistry();
					// drill the publisher down to the adaptor
					IPluginPublisher pluginPublisher = new ScriptingSDKPluginPublisher(moduleName, notificationCenter);
					adaptor.setPluginPublisher(pluginPublisher);
				} catch (LinkageError e) {
					log.error("Invalid IPluginAdaptor version for plug-in '" + moduleName + "'", e);
				}

			} finally {
				Thread.currentThread().setContextClassLoader(callerClassLoader);
			}
		}
	}

	private void injectServiceRegistry() {
		if (adaptor instanceof IServiceRegistryAdaptor) {
			((IServiceRegistryAdaptor) adaptor).setServiceRegistry(registry);
		}
	}

	private void injectSecurityServiceInAdaptorIfNeeded(IAuthenticationService authenticationService) {
		if (adaptor instanceof ITokenPluginAdaptor) {
			((ITokenPluginAdaptor) adaptor).setAuthenticationService(authenticationService);
		}
	}

	/**
	 * Checks if a session already exists for the given session.
	 *
	 * @param session
	 *            plug-in session
	 * @return <code>true</code> if the session exists else <code>false</code>
	 */
	public boolean hasActiveSession(SDKSession session) {
		synchronized (sessions) {
			return sessions.containsKey(session.getId());
		}
	}

	/**
	 * Creates a session.
	 *
	 * @param session plug-in session
	 * @param token authentication token
	 * @param handler plug-in notification handler
	 * @throws AlreadyExistsException if the session already exists
	 */
	public void createSDKSession(final SDKSession session,
			final IUserToken token,
			final IPluginNotificationHandler handler) throws AlreadyExistsException {
		// The whole check-then-put runs under the sessions lock. Without it, two concurrent calls
		// with the same id could both create an invoker.
		synchronized (sessions) {
			// A duplicate id is logged and ignored rather than thrown, so the declared
			// AlreadyExistsException is never raised here.
			if (sessions.get(session.getId()) != null) {
				log.info("Session with id:[" + session.getId() + "],already exists for user:[" + token.getPrincipal() + "]");
				return;
			}
			// The factory is not created here. The creator runs later through
			// SDKPluginFactoryInvoker, and it reads anonymousLoginMode and the delegate token at
			// that time, not at session creation.
			PluginFactoryCreator deferred = new PluginFactoryCreator(
					m_module.getClassLoader()) {
				@Override
				public IPluginFactory create() {
					IPluginFactory factory;
					try {
						if (adaptor instanceof ITokenPluginAdaptor) {
							// ALWAYS mode passes a null token, so the plug-in sees an anonymous
							// login. In every other mode a running token registered for this
							// session takes precedence over the caller's token.
							if (anonymousLoginMode == ANONYMOUS_MODE_ALWAYS) {
								factory = ((ITokenPluginAdaptor) adaptor).createPluginFactory(session.getId(), null, handler);
							} else {
								factory = ((ITokenPluginAdaptor) adaptor).createPluginFactory(session.getId(), getDelegateToken(
										session.getId(), token), handler);
							}
						} else {
							String uname = null;
							String password = null;

							IUserToken ut = token;

							// The username/password path has three cases. ALWAYS passes null
							// credentials. A username/password token passes its own credentials.
							// Any other token is replaced by an InternalUserToken's credentials.
							if (anonymousLoginMode == ANONYMOUS_MODE_ALWAYS) {
								uname = null;
								password = null;
							} else if (token instanceof IUsernamePasswordToken) {
								IUsernamePasswordToken upt = (IUsernamePasswordToken) ut;
								uname = upt.getUserName();
								password = new String(upt.getPassword());
							} else {
								ut = new InternalUserToken();
								uname = (String) ut.getPrincipal();
								password = String.valueOf(((InternalUserToken) ut).getPassword());
								log.warn("Plug-in :[" + m_module.getModuleName() +
										"] is not implementing " + ITokenPluginAdaptor.class
										+ " interface, and the system is configured to use Authentication with Tokens. An internal user will be used to create plug-in factory!!!");
							}

							// Only a debug message is logged here. The factory is still created
							// with the internal credentials on the next line.
							if (ut instanceof InternalUserToken) {
								log.debug("Internal session not allowed for plug-in '"
										+ m_module.getModuleName() + "', "
										+ "anonymous-login-mode is set to '"
										+ "never' [[NO SESSION CREATED]]");
							}
							factory = adaptor.createPluginFactory(session.getId(), uname, password, handler);
						}
						return factory;
					} catch (SecurityException e) {
						return markAsError(e, "Security Exception");
					} catch (LoginException e) {
						return markAsError(e, "Unable to login : " + token);
					} catch (PluginLicenseException e) {
						return markAsError(e, "Bad or missing module license !");
					} catch (Exception e) {
						return markAsError(e, e.getMessage());
					}
				}
			};

			// Every session shares the single SDKInvoker cached on this datasource. The invoker
			// mode and the concurrency flag take effect only when that invoker is first created.
			SDKInvoker sdkInvoker = getSDKInvoker(this,
					invokerMode.isDirectInvoker(),
					m_module.getClassLoader());
			SDKPluginFactoryInvoker invoker = new SDKPluginFactoryInvoker(deferred, sdkInvoker);
			sessions.put(session.getId(), invoker);
		}
	}

	/**
	 * Creates TimeoutedInvoker or DirectInvoker based on invokerModeProperty.
	 *
	 * @param datasource
	 * @param directInvoker
	 * @param moduleClassloader
	 *
	 * @return SDKInvoker instance.
	 */
	public synchronized SDKInvoker getSDKInvoker(SDKDatasource datasource,
			boolean directInvoker, ClassLoader moduleClassloader) {
		// The invoker is created lazily and only once. The arguments of later calls, including a
		// different datasource, loader or mode, are ignored once it exists.
		if (sdkInvoker == null) {
			IInvoker invoker = createInvoker(moduleClassloader, directInvoker,
					datasource.isAllowsConcurrentCall());
			sdkInvoker = new SDKInvoker(datasource, invoker);
		}
		return sdkInvoker;
	}

	private IInvoker createInvoker(ClassLoader classLoader, boolean isDirect,
			boolean allowsConcurrentCall) {
		IInvoker invoker = null;
		// The system property com.vmware.vmo.plugin-invoker-direct set to true forces a
		// DirectInvoker even when the timeout mode is configured.
		if (isDirect
				|| Boolean.getBoolean("com.vmware.vmo.plugin-invoker-direct"))
			invoker = new DirectInvoker(classLoader);
		else
			invoker = new TimeoutedInvoker();
		return invoker;
	}

	private IUserToken getDelegateToken(String sessionId, IUserToken token) {
		// The security service's running token for the session takes precedence; the passed token
		// is used only when none exists. This needs initializeDatasource to have set
		// securityService first.
		IUserToken delegateToken = securityService.runningTokenFor(sessionId);
		if (null != delegateToken) {
			return delegateToken;
		}
		return token;
	}

	/**
	 * Destroys the session for this SDK.
	 *
	 * @param session session to removes
	 */
	public void destroySDKSession(SDKSession session) {
		synchronized (sessions) {
			SDKPluginFactoryInvoker invoker = sessions.get(session.getId());
			if (invoker != null) {
				// The plug-in factory is uninstalled only if one was actually created. A failure
				// there is rethrown unchecked, and in that case the session entry is left in the
				// map.
				if (invoker.getCurrentPluginFactory() != null) {
					try {
						invoker.getInvoker().invoke(
								adaptor,
								"uninstallPluginFactory",
								new Class[] { IPluginFactory.class },
								new Object[] { invoker.getCurrentPluginFactory() },
								0);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
				sessions.remove(session.getId());
			} else {
				log.debug("Trying to remove an SDK session that does not exist");
			}
		}
	}

	/**
	 * Gets the plug-in factory associated to the current session
	 *
	 * @param session plug-in session to use
	 * @return plug-in factory associated to the session
	 */
	public SDKPluginFactoryInvoker getPluginFactoryInvoker(SDKSession session) {
		// This read is done without the sessions lock. It relies on Hashtable's own per-call
		// synchronization.
		return sessions.get(session.getId());
	}

	public boolean isAllowsConcurrentCall() {
		return allowsConcurrentCall;
	}

	public void setAllowsConcurrentCall(boolean allowsConcurrentCall) {
		this.allowsConcurrentCall = allowsConcurrentCall;
	}

	public long getFetchRelationTimeout() {
		return fetchRelationTimeout;
	}

	public void setFetchRelationTimeout(long fetchRelationTimeout) {
		this.fetchRelationTimeout = fetchRelationTimeout;
	}

	public long getFindAllTimeout() {
		return findAllTimeout;
	}

	public void setFindAllTimeout(long findAllTimeout) {
		this.findAllTimeout = findAllTimeout;
	}

	public long getFindTimeout() {
		return findTimeout;
	}

	public void setFindTimeout(long findTimeout) {
		this.findTimeout = findTimeout;
	}

	public long getHasChildrenInRelationTimeout() {
		return hasChildrenInRelationTimeout;
	}

	public void setHasChildrenInRelationTimeout(
			long hasChildrenInRelationTimeout) {
		this.hasChildrenInRelationTimeout = hasChildrenInRelationTimeout;
	}

	public long getExecutePluginCommandTimeout() {
		return executePluginCommandTimeout;
	}

	public void setExecutePluginCommandTimeout(long executePluginCommandTimeout) {
		this.executePluginCommandTimeout = executePluginCommandTimeout;
	}

	public InvokerMode getInvokerMode() {
		return invokerMode;
	}

	public void setInvokerMode(InvokerMode invokerMode) {
		this.invokerMode = invokerMode;
		// The log line dereferences m_module, so calling this setter on an adaptor-only instance
		// fails.
		log.info("setInvokerMode() -> Datasource '" + name + "' in module '"
				+ m_module.getModuleName() + "' set to '" + invokerMode + "'");
	}

	/**
	 * Sets whether anonymous that will be used ... NEVER, ALWAYS, or only INTERNAL Default is "anonymous-login-mode" NEVER
	 *
	 * @param anonymousLogin
	 */
	public void setAnonymousLoginMode(String anonymousLogin) {
		// Matching is case-insensitive. Null or any value other than "always" or "internal"
		// selects NEVER.
		if ("always".equalsIgnoreCase(anonymousLogin)) {
			anonymousLoginMode = ANONYMOUS_MODE_ALWAYS;
			log.debug("Plugin datasource '" + name + "' in module '" +
					m_module.getModuleName() + "' ALWAYS use anonymous login");
		} else if ("internal".equalsIgnoreCase(anonymousLogin)) {
			log.debug("Plugin datasource '" + name + "' in module '" +
					m_module.getModuleName() + "' use anonymous login for internal use");
			anonymousLoginMode = ANONYMOUS_MODE_INTERNAL;
		} else {
			anonymousLoginMode = ANONYMOUS_MODE_NEVER;
		}
	}

	public void addWatcher(PluginWatcher watcher) {
		getSDKInvoker(this, invokerMode.isDirectInvoker(), m_module.getClassLoader()).addWatcher(watcher);
	}

	public void removeWatcher(String watcherId) {
		getSDKInvoker(this, invokerMode.isDirectInvoker(), m_module.getClassLoader()).removeWatcher(watcherId);
	}

	/**
	 * Dispatches the event to the adaptor if relevant
	 *
	 * @param event loader event to dispatch
	 */
	public void dispatchPluginLoaderEvent(PluginLoaderEvent event) {
		if (adaptor instanceof IPluginLoaderListener) {
			((IPluginLoaderListener) adaptor).handleEvent(event);
		}
	}

	/**
	 * Each service is registered under the fully qualified name of its interface as a string,
	 * which is the key the adaptor looks it up by. The endpoint service is created here, so it
	 * uses the repository assigned just before this call.
	 */
	private void registerServices(IAuthenticationService authService) {
		registry.registerService(
				"ch.dunes.vso.sdk.api.IRuntimeFinderContributor",
				finderContributor);

		registry.registerService("ch.dunes.vso.sdk.ssl.ISslService",
				new SslServiceImpl());

		// Endpoint configuration service that provides connection data to configure plugins connections with external systems
		registry.registerService("ch.dunes.vso.sdk.endpoints.IEndpointConfigurationService",
				createEndpointService());

		registry.registerService("ch.dunes.vso.sdk.cafe.CafeGateway",
				cafeGateway );
		registry.registerService("ch.dunes.vso.sdk.cafe.SsoRestClientFactory",
                ssoRestClientFactory );
		registry.registerService("ch.dunes.vso.sdk.cafe.SolutionAuthenticationService",
                solutionAuthenticationService );

		registry.registerService(
				"ch.dunes.vso.sdk.api.scripting.ScriptingObjectsContributor",
				scriptingObjectsContributor);

		registry.registerService(
				"ch.dunes.vso.sdk.api.IAuthenticationService", authService);

		registry.registerService("ch.dunes.vso.sdk.keystore.IKeystoreCache",
				JSSECACertsCache.getInstance());

		// The cipher delegates to EncryptHelper, so plug-ins encrypt and decrypt with the same
		// scheme as the server.
		registry.registerService("ch.dunes.vso.sdk.cipher.ICipher",
				new ICipher() {

					@Override
					public String encrypt(String plainText) {
						return EncryptHelper.encrypt(plainText);
					}

					@Override
					public String decrypt(String encText) {
						return EncryptHelper.decrypt(encText);
					}
				});

	}

	private IEndpointConfigurationService createEndpointService() {
		// The false argument is passed through as is to EndpointConfigurationService.
		return new EndpointConfigurationService(m_module, false, endpointConfigRepository);
	}
}
