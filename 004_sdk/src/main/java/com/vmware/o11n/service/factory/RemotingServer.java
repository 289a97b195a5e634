package com.vmware.o11n.service.factory;

import com.vmware.o11n.model.support.IVcoDelegatingFacade;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerServiceExporter;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The HTTPS endpoint of remote clients: the facade, exported with Spring's HTTP invoker on the
 * path the clients call, with the server's key.
 */
public class RemotingServer implements InitializingBean, DisposableBean {

	private static final Logger log = LoggerFactory.getLogger(RemotingServer.class);

	/** the path the clients find with VcoEndpointLocator, which answers no redirect for "/vco" */
	public static final String PATH = "/vco/webremoting/vcofactory.service";

	/**
	 * the classes a request is read as: the invocation, the model's and the JDK's (a certificate
	 * comes back as the JDK's X509CertImpl); any other class is refused before it is read
	 */
	private static final ObjectInputFilter REQUEST_CLASSES = ObjectInputFilter.Config.createFilter(
			"java.**;ch.dunes.**;com.vmware.**;org.springframework.remoting.support.RemoteInvocation;sun.security.x509.X509CertImpl;!*");

	private final String m_host;
	private final int m_port;
	private final IVcoDelegatingFacade m_facade;
	private final KeyStore m_keyStore;
	private final char[] m_keyPassword;

	private HttpsServer m_server;
	private ExecutorService m_executor;

	/**
	 * @param host
	 *            the address listened on
	 * @param keyStore
	 *            the keystore holding the server's key
	 * @param keyPassword
	 *            the password of the key
	 */
	public RemotingServer(String host, int port, IVcoDelegatingFacade facade, KeyStore keyStore, String keyPassword) {
		m_host = host;
		m_port = port;
		m_facade = facade;
		m_keyStore = keyStore;
		m_keyPassword = keyPassword.toCharArray();
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		SimpleHttpInvokerServiceExporter exporter = new SimpleHttpInvokerServiceExporter() {
			@Override
			protected ObjectInputStream createObjectInputStream(InputStream is) throws IOException {
				ObjectInputStream in = super.createObjectInputStream(is);
				in.setObjectInputFilter(REQUEST_CLASSES);
				return in;
			}
		};
		exporter.setService(m_facade);
		exporter.setServiceInterface(IVcoDelegatingFacade.class);
		exporter.afterPropertiesSet();

		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(m_keyStore, m_keyPassword);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		m_server = HttpsServer.create(new InetSocketAddress(m_host, m_port), 0);
		m_server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		m_server.createContext(PATH, exporter);
		m_executor = Executors.newCachedThreadPool();
		m_server.setExecutor(m_executor);
		m_server.start();
		log.info("Remoting endpoint listening on https://" + m_host + ":" + m_port + PATH);
	}

	@Override
	public void destroy() {
		m_server.stop(0);
		m_executor.shutdownNow();
	}
}
