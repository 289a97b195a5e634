package ch.dunes.model.webcontrol;

import ch.dunes.util.DunesServerException;
import ch.dunes.util.UserToken;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Properties;

import javax.ejb.CreateException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.apache.log4j.Logger;

/**
 * Client to a remote VSOWebControlFactory AKA a proxy class
 * to invoke the methods of the remote class as it would have been an ordinary
 * client program running at the same machine as this client.
 */
public class VSOWebControlFactoryClient implements IVSOWebControlFactory {

    /**
     * The home interface is resolved by name at run time, so this class needs no compile-time
     * reference to the EJB client classes; if the class is absent, connectRemoteProxy reports a
     * CreateException.
     */
    private String VSO_WEB_CONTROL_FACTORY_HOME_CLASS_NAME = "ch.dunes.model.ejb.client.sessions.VSOWebControlFactoryHome";
    /**
     * JNDI name looked up in connectRemoteProxy to find the home object.
     */
    private String VSO_WEB_CONTROL_FACTORY_HOME_JNDI_NAME = "vso/VSOWebControlFactory";

    protected Logger log = Logger.getLogger(this.getClass());

    /**
     * Assigned only in connectRemoteProxy, so it is null before the first successful connect and
     * is replaced by each later one.
     */
    private IVSOWebControlFactory _proxy;

    /**
     * Held while _proxy is replaced and around every forwarded call, so calls on this client are
     * serialized and never overlap a reconnect.
     */
    private Object proxy_locker = new Object();

    /**
     * Creates a InitialContext
     * 
     * @return JNDI InitialContext
     */

    protected InitialContext getServerJndiContext(String serverURI) throws NamingException {
        Properties props = new Properties();
        // A system property, when set, wins over the built-in default; the URL package prefixes
        // below follow the same rule.
        String initial = System.getProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
        props.setProperty(Context.INITIAL_CONTEXT_FACTORY, initial);
        String pkgs = System.getProperty(Context.URL_PKG_PREFIXES, "org.jboss.naming:org.jnp.interfaces");
        props.setProperty(Context.URL_PKG_PREFIXES, pkgs);
        // With a null URI no provider URL is set, and InitialContext falls back to whatever the
        // JVM environment supplies.
        if (serverURI != null) {
        	props.setProperty(Context.PROVIDER_URL, serverURI);
        }
        return new InitialContext(props);
    }

    /**
     * Locate the remote VSOWebControlFactory and getProxy an Instance or the Local
     * Interface to it
     * 
     * @return the remote proxy
     * @throws NamingException
     * @throws CreateException
     * @throws RemoteException
     */

    public IVSOWebControlFactory connectRemoteProxy(String serverURI) throws NamingException, CreateException, RemoteException, DunesServerException {
        // Laden des Context
        InitialContext jndiContext = getServerJndiContext(serverURI);
        
        // Prints null when no provider URL was given.
        log.debug("JNDI Connect to : " + jndiContext.getEnvironment().get(Context.PROVIDER_URL));

        // The lookup happens before taking the lock, so a slow naming server does not stall calls
        // already running on the current proxy.
        Object ref = jndiContext.lookup(VSO_WEB_CONTROL_FACTORY_HOME_JNDI_NAME);

        log.debug("Create Session");
        synchronized (proxy_locker) {
            try {
                // narrow checks that the looked-up reference can serve as the home type; create is
                // then found and called as a public method with no arguments.
                Object home = PortableRemoteObject.narrow(ref, Class.forName(VSO_WEB_CONTROL_FACTORY_HOME_CLASS_NAME));
                Method met = home.getClass().getMethod("create");
                _proxy = (IVSOWebControlFactory) met.invoke(home);
            } catch (ClassCastException e) {
                // Cast, reflection and class-loading failures are all wrapped in CreateException
                // with the original as cause, so callers only see the declared exceptions.
                throw (CreateException) new CreateException(e.toString()).initCause(e);
            } catch (SecurityException e) {
                throw (CreateException) new CreateException(e.toString()).initCause(e);
            } catch (IllegalArgumentException e) {
                throw (CreateException) new CreateException(e.toString()).initCause(e);
            } catch (ClassNotFoundException e) {
                throw (CreateException) new CreateException(e.toString()).initCause(e);
            } catch (NoSuchMethodException e) {
                throw (CreateException) new CreateException(e.toString()).initCause(e);
            } catch (IllegalAccessException e) {
                throw (CreateException) new CreateException(e.toString()).initCause(e);
            } catch (InvocationTargetException e) {
                // DunesServerException, RemoteException and CreateException thrown by create are
                // passed on; any other failure is wrapped in a CreateException.
                if(e.getTargetException() instanceof DunesServerException)
                {
                    throw (DunesServerException) e.getTargetException();
                }
                if(e.getTargetException() instanceof RemoteException)
                {
                    throw (RemoteException) e.getTargetException();
                }
                if(e.getTargetException() instanceof CreateException)
                {
                    throw (CreateException) e.getTargetException();
                }
                // Any other failure from create, for example a RuntimeException, becomes the cause
                // of a new CreateException.
                throw (CreateException) new CreateException(e.getTargetException().toString()).initCause(e.getTargetException());
            }
            log.debug("Session created");
        }

        // The same proxy is also kept for the forwarding methods of this class.
        return _proxy;
    }

    /**
     * Takes no lock.
     */
    public IVSOWebControlFactory getProxy() {
        return _proxy;
    }

    @Override
    public void cancelWorkflow(String serverUri, UserToken input, String id) throws DunesServerException, RemoteException {
        synchronized (proxy_locker) {
            // Remote exceptions pass through unchanged; the lock is released as the call returns
            // or throws.
            getProxy().cancelWorkflow(serverUri, input, id);
        }
    }

    @Override
    public String echo(String serverUri, String message) throws DunesServerException, RemoteException {
        // The result is captured inside the lock and returned after it is released; the other
        // value-returning methods follow the same pattern.
        String result = null;
        synchronized (proxy_locker) {
            result = getProxy().echo(serverUri, message);
        }
        return result;
    }

    @Override
    public WorkflowData echoWorkflow(String serverUri, WorkflowData data) throws DunesServerException, RemoteException {
        WorkflowData result = null;
        synchronized (proxy_locker) {
            // The workflow data is sent and returned as is; no copy is made on this side.
            result = getProxy().echoWorkflow(serverUri, data);
        }
        return result;
    }

    @Override
    public WorkflowTokenData executeWorkflow(String serverUri, UserToken input, String workflowId, WorkflowTokenAttributeData[] parameters) throws DunesServerException, RemoteException {
        WorkflowTokenData result = null;
        synchronized (proxy_locker) {
            // The parameter array is handed over as given, including null or empty arrays.
            result = getProxy().executeWorkflow(serverUri, input, workflowId, parameters);
        }
        return result;
    }

    @Override
    public WorkflowData[] getAllWorkflows(String serverUri, UserToken input) throws DunesServerException, RemoteException {
        WorkflowData[] result = null;
        synchronized (proxy_locker) {
            result = getProxy().getAllWorkflows(serverUri, input);
        }
        return result;
    }

    @Override
    public WorkflowData getWorkflowForId(String serverUri, UserToken input, String id) throws DunesServerException, RemoteException {
        WorkflowData result = null;
        synchronized (proxy_locker) {
            result = getProxy().getWorkflowForId(serverUri, input, id);
        }
        return result;
    }

    @Override
    public WorkflowData[] getWorkflowsWithName(String serverUri, UserToken input, String name) throws DunesServerException, RemoteException {
        WorkflowData[] result = null;
        synchronized (proxy_locker) {
            result = getProxy().getWorkflowsWithName(serverUri, input, name);
        }
        return result;
    }

    @Override
    public WorkflowTokenData getWorkflowTokenForId(String serverUri, UserToken input, String id) throws DunesServerException, RemoteException {
        WorkflowTokenData result = null;
        synchronized (proxy_locker) {
            result = getProxy().getWorkflowTokenForId(serverUri, input, id);
        }
        return result;
    }

    @Override
    public String[] getWorkflowTokenStatus(String serverUri, UserToken input, String[] id) throws DunesServerException, RemoteException {
        String[] result = null;
        synchronized (proxy_locker) {
            // The ids array is forwarded as a whole in a single remote call rather than one call
            // per id.
            result = getProxy().getWorkflowTokenStatus(serverUri, input, id);
        }
        return result;
    }

	@Override
	public void sendCustomEvent(String serverUri, String customType, String customContent) throws DunesServerException, RemoteException {
		synchronized (proxy_locker) {
			// Nothing is returned, so success shows only by the absence of an exception.
			getProxy().sendCustomEvent(serverUri, customType, customContent);
		}
	}

    /**
     * Unlike executeWorkflow, the parameters travel as one string, passed through unparsed.
     */
    @Override public WorkflowTokenData simpleExecuteWorkflow(String serverUri, UserToken input,
                                                             String workflowId, String parameters) throws DunesServerException, RemoteException
    {
        WorkflowTokenData result = null;
        synchronized (proxy_locker) {
            result = getProxy().simpleExecuteWorkflow(serverUri, input, workflowId, parameters);
        }
        return result;
    }

	@Override
	public boolean hasRights(String serverUri, String user, UserToken input, int rights)
			throws DunesServerException, RemoteException {
        // The false default is never returned on its own: the call either assigns a result or
        // throws. The rights value is forwarded unchanged.
        boolean result = false;
        synchronized (proxy_locker) {
            result = getProxy().hasRights(serverUri, user, input, rights);
        }
        return result;
	}


}
