/*
 * Spring factory bean that builds and starts the Thrift RPC server for CliConnectorImpl once its
 * properties are set, and stops it when the context is destroyed. afterPropertiesSet opens an SSL
 * server socket using the configured port and client timeout. It wraps the service in a processor,
 * backs the server with a fixed pool of the configured size, and runs serve on its own thread so
 * startup does not block. getObject returns that one server instance.
 */
package com.vmware.o11n.plugin.vcocli.comm;

import com.vmware.o11n.plugin.vcocli.config.Configuration;
import com.vmware.o11n.plugin.vcocli.proto.thrift.CliConnector;
import com.vmware.o11n.plugin.vcocli.proto.thrift.IgnoringExceptionsTSSLTransportFactory;

import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.thrift.TProcessor;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerTransport;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Bean for creating the Thrift server. Will bind to the configured port.
 */
public class ServerFactoryBean implements FactoryBean<TServer>, InitializingBean, DisposableBean {

    @Autowired
    private Configuration configuration;

    @Autowired
    private CliConnectorImpl iface;

    private TServer server;

    @Override
    public TServer getObject() throws Exception {
        // Null until afterPropertiesSet has run.
        return server;
    }

    @Override
    public Class<?> getObjectType() {
        return TServer.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // binds to all interfaces (0.0.0.0)
        TServerTransport serverTransport = IgnoringExceptionsTSSLTransportFactory.getServerSocket(
                configuration.getHttpPort(),
                configuration.getClientTimeout(),
                InetAddress.getByAddress(new byte[]{0, 0, 0, 0})
        );

        final TProcessor processor = new CliConnector.Processor(iface);
        final TThreadPoolServer.Args args = new TThreadPoolServer.Args(serverTransport);
        args.processor(processor);
        // The pool size caps how many client connections are served at once, because
        // TThreadPoolServer keeps one worker busy per open connection.
        ExecutorService executorService = Executors.newFixedThreadPool(configuration.getMaxWorkThreads());

        args.executorService(executorService);
        server = new TThreadPoolServer(args);
        // serve blocks until stop is called, so it runs on its own thread; the call to stop in
        // destroy lets it return.
        new Thread() {
            @Override
            public void run() {
                server.serve();
            }
        }.start();
    }

    @Override
    public void destroy() throws Exception {
        server.stop();
    }
}
