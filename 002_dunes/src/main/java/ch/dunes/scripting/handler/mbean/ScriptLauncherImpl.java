/*
 * Runs JavaScript on the server for a user, either a whole script or one named function of it, and
 * returns the values the caller asked for. Each call builds a fresh ScriptUnitContext and a
 * ScriptUnit, runs the unit synchronously, then returns its outputs or turns its error message
 * into a DunesServerException. The context gets the caller's factory when it is already a client,
 * or else an internal factory looked up for the user through the injected factory center. The
 * injected logging service is passed to every context. A static block installs the global Rhino
 * context factory at class load, and afterPropertiesSet supplies a default for the action-call
 * system property.
 */
package ch.dunes.scripting.handler.mbean;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.connection.ISharedFactoryCenter;
import ch.dunes.scripting.common.ScriptProperty;
import ch.dunes.scripting.jsmodel.VcoContextFactory;
import ch.dunes.scripting.server.util.DunesActionCall_ognlServer;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.security.AccessPointType;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.service.logging.ILoggingService;
import com.vmware.o11n.service.script.IScriptLauncher;

import javax.security.auth.login.LoginException;

import org.mozilla.javascript.ContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * This class is a wrapper class that will be used by workflow or by
 * the ServerSide java layer to launch a Script
 * 
 */
public class ScriptLauncherImpl implements IScriptLauncher, InitializingBean {

    /**
     * Logs under the shared "Execution" logger name rather than this class's name.
     */
    private static final Logger log = LoggerFactory.getLogger("Execution");

	private ILoggingService loggingService;
	/**
	 * Used only when the factory passed to an execute method is not already an IVSOFactoryClient.
	 */
	private ISharedFactoryCenter factoryCenter;
	
	static {
	    // Rhino's ContextFactory.initGlobal throws if a global factory is already set, so any
	    // failure is ignored and class loading goes on.
	    try {
	        // Initialize global context factory
	        ContextFactory.initGlobal(new VcoContextFactory());
	    } catch (Exception e) {
	        IgnoredException.ignore(e);
	    }
	}

	/**
	 * @param loggingService
	 *            the loggingService to set
	 */
	public void setLoggingService(ILoggingService loggingService) {
		this.loggingService = loggingService;
	}

	/**
	 * @param factoryCenter
	 *            the factoryCenter to set
	 */
	public void setFactoryCenter(ISharedFactoryCenter factoryCenter) {
		this.factoryCenter = factoryCenter;
	}

    /**
     * Execute a script into the server.
     */
    public ScriptProperty[] executeScript(IVSOFactory factory, IUserToken owner, String script, ScriptProperty[] args, String[] desiredValues) throws DunesServerException {
        log.debug("Start executing script content (ScriptLauncherImpl)");

        try {
            // Each call gets its own context, so nothing carries over between executions.
            ScriptUnitContext context = getOrCreateContext(factory, owner);
            ScriptUnit unit = new ScriptUnit(owner, script, args, desiredValues);
            // Blocks until the unit has run; waiting can throw InterruptedException, which is
            // handled below.
            context.executeSynchronousUnit(unit);
    
            // Script failures come back as a flag on the unit rather than as an exception, so they
            // are turned into a checked server exception here.
            if (unit.hasError()) {
                throw new DunesServerException(unit.getErrorMessage());
            } else {
                return unit.getOutputs();
            }
        } catch (InterruptedException e) {
            throw new DunesServerException("Execution interrupted");
        } finally {
            // Runs on every exit path, including errors and interruption, so each start message
            // has a matching end message.
            log.debug("End   excecuting script content (ScriptLauncherImpl)");
        }
    }

    @Override
    public ScriptProperty[] executeFunction(IVSOFactory factory, IUserToken owner, String script, ScriptProperty[] args, String[] desiredValues, String functionName, String actionFullName, String scriptModuleId) throws DunesServerException {
        log.debug("Start action (ScriptLauncherImpl) '" + actionFullName + "'");

        try {
            ScriptUnitContext context = getOrCreateContext(factory, owner);
            // The context's identifier is replaced only when a module id is given; otherwise the
            // context keeps the identifier it was built with.
            if(scriptModuleId != null) {
                context.setIdentifier(scriptModuleId);
            }
            ScriptUnit unit = new ScriptUnit(owner, script, args, desiredValues, functionName, actionFullName);
            context.executeSynchronousUnit(unit);
    
            if (unit.hasError()) {
                throw new DunesServerException(unit.getErrorMessage());
            } else {
                return unit.getOutputs();
            }
        } catch (InterruptedException e) {
            throw new DunesServerException("Execution interrupted");
        } finally {
            log.debug("End   action (ScriptLauncherImpl) '" + actionFullName + "'");
        }
    }

    private ScriptUnitContext getOrCreateContext(IVSOFactory factory, IUserToken userToken) throws DunesServerException {
        IVSOFactoryClient client;
        
        if(factory instanceof IVSOFactoryClient) {
            client = (IVSOFactoryClient) factory;
        } else {
            try {
                // Get an internal factory for this user
                client = factoryCenter.findFactory(userToken, AccessPointType.internal, false, false);
            } catch (LoginException e) {
                throw new DunesServerException(e);
            }
        }

        // A new context is created for each call
        ScriptUnitContext context =
            new ScriptUnitContext(userToken, String.valueOf(userToken.getPrincipal()), client, loggingService);

        return context;
    }
    
    public void afterPropertiesSet() throws Exception {
        // The default is set only when the property is still unset, so a value supplied at JVM
        // start takes precedence.
        if(System.getProperty("ch.dunes.scripting.ognl-action-call.class") == null) {
            // By default use the server version of the ActionCallFactory.
            System.setProperty("ch.dunes.scripting.ognl-action-call.class", DunesActionCall_ognlServer.class.getName());
            log.debug("Setting ch.dunes.scripting.ognl-action-call.class=" + 
                System.getProperty("ch.dunes.scripting.ognl-action-call.class"));
        }
    }
}
