/*
 * Runs a user-input workflow item: it makes sure a stored WorkflowInput exists for the token, then
 * registers a user interaction with the signal scheduler and reports the item as "waiting".
 * execute first looks up an input by token id, and only when none is found does
 * insertWorkflowInput build one from the item's bindings and the token's attribute stack. The
 * private finders resolve assignees, the LDAP group and the timeout date by matching a binding
 * element's local name against the input attributes' names. Failures are returned as an exception
 * transition, not thrown.
 */
package ch.dunes.workflow.engine.mbean.runner;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.ExceptionContext;
import ch.dunes.model.workflow.TransitionType;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.model.workflow.WorkflowInputContent;
import ch.dunes.model.workflow.WorkflowItemInput;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.util.DunesServerException;
import ch.dunes.workflow.engine.mbean.ArrayValueExtractor;
import ch.dunes.workflow.engine.mbean.AttributesConverterHelper;
import ch.dunes.workflow.engine.mbean.helper.ExecutionWorkflowTokenAttribute;
import ch.dunes.workflow.engine.mbean.helper.WorkflowTokenStackHelper;
import ch.dunes.workflow.signal.mbean.IWorkflowSignalScheduler;
import ch.dunes.workflow.signal.userinteraction.UserInteraction;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class WorkflowItemInputRunner extends AbstractWorkflowItemWaitingRunner<WorkflowItemInput> {

    /**
     * Turns a bound attribute into a list of strings for the assignee lookups; one instance is
     * kept per runner.
     */
    private final ArrayValueExtractor arrayValueExtractor = new ArrayValueExtractor();

    public WorkflowItemInputRunner(IVSOFactory workflowFactory, IWorkflowSignalScheduler workflowSignalScheduler) {
        super(workflowFactory, workflowSignalScheduler);
    }

    @Override
    public ActivityResult execute(ActivityContext context, WorkflowToken token, WorkflowItemInput item,
            Collection<ExecutionWorkflowTokenAttribute> inputs, Collection<ExecutionWorkflowTokenAttribute> outputs) {

        WorkflowInput workflowInput = null;
        // A failed lookup is only logged; workflowInput stays null, so the code goes on to create
        // a new input as on a first pass.
        try {
            workflowInput = getWorkflowFactory().getWorkflowInputForWorkflowTokenId(token.getId());
        } catch (Exception ex) {
            log.warn("Unable to find WorkflowInput", ex);
        }
        ActivityResult result = new ActivityResult();
        // Chooses below between addUserInteraction for a freshly inserted input and
        // resumeUserInteraction for a token re-entering an input that is already stored.
        boolean newlyCreated = false;
        if (workflowInput == null) {
            try {
                workflowInput = insertWorkflowInput(context, token, item, inputs);
                newlyCreated = true;
            } catch (RemoteException e) {
                log.debug("Unable to insert workflowInput", e);
                result.setException(e, ExceptionContext.create(token, item));
                result.setResultTransition(TransitionType.exception);
                return result;
            } catch (DunesServerException e) {
                log.debug("Unable to insert workflowInput", e);
                result.setException(e, ExceptionContext.create(token, item));
                result.setResultTransition(TransitionType.exception);
                return result;
            }
        }
        // If the factory's insert hands back null, control reaches the else branch and ends in an
        // exception transition.
        if (workflowInput != null) {
            // Null when the timeout is unbound or cannot be read as a Date; it is passed to
            // UserInteraction as it is.
            Date timeoutDate = findTimeoutDateName(item, inputs, context.getFactory());
           
            UserInteraction userInteraction = new UserInteraction(token.getWorkflowId(), token.getId(), workflowInput
                    .getId(), timeoutDate, workflowInput.getWorkItemFormattedAssignees());
            // Set before scheduling, so on a scheduler failure the status stays "waiting" while
            // the transition becomes exception.
            result.setActivityStatus("waiting");
            try {
                if (newlyCreated) {
                    this.workflowSignalScheduler.addUserInteraction(context.getTenantId(), 
                            context.getPrincipal(), userInteraction);
                } else {
                    this.workflowSignalScheduler.resumeUserInteraction(context.getTenantId(), 
                            context.getPrincipal(), userInteraction);
                }
                result.setResultTransition(TransitionType.normal);
            } catch (Exception ex) {
                // The short reason goes to warn and the full stack trace only to debug.
                log.warn("Unable to add UserInteraction to workflow signal scheduler (Reason : " + ex.getMessage() + ")");
                log.debug("Unable to add UserInteraction to workflow signal scheduler", ex);
                result.setException(ex, ExceptionContext.create(token, item));
                result.setResultTransition(TransitionType.exception);
            }
        } else {
            log.warn("Unable to add user interaction to signal scheduler (WorkflowInput is null)");
            result
                    .setException(new RuntimeException(
                            "Unable to add user interaction to signal scheduler (WorkflowInput is null)"),
                            ExceptionContext.create(token, item));
            result.setResultTransition(TransitionType.exception);
        }

        return result;
    }

    /**
     * Builds the input and its content locally under a "_none_" id, then returns the object the
     * factory gives back from the insert, so callers use the stored instance. For example, token
     * title "Order" and item "Approve" give the name "Order : Approve". A DunesServerException
     * from an unconvertible assignee binding aborts the insert before the factory is called.
     */
    private WorkflowInput insertWorkflowInput(ActivityContext context, WorkflowToken token, WorkflowItemInput item,
            Collection<ExecutionWorkflowTokenAttribute> inputs) throws RemoteException, DunesServerException {
        WorkflowInput workflowInput = null;
        workflowInput = new WorkflowInput("_none_");
        workflowInput.setName(token.getDisplayTitle() + " : " + item.getDisplayName());
        workflowInput.setLdapGroupName(findLdapGroupName(item, inputs));
        workflowInput.setAssignees(createAssingnees(findAsigneeElements(context, item
                .getAssigneesBindingElement(), inputs),//Assignees
                findAsigneeElements(context, item.getAssigneeGroupsBindingElement(), inputs))//Groups
        );
        workflowInput.setCreationDate(new Date()); // now
        workflowInput.setState(0);
        workflowInput.setDescription(item.getDescription());
        workflowInput.setWorkflowTokenId(token.getId());
        workflowInput.setWorkflowItemName(item.getName());
        // The content carries the output binding as parameters, the presentation and the current
        // attribute stack; storeXml runs after all three are set and before the insert.
        WorkflowInputContent content = new WorkflowInputContent("_none_");
        Collection<ScriptModuleParameter> parameters = WorkflowTokenStackHelper
                .createScriptModuleParametersForBinding(item.getOutBinding());
        content.setParameters(parameters);
        content.setPresentation(item.getPresentation());
        content.setAttributes(token.getCurrentAttributeStack());
        content.storeXml();
        workflowInput = getWorkflowFactory().insertNewWorkflowInput(workflowInput, content);
        return workflowInput;
    }
    
    /**
     * Null lists are skipped, so two nulls give an empty list. Individual assignees come before
     * groups, and each id becomes the LDAP DN. For example, ["a"] and ["g1","g2"] give Assignee a,
     * then AssigneeGroup g1 and g2.
     */
    private List<WorkflowInput.IAssignee> createAssingnees(List<String> assignees, List<String>assigneeGroups){
        ArrayList<WorkflowInput.IAssignee> result = new ArrayList<WorkflowInput.IAssignee>();
        if(assignees != null) {
            for(String assigneeId : assignees){
                WorkflowInput.Assignee assignee = new WorkflowInput.Assignee();
                assignee.setLdapDn(assigneeId);
                result.add(assignee);
            }
        }
        if(assigneeGroups != null) {
            for(String id : assigneeGroups){
                WorkflowInput.AssigneeGroup group = new WorkflowInput.AssigneeGroup();
                group.setLdapDn(id);
                result.add(group);
            }
        }
        return result;
    }

    /**
     * Returns null when the element is missing, has no local name, is explicitly not bound, or
     * matches no input. Only the first attribute with a matching name is used. A
     * ConvertorException is wrapped in a DunesServerException, so the insert fails and execute
     * ends in an exception transition.
     */
    private List<String> findAsigneeElements(ActivityContext context, BindingElement bindingElement,
            Collection<ExecutionWorkflowTokenAttribute> inputs) throws DunesServerException {
        if (bindingElement != null) {
            String expName = bindingElement.getLocalName();
            if (expName != null && !bindingElement.isExplicitlyNotBound()) {
                for (WorkflowTokenAttribute attribute : inputs) {
                    if (expName.equals(attribute.getName())) {
                        try {
                            return arrayValueExtractor.toList(attribute);
                        } catch (ConvertorException e) {
                            throw new DunesServerException(e);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Uses the same name matching as the assignee lookup, but returns the first match's raw string
     * value with no conversion; it returns null when nothing is bound or matched.
     */
    private String findLdapGroupName(WorkflowItemInput item, Collection<ExecutionWorkflowTokenAttribute> inputs) {
        BindingElement ldapBe = item.getLdapGroupBindingElement();
        if (ldapBe != null) {
            String expName = ldapBe.getLocalName();
            if (expName != null && !ldapBe.isExplicitlyNotBound()) {
                for (WorkflowTokenAttribute workflowTokenAttribute : inputs) {
                    if (expName.equals(workflowTokenAttribute.getName())) {
                        return workflowTokenAttribute.getValue();
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Converts the bound attribute's value according to its declared type, using the context's
     * factory. It never throws: it returns null when there is no binding or no matching attribute,
     * when conversion yields null, when the result is not a Date, or when conversion fails; only
     * the last two cases are logged.
     */
    private Date findTimeoutDateName(WorkflowItemInput item, Collection<ExecutionWorkflowTokenAttribute> inputs, IVSOFactoryClient factory) {
        Date timeoutDate = null;
        BindingElement ldapBe = item.getTimeoutDateBindingElement();
        if (ldapBe != null) {
            String expName = ldapBe.getLocalName();
            if (expName != null && !ldapBe.isExplicitlyNotBound()) {
                
                WorkflowTokenAttribute attr = findAttribute(expName, inputs);
                if(null != attr) {
                    try {
                        Object convertedObj = AttributesConverterHelper.convertAttributeValueToObject(attr.getValue(), attr.getType(), factory);
                        if(convertedObj != null) {
                            if(convertedObj instanceof Date) {
                                timeoutDate = (Date)convertedObj;
                            } else {
                                timeoutDate = null;
                                log.warn("'timeout.date' is not a Date ("+convertedObj.getClass().getName()+")");
                            }
                        }
                    } catch (ConvertorException ex) {
                        timeoutDate = null;
                        log.warn("Unable to convert 'timeout.date'", ex);
                    }
                }
            }
        }
        return timeoutDate;
    }

   
}
