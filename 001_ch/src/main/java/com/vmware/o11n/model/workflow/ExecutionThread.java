/*
 * Starts one workflow run on the server and then follows its progress in the background. The
 * constructor calls executeWorkflow on the factory right away, on the caller's thread, and keeps
 * the returned token. run() then polls: it invalidates the cached token, fetches a fresh copy by
 * id, and sleeps, until the token's global state is completed, failed or canceled. Other threads
 * read the latest token through getToken() and any recorded polling failure through
 * getException().
 */
package com.vmware.o11n.model.workflow;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.UserToken;

import java.rmi.RemoteException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionThread extends Thread {

    private static Logger log = LoggerFactory.getLogger(ExecutionThread.class);
    private IVSOFactory factory;
    /**
     * Set only by run(); null means polling has recorded no failure.
     */
    private Exception exception;
    /**
     * Replaced on each successful poll, so readers always see the copy last fetched.
     */
    private WorkflowToken token;

    /**
     * Remote and server failures are wrapped in WorkflowExecutionException, but a null token
     * escapes as a bare NullPointerException.
     */
    ExecutionThread(IVSOFactory factory, Workflow workflow, ArrayList<WorkflowTokenAttribute> inputs, UserToken user) throws WorkflowExecutionException {

        this.factory = factory;
        try {
            token = factory.executeWorkflow(workflow, inputs, user);
            if (token == null)
				throw new NullPointerException("No token retrieved after workflow start.");
        } catch (RemoteException e) {
            throw new WorkflowExecutionException(e);
        } catch (DunesServerException e) {
            throw new WorkflowExecutionException(e);
        }
    }

    public Exception getException() {
        return exception;
    }

    @Override
    public void run() {
        // Each state check reads the token as last fetched; returning ends the thread, so
        // isAlive() turns false for waiters.
        while (true) {
            if ("completed".equals(token.getGlobalState())) {
                return;
            }
            if ("failed".equals(token.getGlobalState())) {
                return;
            }
            if ("canceled".equals(token.getGlobalState())) {
                return;
            }
            // The current token is invalidated before the fresh copy is looked up by its id.
            clearState();
            try {
                String tid = token.getId();
                WorkflowToken fresh = factory.getWorkflowTokenForId(tid);
                // If the server returns no token, polling stops with a NullPointerException
                // recorded and the old token kept.
                if(fresh==null) {
					exception = new NullPointerException("Cannot find a token for id "+tid);
					return;
                }
                token = fresh;
            } catch (RemoteException e) {
                exception = e;
                // Stops polling; the stored exception tells waiters why the run ended early,
                // and the last known token is kept.
                return;
            } catch (DunesServerException e) {
                exception = e;
                return;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // An interrupt only records the exception; the loop keeps polling.
                exception = e;
            }
        }

    }

    /**
     * Also called from WorkflowExecutionImpl after execute, answerInput and cancel.
     */
    public void clearState() {
        token.invalidate();
    }

    public WorkflowToken getToken() {
        return token;
    }
}
