/*
 * Tracks pending user interactions in memory, keyed by workflow token id, and turns answers,
 * timeouts and vanished inputs into scheduler signals or cleanup. Interactions enter through
 * addUserInteraction, which also notifies the optional remote registry, or through
 * resumeUserInteraction, which does not. They leave the map when onMessage gets an answer, when
 * checkUserInteractions finds their timeout passed or their persisted workflow input gone, or when
 * removeUserInteraction deletes that input through the workflow runtime service. Collaborators are
 * injected through setters and must be set before these paths run, because start and stop do
 * nothing.
 */
package ch.dunes.workflow.signal.userinteraction;

import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.util.DunesServerException;
import ch.dunes.workflow.engine.mbean.helper.WorkflowHandlerCleaner;
import ch.dunes.workflow.signal.mbean.IWorkflowSignalScheduler;

import com.vmware.o11n.messaging.workflow.jms.WorkflowSignalMessage;
import com.vmware.o11n.service.cluster.INodeService;
import com.vmware.o11n.service.workflow.runtime.IWorkflowRuntimeService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserInteractionEngine implements IUserInteractionService {
    private final Logger log = LoggerFactory.getLogger(this.getClass().getName());
    
    private IWorkflowSignalScheduler signalScheduler;
    /**
     * Keyed by workflow token id, so a second put for the same token replaces the first. Puts need
     * no lock, but removeUserInteraction and checkUserInteractions also lock on this map object so
     * that their multi-step sequences exclude each other. The add, resume and answer paths do not
     * take that lock.
     */
    private final Map<String ,UserInteraction> userInteractionsMap = new ConcurrentHashMap<String ,UserInteraction>();
    private IWorkflowRuntimeService workflowRuntimeService;
    private WorkflowHandlerCleaner wfHandlerCleaner;
    /**
     * Optional; when null, added interactions are only kept locally.
     */
    private RemoteUserInteractionRegistry remoteUserInteractionRegistry;
	private INodeService nodeService;
    
    /**
     * Required by onMessage and checkUserInteractions; if unset, both fail with an exception that
     * they catch and log as a warning.
     */
    public void setSignalScheduler(IWorkflowSignalScheduler signalScheduler)
    {
    	this.signalScheduler = signalScheduler;
    }
    
    public void start() throws Exception{

}
    
    public void stop(){
    }
    
    /**
     * Stores first, then notifies the registry, so the local entry exists even if the registry
     * call throws.
     */
    public void addUserInteraction(String tenantId, String runIdentity, UserInteraction userInteraction) {
        userInteractionsMap.put(userInteraction.getWorkflowTokenId(), userInteraction);
        if(this.remoteUserInteractionRegistry != null)
        {
        	remoteUserInteractionRegistry.registerNewUserInteraction(tenantId, runIdentity, userInteraction);
        }
    }
    
    /**
     * Unlike addUserInteraction, this only puts the entry back into the local map and does not
     * notify the remote registry.
     */
    public void resumeUserInteraction(String tenantId, String runIdentity, UserInteraction userInteraction) {
        userInteractionsMap.put(userInteraction.getWorkflowTokenId(), userInteraction);
    }

    /**
     * Returns true when deletion succeeds or when there is nothing to delete, for example a
     * missing input or a null input id. Returns false only when the runtime service fails. The map
     * entry is already gone by then and is not restored.
     */
    public boolean removeUserInteraction(String wfTokenId) {
        synchronized (userInteractionsMap) {
            UserInteraction toRemove = userInteractionsMap.remove(wfTokenId);
            try {
                if (null != toRemove) {
                    log.debug("Removing WorkflowInput '" + toRemove.getWorkflowInputId() + "'");
                    deleteWorkflowInput(toRemove.getWorkflowInputId());
                }
                else {
                    log.debug("Removing WorkflowInput '" + wfTokenId + "'");
                    // Not tracked locally, so the persisted input is looked up by token id
                    // instead.
                    deleteWorkflowInputFor(wfTokenId);
                }
                return true;
            } catch (Exception ex) {
                // Logs the id that was actually used for the lookup: the input id when the entry
                // was found, otherwise the token id.
                String inputRef = toRemove != null ? toRemove.getWorkflowInputId() : wfTokenId;
                log.warn("Unable to delete WorkflowInput '" + inputRef + "' "
                        + "(Reason : " + ex.getMessage() + ")");
                log.debug("Unable to delete WorkflowInput '" + inputRef + "'", ex);
                return false;
            }
 
        }
    }

    /**
     * A null id does nothing. Lookup and delete failures are each logged with their cause and
     * rethrown as a DunesServerException carrying a generic message.
     */
    public void deleteWorkflowInput(String wfInputId) throws DunesServerException {
        if (wfInputId != null) {
            WorkflowInput wfInput = null;
            try {
                wfInput = getWorkflowRuntimeService().getWorkflowInputForId(wfInputId);
            }
            catch (Exception ex) {
                log.error("Can't find workflow input (Unable to load WorkflowInput entity)", ex);
                throw new DunesServerException("Can't delete workflow input " + "(see server LOGGER for more details)");
            }
            
            try {
                getWorkflowRuntimeService().deleteWorkflowInput(wfInput);
            }
            catch (Exception ex) {
                log.error("Can't delete workflow input", ex);
                throw new DunesServerException("Can't delete workflow input " + "(see server LOGGER for more details)");
            }
        }
    }

    /**
     * Same as deleteWorkflowInput, but looks the input up by token id and treats a missing input
     * as nothing to delete rather than an error.
     */
    public void deleteWorkflowInputFor(String tokenId) throws DunesServerException {
        if (tokenId != null) {
            WorkflowInput wfInput = null;
            try {
                wfInput = getWorkflowRuntimeService().getWorkflowInputForWorkflowTokenId(tokenId);
            }
            catch (Exception ex) {
                log.error("Can't find workflow input (Unable to load WorkflowInput entity)", ex);
                throw new DunesServerException("Can't delete workflow input " + "(see server LOGGER for more details)");
            }
            
            try {
                if(null != wfInput)
                getWorkflowRuntimeService().deleteWorkflowInput(wfInput);
            }
            catch (Exception ex) {
                log.error("Can't delete workflow input", ex);
                throw new DunesServerException("Can't delete workflow input " + "(see server LOGGER for more details)");
            }
        }
    }
    
    /**
     * A null message is ignored, and every exception is logged as a warning rather than
     * propagated. The scheduler is signalled whenever the token is either tracked here or still
     * has a persisted input. An unknown token is only logged.
     */
    public void onMessage(WorkflowSignalMessage.WorkflowInputAnsweredSignalMessage message){
        
        try {
            if(message != null){
                try {
                    
                    String wfTokenId = message.getWorkflowTokenId();
                    
                    UserInteraction interaction = null;
                    // Removing the entry before signalling keeps a later checkUserInteractions
                    // pass from also timing out an interaction that has been answered.
                    interaction = userInteractionsMap.remove(wfTokenId);

                    if (null != interaction) {
                        signalScheduler.userInteractionAnswered(wfTokenId);
                    }
                    else {
                        WorkflowInput wfInput = getWorkflowRuntimeService().getWorkflowInputForWorkflowTokenId(wfTokenId);
                        if (wfInput != null) {
                            log.debug("Answering user interaction: {} for workflow token: {} ...", wfInput.getId(), wfTokenId);
                            signalScheduler.userInteractionAnswered(wfTokenId);
                        }
                        else {
                            log.warn("Received a user interaction answered message for an unknown token '" + wfTokenId + "'");
                        }
                    }
                    
                } catch (Exception ex) {
                    log.warn("Error while treating user interaction answered message", ex);
                }
            }
           
        }  
        catch (Exception ex) {
            log.warn("Error in user interaction listener run loop", ex);
        } 
    }
    
    /**
     * If nodeService is unset, this throws NullPointerException, because the check sits outside
     * the try. An interaction expires only when now is strictly after its timeout. For a timeout
     * of 10:00:00, a check at 10:00:01 signals the timeout, while a check at exactly 10:00:00 does
     * not. Expired entries are signalled and removed under the lock; the remaining ones go on to
     * the obsolete-input check.
     */
    public void checkUserInteractions() {
        if (!nodeService.isNodeRunning()) {
            return;
        }

        try {
            List<UserInteraction> interactionsToCheck = null;
            synchronized (userInteractionsMap) {
                List<String> toRemove = new ArrayList<String>();
                Collection<UserInteraction> userInteractions = userInteractionsMap.values();
                Date now = new Date();
                for (UserInteraction userInteraction : userInteractions) {
                    Date timeoutDate = userInteraction.getTimeoutDate();
                    if (timeoutDate != null && now.after(timeoutDate)) {
                    	signalScheduler.userInteractionHasTimeout(userInteraction.getWorkflowTokenId());
                    	toRemove.add(userInteraction.getWorkflowTokenId());
                    }
                }
                
                // Removal waits until every expired interaction has been signalled.
                for (String id : toRemove) {
                    userInteractionsMap.remove(id);
                }
                
                // The copy lets the database check below run without holding the map lock.
                interactionsToCheck = new ArrayList<UserInteraction>(userInteractionsMap.values());
            }
            
            cleanIfObsoleteInteraction(interactionsToCheck);
                
        }
        catch (Exception ex) {
            log.warn("Error in user interaction listener run loop", ex);
        }
    }

    /**
     * Uses one batched lookup of all input ids. An interaction whose input id is not among the
     * fetched inputs is treated as obsolete: its workflow handler is removed and the map entry
     * dropped, without the map lock. If the lookup throws DunesServerException, nothing is removed
     * and the next call tries again.
     */
    private void cleanIfObsoleteInteraction(List<UserInteraction> interactionsToCheck) {

        if (interactionsToCheck.isEmpty()) {
            return;
        }
        
        try {
            Set<String> fetchedWfInputs = getFetchedWfInputs(interactionsToCheck);
            for (UserInteraction userInteraction : interactionsToCheck) {
                String wfInputId = userInteraction.getWorkflowInputId();
                if (!fetchedWfInputs.contains(wfInputId)) {
                    String wfTokenId = userInteraction.getWorkflowTokenId();
                    log.debug("Removing obsolete user interaction: {} & workflow handler for workflow token: {}", wfInputId, wfTokenId);
                    wfHandlerCleaner.removeHandler(wfTokenId, false);
                    userInteractionsMap.remove(wfTokenId);
                }
            }
        }
        catch (DunesServerException e) {
           log.warn("Unable to get workflow inputs to check: ", e);
        }
        
    }

    /**
     * Collects the ids of inputs that still exist into a set, so each membership test in the
     * caller is a hash lookup.
     */
    private Set<String> getFetchedWfInputs(List<UserInteraction> interactionsToCheck) throws DunesServerException {
        List<String> idsToCheck = getIdsToCheck(interactionsToCheck);
        List<WorkflowInput> fetchedWfInputs = getWorkflowRuntimeService().getWorkflowInputForIds(idsToCheck);
        Set<String> fetchedWfInputIds = new HashSet<String>(fetchedWfInputs.size());
        for (WorkflowInput wfInput : fetchedWfInputs) {
            fetchedWfInputIds.add(wfInput.getId());
        }
        return fetchedWfInputIds;
    }

    /**
     * Keeps the order of the interactions, including duplicate or null input ids.
     */
    private List<String> getIdsToCheck(List<UserInteraction> interactionsToCheck) {
        List<String> ids = new ArrayList<String>(interactionsToCheck.size());
        for (UserInteraction userInteraction : interactionsToCheck) {
            ids.add(userInteraction.getWorkflowInputId());
        }
        return ids;
    }
    
    public WorkflowHandlerCleaner getWfHandlerCleaner() {
        return wfHandlerCleaner;
    }
    
    public void setWfHandlerCleaner(WorkflowHandlerCleaner wfHandlerCleaner) {
        this.wfHandlerCleaner = wfHandlerCleaner;
    }

    public IWorkflowRuntimeService getWorkflowRuntimeService() {
        return workflowRuntimeService;
    }
    
    /**
     * Every lookup and deletion of workflow inputs goes through this service.
     */
    public void setWorkflowRuntimeService(IWorkflowRuntimeService workflowRuntimeService) {
        this.workflowRuntimeService = workflowRuntimeService;
    }
    
    public void setNodeService(INodeService nodeService) {
        this.nodeService = nodeService;
    }

	/**
	 * Leaving this unset or setting it to null turns off remote notification in
	 * addUserInteraction.
	 */
	public void setRemoteUserInteractionRegistry(
			RemoteUserInteractionRegistry registry) {
		this.remoteUserInteractionRegistry = registry;
	}

	public RemoteUserInteractionRegistry getRemoteUserInteractionRegistry() {
		return remoteUserInteractionRegistry;
	}


}
