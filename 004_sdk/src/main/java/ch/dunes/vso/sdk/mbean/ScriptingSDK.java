/*
 * Exposes the plug-in scripting SDK (type lookup, finders, relations, sessions, watchers and
 * plug-in installation) by forwarding each call to one ModulesFactory. afterPropertiesSet builds
 * that factory: it first connects a JMS publisher on the SDK notification topic, then passes that
 * publisher, a policy event publisher, the root path and the security service to the constructor,
 * sets further services and loads the modules. destroy unloads the factory and disconnects the
 * publisher. Every delegating method therefore needs afterPropertiesSet to have run and destroy
 * not to have run yet.
 */
package ch.dunes.vso.sdk.mbean;

import ch.dunes.jms.LocalPublisher;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.sdk.FinderAttribute;
import ch.dunes.model.sdk.FinderEvent;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.model.sdk.SDKModuleExecuteCommandException;
import ch.dunes.model.sdk.SDKModuleLicenseException;
import ch.dunes.model.sdk.SDKNoSuchTypeException;
import ch.dunes.model.sdk.SDKTypeRelation;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.scripting.jsmodel.Definitions;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.URI;
import ch.dunes.vso.sdk.ModulesFactory;
import ch.dunes.vso.sdk.api.HasChildrenResult;
import ch.dunes.vso.sdk.api.IUserToken;
import ch.dunes.vso.sdk.api.PluginLicense;
import ch.dunes.vso.sdk.api.PluginWatcher;
import ch.dunes.vso.sdk.api.query.QuerySpec;
import ch.dunes.vso.sdk.cafe.CafeGateway;
import ch.dunes.vso.sdk.cafe.SolutionAuthenticationService;
import ch.dunes.vso.sdk.cafe.SsoRestClientFactory;

import com.vmware.o11n.messaging.policy.IPolicyNotificationCenter;
import com.vmware.o11n.security.VcoSecurityService;
import com.vmware.o11n.service.metrics.MetricAccess;
import com.vmware.o11n.service.sdk.IScriptingSDK;

import java.io.File;
import java.util.List;

import javax.jms.ConnectionFactory;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;

import org.hornetq.spi.core.naming.BindingRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/** This class provides methods to access the available system types and their attributes. */
public class ScriptingSDK implements IScriptingSDK, InitializingBean, DisposableBean {

	private static final Logger log = LoggerFactory.getLogger(ScriptingSDK.class);

	/**
	 * Has to be set before afterPropertiesSet, because it goes straight into the ModulesFactory
	 * constructor.
	 */
	private String m_rootPath;
	/**
	 * Created in afterPropertiesSet and set back to null in destroy; the transient fields are
	 * skipped by Java serialization.
	 */
	private transient ModulesFactory modulFactory;
	private transient ScriptingSDKEventPublisher eventPublisher;
	/**
	 * Kept as a field so destroy can disconnect the same publisher that the factory was built
	 * with.
	 */
	private transient LocalPublisher sdkNotificationPublisher;

	@Autowired
	private VcoSecurityService securityService;
	@Autowired
	private IPolicyNotificationCenter notificationCenter;
	@Autowired
	private BindingRegistry bindingRegistry;
	@Autowired
	private MetricAccess metricAccess;
	@Autowired
	private CafeGateway cafeGateway;
	@Autowired
	private SsoRestClientFactory ssoRestClientFactory;
	@Autowired
	private SolutionAuthenticationService solutionAuthenticationService;
	/**
	 * Cast to TopicConnectionFactory when connecting, so the bean behind this qualifier must
	 * implement that interface or startup fails with a ClassCastException.
	 */
	@Autowired
	@Qualifier("localConnectionFactory")
	private ConnectionFactory connectionFactory;

	/**
	 * Resolves the topic by name in the HornetQ binding registry and connects the publisher before
	 * ModulesFactory is built, because the factory receives this publisher in its constructor.
	 */
	protected void connectSDKNotificationSender() {
		Topic topic = (Topic) bindingRegistry.lookup("/topic/SDKNotificationTopic");
		sdkNotificationPublisher = new LocalPublisher(topic, false);
		sdkNotificationPublisher.setTopicConnectionFactory((TopicConnectionFactory) connectionFactory);
		sdkNotificationPublisher.connect();
	}

	/**
	 * Assumes connectSDKNotificationSender has already run; called a second time, it would
	 * dereference the null this method leaves behind.
	 */
	protected void disconnectSDKNotificationSender() {
		sdkNotificationPublisher.disconnect();
		sdkNotificationPublisher = null;
	}

	// //////////////////	Services ///////////////////////

	public String getRootPath() {
		return m_rootPath;
	}

	public void setRootPath(String value) {
		m_rootPath = value;
	}

	/**
	 * Like most of the methods below, this forwards to the factory unchanged, so its exceptions
	 * and results are the factory's own.
	 */
	public DunesQueryResult find(String sessionID, String type, String query, ConvertorContext context) throws SDKNoSuchTypeException, SDKFinderException {
		return modulFactory.find(sessionID, type, query, context);
	}

	public Object findForId(String sessionID, String type, String id, ConvertorContext context) throws SDKNoSuchTypeException, SDKFinderException {
		return modulFactory.findForId(sessionID, type, id, context);
	}

	public List findRelation(String sessionID, String parentType, String parentId, String relation, ConvertorContext context) throws SDKNoSuchTypeException, SDKFinderException {
		return modulFactory.findRelation(sessionID, parentType, parentId, relation, context);
	}

	/**
	 * Returns HasChildrenResult's int code instead of the enum; a null answer from the factory
	 * becomes Unknown's code.
	 */
	public int hasChildrenInRelation(String sessionID, String parentType, String parentId, String relation) throws SDKNoSuchTypeException, SDKFinderException {
		HasChildrenResult ret = modulFactory.hasChildrenInRelation(sessionID, parentType, parentId, relation);
		if (ret != null) {
			return ret.getValue();
		}
		// For example, a plug-in finder that cannot tell whether children exist can answer null
		// and still give callers a defined value.
		return HasChildrenResult.Unknown.getValue();
	}

	public String[] getAvailableTypes() {
		return modulFactory.getAvailableTypes();
	}

	public String[] getAvailableTypes(boolean showHiddenTypes) {
		return modulFactory.getAvailableTypes(showHiddenTypes);
	}

	public FinderAttribute[] getAttributesForType(String type) throws SDKNoSuchTypeException {
		return modulFactory.getAttributesForType(type);
	}

	public SDKTypeRelation[] getRelationsForType(String type) throws SDKNoSuchTypeException {
		return modulFactory.getRelationsForType(type);
	}

	public FinderEvent[] getEventsForType(String type) throws SDKNoSuchTypeException {
		return modulFactory.getEventsForType(type);
	}

	public byte[] getImageDataForType(String type) throws SDKNoSuchTypeException {
		return modulFactory.getImageDataForType(type);
	}

	public ModuleInfo[] getAllModuleInfo() {
		return modulFactory.getAllModuleInfo();
	}

	public boolean hasActiveSession(String sessionId) {
		return modulFactory.hasActiveSession(sessionId);
	}

	public void createSDKSession(String sessionID, IUserToken user) throws DunesServerException {
		modulFactory.createSDKSession(sessionID, user);
	}

	public void destroySDKSession(String sessionID) throws DunesServerException {
		modulFactory.destroySDKSession(sessionID);
	}

	public void addWatchedUri(URI uri) throws DunesServerException {
		modulFactory.addWatchedUri(uri);
	}

	public void removeWatchedUri(URI uri) throws DunesServerException {
		modulFactory.removeWatchedUri(uri);
	}

	public void executePluginCommand(String sessionID, String moduleName, String cmd) throws SDKModuleExecuteCommandException {
		modulFactory.executePluginCommand(sessionID, moduleName, cmd);
	}

	@Deprecated
	public void registerPluginLicenses(String moduleName, PluginLicense[] licenses) throws SDKModuleLicenseException {
		modulFactory.registerPluginLicenses(moduleName, licenses);
	}

	public void invalidateSDKObject(String sessionID, String type, String id) throws SDKNoSuchTypeException, SDKFinderException {
		modulFactory.invalidateSDKObject(sessionID, type, id);
	}

	public void invalidateSDKPlugin(String sessionID, String plugin) throws SDKNoSuchTypeException, SDKFinderException {
		modulFactory.invalidateSDKPlugin(sessionID, plugin);
	}

	@Override
	public void performPluginServerInstallation(IVSOFactoryClient factory) throws DunesServerException {
		try {
			modulFactory.performPluginServerInstallation(factory);
		} catch (Exception ex) {
			// Any exception is flattened into one DunesServerException that carries only the
			// message text, so the original stack trace is not attached as a cause.
			throw new DunesServerException("Unable to perform plug-in installation, reason : " + ex.getMessage());
		} finally {
			// Being in finally, this log line is written whether or not the installation
			// succeeded.
			log.info("Sending started event, after all plug-ins are installed");
		}
	}

	/**
	 * Failures are wrapped the same way as in performPluginServerInstallation, keeping the message
	 * and dropping the cause.
	 */
	public void installPluginDynamically(IVSOFactoryClient factory, File file, String pluginName) throws DunesServerException {
		try {
			modulFactory.installPluginDynamically(factory, file, pluginName);
		} catch (Exception ex) {
			throw new DunesServerException("Unable to perform dynamic plug-in installation, reason : " + ex.getMessage());
		}
	}

	public List<FinderResult> convertToFinderResults(List source) throws SDKFinderException {
		return modulFactory.convertToFinderResults(source);
	}

	public FinderResult convertToFinderResult(Object any) throws SDKFinderException {
		return modulFactory.convertToFinderResult(any);
	}

	public void addWatcher(PluginWatcher watcher) {
		modulFactory.addWatcher(watcher);
	}

	public void removeWatcher(PluginWatcher watcher) {
		modulFactory.removeWatcher(watcher);
	}

	/**
	 * The order mirrors startup in reverse: modules are unloaded first, while the notification
	 * publisher they were given is still connected, and only then is the publisher disconnected.
	 */
	public void destroy() throws Exception {
		modulFactory.unload();
		modulFactory = null;
		disconnectSDKNotificationSender();
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Must come before the factory is built, since the constructor takes
		// sdkNotificationPublisher.
		connectSDKNotificationSender();
		eventPublisher = new ScriptingSDKEventPublisher(notificationCenter);
		// Built fresh on every call, with the current m_rootPath, so the root path has to be
		// injected before Spring invokes this method.
		modulFactory = new ModulesFactory(m_rootPath, sdkNotificationPublisher, eventPublisher, securityService, notificationCenter);
		// The four services are set on the factory before load, so they are already there when the
		// modules are loaded.
		modulFactory.setMetricAccess(metricAccess);
		modulFactory.setCafeGateway(cafeGateway);
		modulFactory.setSsoRestClientFactory(ssoRestClientFactory);
		modulFactory.setSolutionAuthenticationService(solutionAuthenticationService);
		modulFactory.load();

		// The shared scripting definitions load their mappers only after all modules are loaded,
		// and SDK type descriptions are registered last.
		Definitions.getSharedDefinition().loadMappers();
		modulFactory.registerSDKTypeDescription();
	}

	/**
	 * Overloads that take a QuerySpec are forwarded to the factory's matching overloads, with the
	 * same rules as the forms without one.
	 */
	public DunesQueryResult find(String sessionID, String type, String query, QuerySpec qs, ConvertorContext context) throws SDKNoSuchTypeException, SDKFinderException {
		return modulFactory.find(sessionID, type, query, qs, context);
	}

	public Object findForId(String sessionID, String type, String id, QuerySpec qs, ConvertorContext context) throws SDKNoSuchTypeException, SDKFinderException {
		return modulFactory.findForId(sessionID, type, id, qs, context);
	}

	public List findRelation(String sessionID, String parentType, String parentId, String relation, QuerySpec qs, ConvertorContext context) throws SDKNoSuchTypeException, SDKFinderException {
		return modulFactory.findRelation(sessionID, parentType, parentId, relation, qs, context);
	}

	/**
	 * Maps a null result to Unknown's code, just like the overload without a QuerySpec.
	 */
	public int hasChildrenInRelation(String sessionID, String parentType, String parentId, String relation, QuerySpec qs) throws SDKNoSuchTypeException, SDKFinderException {
		HasChildrenResult ret = modulFactory.hasChildrenInRelation(sessionID, parentType, parentId, relation, qs);
		if (ret != null) {
			return ret.getValue();
		}
		return HasChildrenResult.Unknown.getValue();
	}

	public boolean hasQuerySupport(String sessionID, String moduleName) {
		return modulFactory.hasQuerySupport(sessionID, moduleName);
	}

}
