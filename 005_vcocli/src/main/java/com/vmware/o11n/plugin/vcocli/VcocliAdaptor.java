package com.vmware.o11n.plugin.vcocli;

import ch.dunes.vso.sdk.api.HasChildrenResult;
import ch.dunes.vso.sdk.api.IPluginAdaptor;
import ch.dunes.vso.sdk.api.IPluginEventPublisher;
import ch.dunes.vso.sdk.api.IPluginFactory;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;
import ch.dunes.vso.sdk.api.IPluginPublisher;
import ch.dunes.vso.sdk.api.PluginExecutionException;
import ch.dunes.vso.sdk.api.PluginLicense;
import ch.dunes.vso.sdk.api.PluginWatcher;
import ch.dunes.vso.sdk.api.QueryResult;

import com.vmware.o11n.plugin.vcocli.comm.CliConnectorImpl;
import com.vmware.o11n.plugin.vcocli.comm.CommandHandlerImpl;
import com.vmware.o11n.plugin.vcocli.comm.ServerFactoryBean;
import com.vmware.o11n.plugin.vcocli.comm.SessionManager;
import com.vmware.o11n.plugin.vcocli.config.Configuration;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Adaptor of the command-line plug-in, named in its vso.xml. It starts the plug-in's Spring context,
 * whose Thrift server takes the requests of the remote clients on the port
 * <code>o11n.plugin.cli.port</code>; the sessions those requests go to are opened and answered by
 * workflows through the plug-in's script objects. The plug-in has no inventory: the adaptor is also
 * the factory of every session, and finds nothing.
 */
public class VcocliAdaptor implements IPluginAdaptor, IPluginFactory {

    private final AnnotationConfigApplicationContext context;

    /**
     * Created by the plug-in loader with the plug-in's class loader as the thread's context class
     * loader, which the context takes. The context is closed when the JVM stops.
     */
    public VcocliAdaptor() {
        context = new AnnotationConfigApplicationContext(Configuration.class, SessionManager.class,
                CommandHandlerImpl.class, CliConnectorImpl.class, ServerFactoryBean.class);
        context.registerShutdownHook();
    }

    /**
     * @return the sessions of the plug-in's clients
     */
    public SessionManager getSessionManager() {
        return context.getBean(SessionManager.class);
    }

    public void setPluginName(String pluginName) {
    }

    public void setPluginPublisher(IPluginPublisher pluginPublisher) {
    }

    public IPluginFactory createPluginFactory(String sessionId, String username, String password, IPluginNotificationHandler handler) {
        return this;
    }

    public void uninstallPluginFactory(IPluginFactory factory) {
    }

    public void installLicenses(PluginLicense[] licenses) {
    }

    public void registerEventPublisher(String type, String id, IPluginEventPublisher publisher) {
    }

    public void unregisterEventPublisher(String type, String id, IPluginEventPublisher publisher) {
    }

    public void addWatcher(PluginWatcher watcher) {
    }

    public void removeWatcher(String watcherId) {
    }

    public Object find(String type, String id) {
        return null;
    }

    public QueryResult findAll(String type, String query) {
        return new QueryResult(new ArrayList<Object>(), 0);
    }

    public List findRelation(String parentType, String parentId, String relationName) {
        return new ArrayList<Object>();
    }

    public HasChildrenResult hasChildrenInRelation(String parentType, String parentId, String relationName) {
        return HasChildrenResult.No;
    }

    public void executePluginCommand(String cmd) throws PluginExecutionException {
        throw new PluginExecutionException("The command-line plug-in has no commands: " + cmd);
    }

    public void invalidate(String type, String id) {
    }

    public void invalidateAll() {
    }
}
