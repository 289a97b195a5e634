package ch.dunes.scripting.handler.mbean;

import ch.dunes.ejb.client.VSOServerFactoryClient;
import ch.dunes.model.connection.ISharedFactoryCenter;
import ch.dunes.model.dunes.Policy;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.URI;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.service.logging.ILoggingService;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.TopicConnectionFactory;

import org.hornetq.spi.core.naming.BindingRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the started policies of this server, one {@link PolicyHandler} each, and the item handlers
 * that deliver the events of the objects the policies watch, shared by the policies that watch the
 * same object. The state of each policy is kept in the repository.
 */
public class PolicyCenter implements IPolicyCenter {

	private static final Logger log = LoggerFactory.getLogger(PolicyCenter.class);

	private final ISharedFactoryCenter m_factoryCenter;
	private final ILoggingService m_loggingService;
	private final VSOServerFactoryClient m_factory;
	private final TopicConnectionFactory m_connectionFactory;
	private final BindingRegistry m_registry;

	private final Map<String, PolicyHandler> m_handlers = new ConcurrentHashMap<String, PolicyHandler>();
	private final Map<URI, PolicyItemHandler> m_items = new HashMap<URI, PolicyItemHandler>();

	/**
	 * @param factory
	 *            the server's client, through which the states of the policies are stored
	 */
	public PolicyCenter(ISharedFactoryCenter factoryCenter, ILoggingService loggingService,
			VSOServerFactoryClient factory, TopicConnectionFactory connectionFactory, BindingRegistry registry) {
		m_factoryCenter = factoryCenter;
		m_loggingService = loggingService;
		m_factory = factory;
		m_connectionFactory = connectionFactory;
		m_registry = registry;
	}

	/**
	 * Does nothing but return the policy when it runs already. The handler is known while it starts,
	 * so that the OnInit script reaches its attributes.
	 */
	@Override
	public synchronized Policy startPolicy(String policyId, IUserToken user) throws DunesServerException {
		if (!m_handlers.containsKey(policyId)) {
			try {
				PolicyHandler handler = new PolicyHandler(m_factoryCenter, policyId, user, "Policy:" + policyId, this,
						m_loggingService);
				m_handlers.put(policyId, handler);
				handler.start();
			} catch (Exception e) {
				m_handlers.remove(policyId);
				throw new DunesServerException("Unable to start policy '" + policyId + "' : " + e.getMessage(), e);
			}
		}
		return updateState(policyId, Policy.STATE_STARTED);
	}

	@Override
	public Policy stopPolicy(String policyId, IUserToken user) throws DunesServerException {
		return stopPolicy(policyId, String.valueOf(user.getPrincipal()), user);
	}

	@Override
	public synchronized Policy stopPolicy(String policyId, String user, IUserToken adminUser)
			throws DunesServerException {
		PolicyHandler handler = m_handlers.get(policyId);
		if (handler != null) {
			log.info("Policy '" + policyId + "' stopped by '" + user + "'");
			handler.stop();
			m_handlers.remove(policyId);
		}
		return updateState(policyId, Policy.STATE_STOPPED);
	}

	/**
	 * A running policy starts again from its stored state; one that does not run is marked stopped,
	 * whatever state it was left in.
	 */
	@Override
	public synchronized void resetPolicy(String policyId, IUserToken user) throws DunesServerException {
		boolean running = m_handlers.containsKey(policyId);
		stopPolicy(policyId, user);
		if (running) {
			startPolicy(policyId, user);
		}
	}

	@Override
	public synchronized PolicyItemHandler retainOrCreatePolicyItem(URI uri) {
		PolicyItemHandler item = m_items.get(uri);
		if (item == null) {
			item = new PolicyItemHandler(uri, m_connectionFactory, m_registry);
			try {
				item.start();
			} catch (Exception e) {
				log.error("Unable to start the event handler of '" + uri + "'", e);
			}
			m_items.put(uri, item);
		}
		item.retain();
		return item;
	}

	@Override
	public synchronized PolicyItemHandler findPolicyItem(URI uri) {
		return m_items.get(uri);
	}

	@Override
	public synchronized void releaseOrDestroyPolicyItem(URI uri) {
		PolicyItemHandler item = m_items.get(uri);
		if (item != null && item.release()) {
			m_items.remove(uri);
			item.stop();
		}
	}

	/**
	 * Does nothing when the policy does not run. Not synchronized: the scripts of a policy call it
	 * while the policy starts or stops.
	 */
	@Override
	public void setAttribute(Policy policy, String attName, Object value) {
		PolicyHandler handler = m_handlers.get(policy.getId());
		if (handler != null) {
			handler.setAttribute(attName, value);
		}
	}

	/**
	 * @return null when the policy does not run
	 */
	@Override
	public Object getAttribute(Policy policy, String attName) {
		PolicyHandler handler = m_handlers.get(policy.getId());
		return handler == null ? null : handler.getAttribute(attName);
	}

	private Policy updateState(String policyId, String state) throws DunesServerException {
		try {
			Policy policy = m_factory.getPolicyForId(policyId);
			if (policy == null) {
				throw new DunesServerException("Unable to find policy with ID : " + policyId);
			}
			return m_factory.updatePolicyState(policy, state);
		} catch (RemoteException e) {
			throw new DunesServerException(e);
		}
	}
}
