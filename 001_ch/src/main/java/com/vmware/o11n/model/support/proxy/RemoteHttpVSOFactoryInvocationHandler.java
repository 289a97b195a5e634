/*
 * Connects to a remote server over HTTPS and hands out dynamic proxies whose calls are forwarded
 * there. init builds a Spring HTTP invoker stub for IVcoDelegatingFacade on a pooled Apache HTTP
 * client, and it must run before any connect, because the connect methods use the stub it stores.
 * Each connect authenticates, keeps the returned Authentication and creates a proxy backed by this
 * handler. invoke answers user, session and Object methods locally and sends all other calls with
 * the session and client id through the stub, retrying once on connect failures. All proxies from
 * one handler share whichever authentication the latest connect stored.
 */
package com.vmware.o11n.model.support.proxy;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.ILogFactory;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.client.VcoEndpointLocator;
import ch.dunes.net.NetworkPort;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.network.IPHelper;
import ch.dunes.util.security.AccessPointType;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.model.support.Authentication;
import com.vmware.o11n.model.support.IVcoDelegatingFacade;
import com.vmware.o11n.model.support.MethodInvocationData;
import com.vmware.o11n.model.support.SecurityContext;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.SocketException;
import java.rmi.ConnectException;
import java.rmi.ConnectIOException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.StubNotFoundException;
import java.rmi.UnknownHostException;
import java.security.KeyStore;
import java.util.UUID;

import javax.security.auth.login.LoginException;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.remoting.httpinvoker.HttpComponentsHttpInvokerRequestExecutor;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;

public class RemoteHttpVSOFactoryInvocationHandler implements InvocationHandler, VSOFactoryInvocationHandler {

  // Guards creation of the remote facade.
  private final Object beanInstanceMonitor = new Object();

  private final Logger log = LoggerFactory.getLogger(getClass());

  /**
   * Set only by init; until then it is null and every connect or forwarded call fails.
   */
  private IVcoDelegatingFacade facade;

  private Authentication authentication;

  /**
   * A random UUID fixed at construction, sent with every authenticate call and invocation, and the
   * sole basis of equals and hashCode.
   */
  private String clientId;

  /**
   * The defaults for port and host remain in place when the constructor cannot parse the URL.
   */
  private int port = 8281;

  private String host = "localhost";

  private ClassLoader classLoader;

  private String sslTrustStorePath;

  private String sslTrustStorePassword;

  private static final int MAX_CONNECTIONS = 150;



  public RemoteHttpVSOFactoryInvocationHandler(String url, String sslTrustStorePath, String sslTrustStorePassword) {
    try {
      String[] hostAndPort = IPHelper.parseHostAndPort(url);
      host = hostAndPort[0];
      // A URL without a port part gets the server HTTPS port from NetworkPort. Any parse failure
      // is ignored and leaves the defaults for the fields not yet set.
      port = hostAndPort[1] != null ? Integer.valueOf(hostAndPort[1]) : NetworkPort.getServerHttpsPort();
    } catch (Exception e) {
      IgnoredException.ignore(e);
    }

    clientId = UUID.randomUUID().toString();
    this.sslTrustStorePath = sslTrustStorePath;
    this.sslTrustStorePassword = sslTrustStorePassword;
  }

  /**
   * The isInternal argument is not passed on; authentication is always requested as not internal,
   * which matches the marking that invoke applies.
   */
  @Override
  public IVSOFactory connect(String sessionId, AccessPointType accessPointType, boolean isInternal) throws LoginException, RemoteException, DunesServerException {
    authentication = getSessionBeanInstance().authenticate(sessionId, accessPointType, clientId, false);
    return createProxy();
  }


  @Override
  public IVSOFactory connect(IUserToken user, boolean isInternal) throws RemoteException, LoginException, DunesServerException {
    authentication = getSessionBeanInstance().authenticate(user, clientId, false);
    return createProxy();
  }

  @Override
  public IVSOFactory connect(IUserToken user, AccessPointType accessPointType, boolean isInternal)
      throws RemoteException, LoginException, DunesServerException {
    authentication = getSessionBeanInstance().authenticate(user, accessPointType, clientId, false);
    return createProxy();
  }


  /**
   * Each proxy exposes both IVSOFactory and ILogFactory and routes every call, including Object
   * methods, to invoke on this handler.
   */
  private IVSOFactory createProxy() {
    return (IVSOFactory) Proxy.newProxyInstance(getClassLoader(),
        new Class[] { IVSOFactory.class, ILogFactory.class }, this);
  }

  @Override
  public Object invoke(Object proxy, Method method, Object args[]) throws Throwable {
    // This is reached only when a connect stored a null authentication result.
    if (null == authentication) {
      throw new LoginException("Not authenticated");
    }

    Object result = handleLocal(method, args);
    if (null != result) {
      return result;
    }

    // Each forwarded call carries this handler's client id and the stored session id, not the user
    // token.
    SecurityContext securityConext = new SecurityContext();
    securityConext.setClientId(clientId);
    securityConext.setSessionId(authentication.getSessionId());

    // calls through this handler are always marked as not internal
    securityConext.setInternal(false);

    MethodInvocationData methodInvocationData = new MethodInvocationData();
    methodInvocationData.setMethodName(method.getName());
    methodInvocationData.setMethodParams(args);
    methodInvocationData.setParameterTypes(method.getParameterTypes());

    try {
      return doInvoke(securityConext, methodInvocationData);
    } catch (RemoteException e) {
      // Only connect-level failures get the single retry; any other RemoteException, or a failure
      // of the retry itself, goes to the caller.
      if (isConnectFailure(e)) {
        IgnoredException.ignore(e);
        return handleRemoteConnectFailure(methodInvocationData, securityConext, e);
      }

      throw e;
    }

  }

  /**
   * Answers the methods that need no remote call, including
   * {@link #hashCode()}, {@link #equals(Object)} and toString.
   *
   * @return the local result, or {@code null} if the method must be invoked remotely
   */
  private Object handleLocal(Method method, Object args[]) {
    // Methods are matched by name alone, so any interface method named like these, whatever its
    // parameters, is answered here. equals and hashCode use this handler's own methods.
    String name = method.getName();

    if (name.equals("getVSOUser"))
      return authentication.getVsoUser();
    if (name.equals("getSessionID"))
      return authentication.getSessionId();

    if (name.equals("equals"))
      return equals(args[0]);
    if (name.equals("hashCode"))
      return hashCode();
    if (name.equals("toString"))
      return "ProxyFactory:[clientId=" + clientId + "]";

    return null;
  }

  /**
   * The retry resends the identical invocation through the same stub, so it helps only when the
   * failure was transient.
   */
  private Object handleRemoteConnectFailure(MethodInvocationData methodInvocationData, SecurityContext securityConext,
      RemoteException e) throws RemoteException, DunesServerException, LoginException {
    // retry the invocation once
    return doInvoke(securityConext, methodInvocationData);
  }

  /**
   * Returns the stub that init stored and never creates one.
   */
  private IVcoDelegatingFacade getSessionBeanInstance() throws RemoteException, DunesServerException, LoginException {
    return facade;
  }

  /**
   * @return the configured ClassLoader, or the context ClassLoader of the current thread
   */
  private ClassLoader getClassLoader() {
    if (classLoader != null) {
      return classLoader;
    }
    return Thread.currentThread().getContextClassLoader();
  }

  private Object doInvoke(SecurityContext securityConext, MethodInvocationData methodInvocationData)
      throws RemoteException, DunesServerException, LoginException {
    return getSessionBeanInstance().invokeOperation(methodInvocationData, securityConext);
  }

  /**
   * Is the given exception thrown by a remote invocation the result of a connect failure?
   *
   * @param ex
   *          the RemoteException to check
   * @return whether this RemoteException indicates a connect failure
   */
  private boolean isConnectFailure(RemoteException ex) {
    // Besides the RMI connect-type exceptions, this counts any RemoteException whose direct cause
    // is a SocketException.
    return (ex instanceof ConnectException || ex instanceof ConnectIOException
        || ex instanceof UnknownHostException || ex instanceof NoSuchObjectException
        || ex instanceof StubNotFoundException || ex.getCause() instanceof SocketException);
  }

  @Override
  public int hashCode() {
    // Example: with client id c, the result is 31 + c.hashCode(); a null id gives 31.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((clientId == null) ? 0 : clientId.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    RemoteHttpVSOFactoryInvocationHandler other = (RemoteHttpVSOFactoryInvocationHandler) obj;
    // Two handlers are equal only when their client ids match, so two handlers for the same server
    // and user still differ.
    if (clientId == null) {
      if (other.clientId != null)
        return false;
    } else if (!clientId.equals(other.clientId))
      return false;
    return true;
  }

  @Override
  public String getClientId() {
    return clientId;
  }

  /**
   * Order matters: all setters run before afterPropertiesSet, which builds the proxy that
   * getObject then returns. The monitor stops concurrent init calls from interleaving these steps.
   */
  @Override
	public void init() throws DunesServerException {
		synchronized (beanInstanceMonitor) {
			HttpInvokerProxyFactoryBean invokerProxyFactoryBean = new HttpInvokerProxyFactoryBean();

			invokerProxyFactoryBean.setBeanClassLoader(getClassLoader());
			invokerProxyFactoryBean
					.setServiceInterface(IVcoDelegatingFacade.class);
			invokerProxyFactoryBean.setServiceUrl(getServiceUrl());

			HttpComponentsHttpInvokerRequestExecutor executor = new HttpComponentsHttpInvokerRequestExecutor();
			executor.setBeanClassLoader(getClassLoader());

			HttpClient client = createHttpClient();
			// Only a non-null client replaces the executor's default one.
			if (client != null) {
				executor.setHttpClient(client);
			}

			invokerProxyFactoryBean.setHttpInvokerRequestExecutor(executor);

			invokerProxyFactoryBean.afterPropertiesSet();

			facade = (IVcoDelegatingFacade) invokerProxyFactoryBean.getObject();
		}
	}

	/**
	 * A class named in the socket-factory system property takes precedence and is built with its
	 * no-argument constructor. Otherwise the trust store file is loaded with the stored password.
	 */
	protected HttpClient createHttpClient() {
		String sslSocketFactoryClazz = System
				.getProperty("com.vmware.o11n.apache.ssl.SocketFactory.provider");
		try {
			SSLSocketFactory sslSocketFactory = null;
			if (sslSocketFactoryClazz != null) {
				// SSLSocketFactory class override
				sslSocketFactory = (SSLSocketFactory) Class.forName(
						sslSocketFactoryClazz).newInstance();
			} else {
				File sslTrustStore = new File(sslTrustStorePath);
				// A missing trust store file is not an error; null is returned, so the executor
				// keeps its default client.
				if (!sslTrustStore.exists())
					return null;

				FileInputStream fis = null;
				try {
					fis = new FileInputStream(sslTrustStore);
					KeyStore trustStore = KeyStore.getInstance(KeyStore
							.getDefaultType());
					// The keystore type is the JVM default. A wrong password or an unreadable file
					// makes load throw, and that error is logged and rethrown.
					trustStore.load(fis, sslTrustStorePassword.toCharArray());
					// This supplies only a trust store, with no client key store, and checks
					// hostnames with the browser-compatible verifier.
					sslSocketFactory = new SSLSocketFactory(null, null, null,
							trustStore, null,
							SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
				} catch (Exception e) {
					log.error("Error while creating ssl keystore.", e);
					throw e;
				} finally {
					if (fis != null) {
						fis.close();
					}
				}
			}

			return createHttpClient(sslSocketFactory);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}

	protected HttpClient createHttpClient(SSLSocketFactory sslSocketFactory) {
		HttpParams params = new BasicHttpParams();

		// Set the timeout in milliseconds until a connection is established,
		// configurable by way of -Dhttp.connection.timeout
		HttpConnectionParams.setConnectionTimeout(params, Integer
				.valueOf(System.getProperty("http.connection.timeout", "5000")));

		// Set the protocol version used.
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		Scheme httpScheme = new Scheme("http", 80, PlainSocketFactory
				.getSocketFactory());
		schemeRegistry.register(httpScheme);

		// HTTPS is registered on the configured server port, not on 443, so connections to that
		// port use the given SSL factory; plain http stays on port 80.
		Scheme httpsScheme = new Scheme("https", port, sslSocketFactory);
		schemeRegistry.register(httpsScheme);

		PoolingClientConnectionManager ccm = new PoolingClientConnectionManager(
				schemeRegistry);
		// The per-route and total limits are both 150, so the single server route can use the
		// whole pool.
		ccm.setDefaultMaxPerRoute(MAX_CONNECTIONS);
		ccm.setMaxTotal(MAX_CONNECTIONS);

		return new DefaultHttpClient(ccm, params);
	}

  private String getServiceUrl() {
    // locate the remoting endpoint path on the server
    String endpoint = VcoEndpointLocator.tryHardAndLocateEndpoint(host, port, "/webremoting/vcofactory.service");
    // The scheme is always https, and the located endpoint path is appended directly after host
    // and port.
    return "https://" + host + ":" + port + endpoint;
  }

}
