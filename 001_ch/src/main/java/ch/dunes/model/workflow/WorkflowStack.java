/*
 * Keeps workflows on a stack that stores only their ids and turns each id back into a Workflow
 * through the caller's IWorkflowFactory on read. Popping, reading the last id and listing all
 * resolve ids on demand, and each method is synchronized on this stack.
 */
package ch.dunes.model.workflow;

import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class WorkflowStack extends IdStack
{

    public WorkflowStack(String stack)
    {
        super(stack);
    }
    
    public synchronized void pushWorkflow(Workflow modelObject)
    {
        // A null workflow is ignored, so nothing is pushed.
        if (modelObject != null)
        {
            pushId(modelObject.getId());
        }
    }
    
    public synchronized Workflow popWorkflow(IWorkflowFactory factory) throws RemoteException, DunesServerException
    {
        String id = popId();

        // When popId yields null, null is returned and the factory is never called.
        if (id != null)
        {
            return factory.getWorkflowForId(id);
        }
        else
        {
            return null;
        }
    }
    
    public synchronized List getStackAsWorkflowList(IWorkflowFactory factory) throws RemoteException, DunesServerException
    {
        List result = new Vector();
        if (hasMoreElement())
        {
            // The stack string is read as ids separated by '/'.
            StringTokenizer myEnum = new StringTokenizer(getStack(), "/");

            while (myEnum.hasMoreTokens())
            {
                String id = myEnum.nextToken();
                // Empty tokens are skipped, and whatever the factory returns for each other id is
                // added, so the list keeps the string's order.
                if (id != null && id.length() > 0)
                {
                    Object o = factory.getWorkflowForId(id);
                    result.add(o);
                }
            }
        }
        return result;
    }
    
    public synchronized Workflow getLastWorkflow(IWorkflowFactory factory) throws RemoteException, DunesServerException
    {
        String id = getLastStackId();

        if (id != null)
        {
            return factory.getWorkflowForId(id);
        }
        else
        {
            return null;
        }
    }
}
