/*
 * Holds the user token, factory client, logging service and identifier for one synchronous script
 * run. executeSynchronousUnit enters a Rhino context on the current thread, builds a
 * MainScriptingObject and hands it to the unit. In its finally block it leaves the Rhino context
 * and stops this context, which releases a shared factory client. startContext retains a shared
 * client, and each retain is balanced by the release in stopContext.
 */
package ch.dunes.scripting.handler.mbean;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.connection.SharedVSOFactoryClient;
import ch.dunes.scripting.server.script.MainScriptingObject;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.service.logging.ILoggingService;

import org.mozilla.javascript.Context;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents an execution context for script units
 */
public class ScriptUnitContext {
	private final static Logger log = LoggerFactory.getLogger(ScriptUnitContext.class);

    private IVSOFactoryClient factory;
	private IUserToken token;
	private String identifier;
	private ILoggingService loggingService;
	
	public ScriptUnitContext(IUserToken token, String identifier, IVSOFactoryClient factory, ILoggingService loggingService) {
		this.token = token;
		this.factory = factory;
		this.loggingService = loggingService;
		this.identifier = identifier;
	}
	
	public void startContext() throws DunesServerException {
		log.debug("Starting script context : " + identifier);
		if(factory instanceof SharedVSOFactoryClient) {
		    ((SharedVSOFactoryClient)factory).retain();
		}
	}

	private void stopContext() {
		log.debug("Stopping script context : " + identifier);
		
		if(factory instanceof SharedVSOFactoryClient) {
		    ((SharedVSOFactoryClient)factory).release();
		    // Clearing the field after release makes the context single-use for shared clients: a
		    // second run would build its scripting object with a null factory.
		    factory = null;
		}
	}

	public void executeSynchronousUnit(ScriptUnit unit) throws InterruptedException, DunesServerException {
		// Context.enter binds a Rhino context to this thread, and the matching Context.exit in
		// finally must run even when the run fails, or the thread keeps a stale context.
		Context.enter();
		// Always run in interpreted mode
		Context.getCurrentContext().setOptimizationLevel(-1);
		try {
			MainScriptingObject mainScriptingObject = new MainScriptingObject(factory, loggingService, identifier, null, 0);
			unit.executeScript(mainScriptingObject, factory);
			// exit is reached only when unit.executeScript returns, which it does normally because
			// it stores its own exceptions.
			mainScriptingObject.exit();
		} finally {
			Context.exit();
			
			// stopContext runs after every run, whether or not startContext was called first.
			stopContext();
		}
	}

    public void setIdentifier(String scriptModuleId) {
        this.identifier = scriptModuleId;
    }
}
