package ch.dunes.model.workflow;

import ch.dunes.model.IObjectFactory;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Used when an action is managing the workflowTokenAttributeStacks.
 *
 * @see WorkflowTokenAttributeStack
 */
public interface WorkflowTokenAttributeStackContext {

    /**
     * The only accessor in this interface that declares checked exceptions, so every caller must
     * handle DunesServerException and RemoteException when asking for the workflow.
     */
    public Workflow getCurrentWorkflow() throws DunesServerException, RemoteException;

    public String getWfExecutionStack();

    public String getDisplayTitle();

    public String getGlobalState();

    public String getId();

    public Date getStartDate();

    public Date getEndDate();

    public String getException();

    public String getExceptionElementName();

    /**
     * Gives the attributes as an unordered Collection, while getAttributeStacks gives whole stacks
     * as an ordered List.
     */
    public Collection<WorkflowTokenAttribute> getCurrentAttributeStack();

    public List<WorkflowTokenAttributeStack> getAttributeStacks();

    public WorkflowToken getToken();

    public IObjectFactory getFactory();

    public String getItemStackForDisplay();

    public ExceptionContext getExceptionContext();

    public String getItemNameStack();

    /**
     * A plain boolean, so callers can test for failure without reading the exception text or
     * context.
     */
    public boolean isFailed();
}
