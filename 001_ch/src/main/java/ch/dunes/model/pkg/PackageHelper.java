/*
 * Builds the set of model objects (workflows, policies, policy templates, script modules,
 * configuration and resource elements) that an object depends on, finds which objects use a given
 * element, and saves, reloads, deletes or rebuilds the members of a package. The forward walk
 * starts at fillUsedSubElement, which dispatches on runtime type and gathers objects into a
 * PackageCaching. Its appendObject returns false for an id already seen, and that stops recursion
 * on cycles and shared sub-graphs. References inside script text are found by scanning for
 * System.getModule("...").action( and Server.getWorkflowWithId("...") calls. The reverse direction
 * (fillReferences and the isUsingElement overloads) loads each object of each kind from the
 * factory and tests it against the element, and addPackageElement combines the forward walk with
 * plugin detection from parameter type prefixes.
 */
package ch.dunes.model.pkg;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.Attribute;
import ch.dunes.model.IModelObject;
import ch.dunes.model.IPackageable;
import ch.dunes.model.IParameter;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.ar.AccessRightsException;
import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.ar.IAccessRightsOwner;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.PolicyEventDescriptor;
import ch.dunes.model.dunes.PolicyGeneric;
import ch.dunes.model.dunes.PolicyItem;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.dunes.ScriptModuleHelper;
import ch.dunes.model.ognl.DunesActionCall;
import ch.dunes.model.ognl.ScriptModuleCallInfo;
import ch.dunes.model.presentation.Presentation;
import ch.dunes.model.presentation.PresentationElement;
import ch.dunes.model.presentation.PresentationGroup;
import ch.dunes.model.presentation.PresentationParameter;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.task.Task;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.ReferenceElement;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemDecisionActivity;
import ch.dunes.model.workflow.WorkflowItemForeach;
import ch.dunes.model.workflow.WorkflowItemInput;
import ch.dunes.model.workflow.WorkflowItemLink;
import ch.dunes.model.workflow.WorkflowItemRunnable;
import ch.dunes.model.workflow.WorkflowItemSubElement;
import ch.dunes.model.workflow.WorkflowItemSubElements;
import ch.dunes.model.workflow.WorkflowItemTask;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.ObjectCompare;
import ch.dunes.util.URI;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Helper class for the import export of the new package structure in the
 * PackageManager
 */
public class PackageHelper
{
    /**
     * Check if the import package version is newer than the current element.
     * 
     * @param factory factory to use.
     * @param uri uri.
     * @param importVersion version
     * @return 1 if unable to resolve the uri
     *         0 if the importversion is newer or the same.
     *         -1 if the importversion is older.
     * @throws RemoteException remote exeception
     * @throws DunesServerException server exceptions
     */
    public static int getImportStatus(IVSOFactory factory, URI uri, String importVersion) throws RemoteException, DunesServerException
    {
        // The URI is resolved through the server-side converter. A result that is not
        // IPackageable, null included, falls through to the final return of 1.
        Object ret = URIGenerator.fromUri(uri, factory, ConvertorContext.SERVER_CONTEXT);
        if (ret instanceof IPackageable)
        {
            IPackageable ip = (IPackageable) ret;
            // The import version is the first argument and the current version the second, so a
            // negative result means the installed element is newer; for example import "1.2.0"
            // against current "1.3" gives -1.
            int cmp = compareVersion(importVersion,ip.getVersion());
            if (cmp<0)
            {   
                return -1;
            }
            // An equal version and a newer import both give 0, so a caller cannot tell an upgrade
            // from a reimport of the same version.
            return 0;
        }
        return 1;
    }
    
    /**
     * Compare to versions string.
     * 
     * @param a first string.
     * @param b second string.
     * @return -1 if a&lt;b<br>1 if a&gt;b<br> and 0 if equals.
     */
    public static int compareVersion(String a, String b)
    {
        // Only the first three dot-separated components are compared. Missing components stay 0,
        // so "2" and "2.0.0" compare as equal.
        int ea[] = new int[] {0,0,0};
        int eb[] = new int[] {0,0,0};
        fillVersion(a, ea);
        fillVersion(b, eb);
        // The first differing component decides, compared as numbers: "1.10.0" against "1.9.5" has
        // equal first parts, then 10 > 9 returns 1, where a string comparison would have ranked it
        // lower.
        for (int i=0; i<3; i++)
        {
            if (ea[i]>eb[i])
            {
                return 1;
            }
            if (ea[i]<eb[i])
            {
                return -1;
            }
        }
        return 0;
    }
    
    /**
     * Parses a dotted version into v, one integer per token, writing at most v.length values.
     * Extra tokens are read but dropped, and a null string leaves v unchanged with its zeros.
     */
    private static void fillVersion(String str, int[] v)
    {
        int pos = 0;
        if (str==null)
        {
            return;
        }
        // StringTokenizer skips empty tokens, so "1..2" fills [1,2,0] rather than [1,0,2].
        StringTokenizer tokenizer = new StringTokenizer(str, ".");
        while (tokenizer.hasMoreTokens())
        {
            String  val = tokenizer.nextToken();
            int     i = 0;
            try
            {
                i = Integer.parseInt(val);
            } catch (NumberFormatException e)
            {
                // A non-numeric token counts as 0 in its slot, so "1.2.beta" fills [1,2,0] and
                // compares equal to "1.2".
                i = 0;
            }
            if (v != null && pos<v.length)
            {
                v[pos] = i;
            }
            pos++;
        }
    }

    /**
     * Check if the name already exists on an other package.
     * 
     * @param name name.
     * @param factory factory.
     * @param ignore package to ignore.
     * @return true if found.
     * @throws RemoteException remote exception.
     * @throws DunesServerException dunes server exception.
     */
    public static boolean nameAlreadyExists(String name, 
    		                                IVSOFactory factory, 
    		                                Package ignore) throws RemoteException, DunesServerException
    {
        // Names are resolved by the factory, so the check covers every package the factory knows,
        // not just loaded ones.
        Package pkg = factory.getPackageForName(name);
        if (pkg != null)
        {
            if (ignore == null)
            {
                return true;
            }
            // A package found under this name that has the same id as ignore is the package
            // itself, so it does not count as a clash; with ignore null any match counts.
            if (!ObjectCompare.equals(pkg.getId(),ignore.getId()))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * find all subelemet needed for the dunes object.
     * @param duo dunes object. (not null)
     * @return list of the dunes element references.
     * @throws InterruptedException if the operation in interrupted.
     */
    public static Collection<DunesObject> findUsedSubElement(DunesObject duo) throws InterruptedException
    {
    	// The returned collection includes duo itself for the five handled types, because each
    	// fill path appends the starting object first; for any other type it is empty.
    	PackageCaching list = new PackageCaching();
    	fillUsedSubElement(list, duo);
    	return list.getElements();
    }
    
	/**
	 * fill subelement for an objet.
	 * @param list list to fill.
	 * @param duo dunes object.
	 * @throws InterruptedException if the operation in interrupted.
	 */
	public static void fillUsedSubElement(PackageCaching list, DunesObject duo) throws InterruptedException
	{
		// Dispatch on runtime type; a null duo or an unhandled type matches no branch and adds
		// nothing.
		if (duo instanceof PolicyGeneric)
		{
		    fillUsedWorkflowAndScriptModulesInPolicy(list, (PolicyGeneric) duo);
		} else if (duo instanceof Workflow)
		{
		    fillUsedWorkflowAndScriptModulesInWorkflow(list, (Workflow) duo);
		} else if (duo instanceof ScriptModule)
		{
		    fillUsedScriptModulesInScriptModule(list, (ScriptModule) duo);
		} else if (duo instanceof ConfigurationElement)
		{
		    // Configuration and resource elements hold no outgoing references here, so they are
		    // only recorded.
		    list.appendObject(duo);
		} else if (duo instanceof ResourceElement)
		{
		    list.appendObject(duo);
		} 
	}

	/**
	 * Records the resource element used as the workflow icon, if the icon id is set and resolves.
	 * Content is loaded first so the icon id is read from loaded data.
	 */
	private static void fillUsedResourcesAsWorkflowIcons(PackageCaching list, Workflow workflow)
	{
		workflow.loadContent();
		if (workflow.getIconId() != null)
		{
			IVSOFactory factory = (IVSOFactory)workflow.getFactory();
			try
			{
				ResourceElement resource = factory.getResourceElementForId(workflow.getIconId());
				if (resource != null) {
					list.appendObject(resource);
				}
			}
			catch (Exception e)
			{
				// Unlike the other lookups in this class, a factory failure here is rethrown
				// unchecked, so it ends the whole walk instead of being skipped.
				throw new RuntimeException(e);
			}
		}
	}
    
    /**
     * find all elements referenced by that policy.
     * 
     * @param policy policy to check.
     * @return collection of elements.
     * @throws InterruptedException if the operation in interrupted.
     */
    public static Collection findUsedElementInPolicy(PolicyGeneric policy) throws InterruptedException 
    {
    	// The result includes the policy itself plus everything reachable from it.
    	PackageCaching  result = new PackageCaching();
    	fillUsedWorkflowAndScriptModulesInPolicy(result, policy);
        return result.getElements();
    }
    
    /**
     * Method findUsedElementInWorkflow.
     * @param wf Workflow
     * @return Collection
     */
    public static Collection findUsedElementInWorkflow(Workflow wf) throws InterruptedException 
    {
    	PackageCaching  result = new PackageCaching();
    	fillUsedWorkflowAndScriptModulesInWorkflow(result, wf);
        return result.getElements();
    }
    
    /**
     * Method findUsedElementInScriptModule.
     * @param sm ScriptModule
     * @return Collection
     */
    public static Collection findUsedElementInScriptModule(ScriptModule sm) throws InterruptedException 
    {
    	PackageCaching  result = new PackageCaching();
    	fillUsedScriptModulesInScriptModule(result, sm);
        return result.getElements();
    }
    
    /**
     * Method fillUsedWorkflowAndScriptModulesInPolicy.
     * @param list PackageCaching
     * @param policy PolicyGeneric
     */
    public static void fillUsedWorkflowAndScriptModulesInPolicy(PackageCaching list, 
                                                                PolicyGeneric policy) throws InterruptedException 
    {
    	//first add the policy
    	boolean added = list.appendObject(policy);
    	// appendObject returns false when an object with the same id was already recorded;
    	// returning here keeps a workflow that calls back into this policy from recursing forever.
    	if (! added) {
    		return;
    	}
    	
        IVSOFactory factory = (IVSOFactory) policy.getFactory();
        // The policy's own events and then each policy item's events are walked the same way,
        // through fillUsedWorkflowAndScriptModulesInPolicyEventDescriptor.
        Collection  events = policy.getEvents();
        Iterator    iter = events.iterator();
        while (iter.hasNext())
        {
            PolicyEventDescriptor ped = (PolicyEventDescriptor) iter.next();
            fillUsedWorkflowAndScriptModulesInPolicyEventDescriptor(list, factory, ped);
        }

        Collection  items = policy.getPolicyItems();
        Iterator    itemIter = items.iterator();
        while (itemIter.hasNext())
        {
            PolicyItem  pi = (PolicyItem) itemIter.next();
            Collection  itemEvents = pi.getEvents();
            Iterator    itemEventIter = itemEvents.iterator();
            while (itemEventIter.hasNext())
            {
                PolicyEventDescriptor ped2 = (PolicyEventDescriptor) itemEventIter.next();
                fillUsedWorkflowAndScriptModulesInPolicyEventDescriptor(list, factory, ped2);
            }
        }
        // Attributes come last: configuration elements bound to attributes and object-valued
        // attributes are added and, where new, walked.
        fillUsedConfigurationInAttributes(list, policy.getAttributes(), (IVSOFactory)policy.getFactory());
    }
    
    /**
     * If the event descriptor names a workflow, that workflow and its closure are added; otherwise
     * its script text is scanned for module calls and workflow-by-id calls.
     */
    protected static void fillUsedWorkflowAndScriptModulesInPolicyEventDescriptor(PackageCaching list, 
                                                                                  IVSOFactory     factory, 
                                                                                  PolicyEventDescriptor ped) throws InterruptedException
    {
    	if (ped.getWorkflowId() != null)
        {
            String          linkedId = ped.getWorkflowId();
            try
            {
                Workflow    lwf = factory.getWorkflowForId(linkedId);
                fillUsedWorkflowAndScriptModulesInWorkflow(list, lwf);
            }catch(InterruptedException e){
            	// Rethrown explicitly because the following catch of Exception would otherwise
            	// swallow the interruption and stop cancellation from reaching the caller.
            	throw e;
            }
            catch (Exception e)
            {
            	// An unresolvable workflow id or any other lookup error only skips this
            	// descriptor; the walk continues.
            	IgnoredException.ignore(e);
            }
        } else
        {
            String  script = ped.getScript();
            fillUsedScriptModulesInScript(list, factory, script);
            fillUsedWorkflowsInScript(list, factory, script);
        }
    }

    /**
     * fill the actions called by the ognl qualifiers of a presentation and its elements.
     * @param list list to fill.
     * @param presentation presentation.
     * @param factory factory to use.
     * @throws InterruptedException if the operation in interrupted.
     */
    public static void fillUsedActionInPresentation(PackageCaching list, Presentation presentation, IVSOFactory factory) throws InterruptedException
    {
    	// Every top-level element is visited recursively, then the qualifiers on the presentation
    	// itself.
    	List<PresentationElement> elements = presentation.getElements();
    	for (PresentationElement element : elements)
    	{
    		fillUsedActionInPresentation(list, element, factory);
    	}
    	fillUsedActionsInPresentation(list, factory, presentation.getTypeQualifierValues());
    }

    /**
     * Checks one element's qualifiers, then descends into groups so nested parameters at any depth
     * are included.
     */
    private static void fillUsedActionInPresentation(PackageCaching list, PresentationElement element, IVSOFactory factory) throws InterruptedException
    {
    	fillUsedActionsInPresentation(list, factory, element.getTypeQualifierValues());
    	if (element instanceof PresentationGroup)
    	{
    		List<PresentationElement> elements = ((PresentationGroup) element).getElements();
    		for (PresentationElement subelement : elements)
    		{
    			//recurse.
    			fillUsedActionInPresentation(list, subelement, factory);
    		}
    	}
    }

    /**
     * Only qualifiers of kind "ognl" can hold action calls. Their content is parsed by
     * DunesActionCall and each returned script module is recorded, but not walked, so modules
     * those actions call are not followed from here.
     */
    private static void fillUsedActionsInPresentation(PackageCaching list, IVSOFactory factory, Collection<TypeQualifierValue> tqvs)
    {
    	for (TypeQualifierValue tqv : tqvs)
    	{
    		if ("ognl".equals(tqv.getKind()))
    		{
    			String content = tqv.getContentValue();
    			if (content != null && content.length() > 0)
    			{
    				Collection<ScriptModuleCallInfo> modules = DunesActionCall.getUsedActionCall(content, factory);
    				for (ScriptModuleCallInfo module : modules)
    				{
    					list.appendObject(module.getScriptModule());
    				}
    			}
    		}
    	}
    }

    /**
     * Method fillUsedWorkflowAndScriptModulesInWorkflow.
     * @param list PackageCaching
     * @param workflow Workflow
     */
    public static void fillUsedWorkflowAndScriptModulesInWorkflow(PackageCaching list, 
                                                                  Workflow workflow) throws InterruptedException
    {
        // first add the workflow
        boolean added = list.appendObject(workflow);
        // An already-recorded workflow is not walked again, which breaks cycles through link
        // items, sub-elements or Server.getWorkflowWithId calls pointing back.
        if (!added) {
            return;
        }
        // The icon is added straight after the workflow, so it sits next to it in the result
        // order.
        fillUsedResourcesAsWorkflowIcons(list, workflow);

        IVSOFactory factory = (IVSOFactory) workflow.getFactory();
        // Content must be loaded before the presentation, items and attributes are read below.
        workflow.loadContent();
        // The workflow-level presentation is scanned for ognl action calls before any item.
        fillUsedActionInPresentation(list, workflow.getPresentation(), factory);
        Collection	items = workflow.getWorkflowItems();
        if (items != null)
        {
        	// Thread.sleep throws InterruptedException if the thread has been interrupted, so each
        	// workflow visit is a point where a caller can cancel a long walk; the else branch
        	// sleeps too, so the check happens whether or not items exist.
        	Thread.sleep(1);
            Iterator iter = items.iterator();
            while (iter.hasNext())
            {
                WorkflowItem wi = (WorkflowItem) iter.next();
                if (wi instanceof WorkflowItemDecisionActivity)
                {
                    WorkflowItemDecisionActivity decisionActivity = (WorkflowItemDecisionActivity) wi;
                    // A decision activity points at another object through a reference element;
                    // whatever it resolves to is dispatched by type via fillUsedSubElement.
                    DunesObject referencedElement = (DunesObject) decisionActivity.getReferenceElement().getReferencedElement(factory);
                    fillUsedSubElement(list, referencedElement);
                } else if (wi instanceof WorkflowItemForeach)
                {
                	//uses pointer to the policy or the workflow.
                	fillUsedSubElement(list, ((WorkflowItemForeach)wi).getIterationObject(factory));
                } else if (wi instanceof WorkflowItemRunnable)
                {
                    // Runnable items carry script text, scanned for both System.getModule and
                    // Server.getWorkflowWithId calls.
                    String  script = ((WorkflowItemRunnable) wi).getScriptContent();
                    fillUsedScriptModulesInScript(list, factory, script);
                    fillUsedWorkflowsInScript(list, factory, script);
                } else if (wi instanceof WorkflowItemLink)
                {
                    Workflow other = ((WorkflowItemLink) wi).getLinkedWorkflow();
                    // A null linked workflow is harmless: appendObject returns false for null, so
                    // the recursive call returns at once.
                    fillUsedWorkflowAndScriptModulesInWorkflow(list, other);
                } else if (wi instanceof WorkflowItemSubElements)
                {
                    Collection c = ((WorkflowItemSubElements) wi).getWfItemSubElements();
                    Iterator iterator = c.iterator();
                    while (iterator.hasNext())
                    {
                        WorkflowItemSubElement wise = (WorkflowItemSubElement) iterator.next();
                        // Each sub-element's linked id is resolved on its own; a failure for one
                        // id is ignored and the loop goes on to the next.
                        String linkedId = wise.getLinkedWorkflowId();
                        try
                        {
                            Workflow lwf = factory.getWorkflowForId( linkedId );
                            fillUsedWorkflowAndScriptModulesInWorkflow(list, lwf);
                        }
                        catch (Exception e)
                        {
                        	IgnoredException.ignore(e);
                        }
                    }
                } else if (wi instanceof WorkflowItemInput) {
                	WorkflowItemInput wid = (WorkflowItemInput) wi;
                	Presentation pres = wid.getPresentation();
                	// Input items may have no presentation, so only a non-null one is scanned.
                	if (pres!=null) {
                		fillUsedActionInPresentation(list, pres, factory);
                	}
                }
            }
        } else {
        	Thread.sleep(1);
        }
        // Attributes are handled after all items, the same way as for policies.
        fillUsedConfigurationInAttributes(list, workflow.getAttributes(), (IVSOFactory)workflow.getFactory());
    }
    
    /**
     * A null or empty script adds nothing. An IndexOutOfBoundsException raised while scanning
     * malformed text is recorded with the script and swallowed, so workflows found before that
     * point stay in the list.
     */
    public static void fillUsedWorkflowsInScript(PackageCaching list, IVSOFactory factory, String script) throws InterruptedException
    {
        if (script == null || script.isEmpty())
        {
            return;
        }
        
        try
        {
            doFillUsedWorkflowsInScript(list, factory, script);            
        }
        catch (IndexOutOfBoundsException e)
        {
            IgnoredException.ignore(script, e);
        }
    }
    
    /*
     * Scans the script for Server.getWorkflowWithId("...") calls and adds the
     * referenced workflows, with their icons, to the list.
     */
    private static void doFillUsedWorkflowsInScript(PackageCaching list, IVSOFactory factory, String script) throws InterruptedException
    {
        // Identifier length is 25 characters, including the opening parenthesis; used to step from
        // the match start to the argument.
        final int WF_GET_ID_IDENTIFIER_LENGTH = WORKFLOW_GET_IDENTIFIER_V2.length();

        // Trace for Server.getWorkflowWithId("abc"): index 0, char 25 is the quote, the first ')'
        // is at 30, char 29 is the quote so the end moves to 29, and substring(26, 29) gives
        // "abc".
        int index = script.indexOf(WORKFLOW_GET_IDENTIFIER_V2);
        // The loop needs at least one character after the identifier, so the charAt below stays in
        // range.
        while (index != -1 && index < script.length() && 
               index + WF_GET_ID_IDENTIFIER_LENGTH < script.length())
        {
            // Check if the id of the workflow is quoted with "
            if (script.charAt(index + WF_GET_ID_IDENTIFIER_LENGTH) != '"')
            {
            	// An unquoted argument, such as a variable, cannot be resolved statically; the
            	// search resumes one character further on.
            	index = script.indexOf(WORKFLOW_GET_IDENTIFIER_V2, index + 1);
            	continue;
            }

            // search next : this is the end of the workflow id declaration
            int moduleNameEndIndex = script.indexOf(")", index);
            // No ')' anywhere after this point means no complete call can follow, so scanning
            // stops.
            if (moduleNameEndIndex == -1)
            {
                // that's weird
                break;
            }

            // check if the id of the workflow finishes with "
            if (script.charAt(moduleNameEndIndex - 1) == '"')
            {
            	moduleNameEndIndex--;
            }
            else
                // that's weird
            {
            	index = script.indexOf(WORKFLOW_GET_IDENTIFIER_V2, moduleNameEndIndex); // update index
                continue; // and continue
            }

            // extract the id
            if (moduleNameEndIndex < script.length() + WF_GET_ID_IDENTIFIER_LENGTH + 1)
            {
                try
                {
                    // The id starts just after the opening quote (identifier length plus one) and
                    // ends before the closing quote.
                    String workflowId = script.substring(index + WF_GET_ID_IDENTIFIER_LENGTH + 1, moduleNameEndIndex);
                    // The workflow is resolved and its whole closure walked; an unknown id or
                    // lookup error is ignored, while interruption is rethrown.
                    Workflow wf = factory.getWorkflowForId(workflowId);
                    fillUsedWorkflowAndScriptModulesInWorkflow(list, wf);
                }
                catch (InterruptedException e)
                {
                    throw e;
                }
                catch (Exception ex)
                {
                    IgnoredException.ignore(ex);
                }
                // moduleNameEndIndex points at the closing quote here, so +1 resumes the search at
                // the ')'.
                index = script.indexOf(WORKFLOW_GET_IDENTIFIER_V2, moduleNameEndIndex + 1);
            } else
            {
            	index = script.indexOf(WORKFLOW_GET_IDENTIFIER_V2, index + 1);
            }
        }
    }
    
    /**
     * Method fillUsedScriptModulesInScript.
     * @param factory IVSOFactory
     * @param script String
     */
    public static void fillUsedScriptModulesInScript(PackageCaching caching, IVSOFactory factory, String script) throws InterruptedException
    {
    	// Same contract as fillUsedWorkflowsInScript: empty input is a no-op and index errors from
    	// malformed text are swallowed after recording the script.
    	if (script == null || script.isEmpty())
    	{
    		return;
    	}
    	
    	try
    	{
    		doFillUsedScriptModulesInScript(caching, factory, script);    		
    	}
    	catch (IndexOutOfBoundsException e)
    	{
    		IgnoredException.ignore(script, e);
    	}
    }

	/**
	 * Trace for System.getModule("a.b").run(x): the identifier is 17 characters, char 17 is the
	 * quote, ")." is found at 22, char 21 is the quote so the end becomes 21, moduleName =
	 * substring(18, 21) = "a.b", '(' is at 27 and actionName = substring(24, 27) = "run".
	 */
	private static void doFillUsedScriptModulesInScript(PackageCaching caching, IVSOFactory factory, String script)
	{
		int index = script.indexOf(PackageHelper.SCRIPT_MODULE_IDENTIFIER_V2);
		while (index != -1 && index < script.length() )
		{
		    //check if the name of the module is quoted with "
		    if (script.charAt(index + PackageHelper.SCRIPT_MODULE_IDENTIFIER_V2.length()) != '"')
		    {
		    	index = script.indexOf(PackageHelper.SCRIPT_MODULE_IDENTIFIER_V2, index + 1);
		    	continue;
		    }
		    //search next : 
		    int moduleNameEndIndex = script.indexOf(").", index);
		    if (moduleNameEndIndex == -1)
		    {
		        break;
		    }
		    
		    //check if the name of the module finishes with "
		    if (script.charAt(moduleNameEndIndex - 1) == '"')
		    {
		        moduleNameEndIndex--;
		    }
		    else{
		    	// The search resumes for the next identifier after the ')' position.
		    	index = script.indexOf(PackageHelper.SCRIPT_MODULE_IDENTIFIER_V2, moduleNameEndIndex); // update index
		        continue; // and continue
		    }
		    
		    
		    if( moduleNameEndIndex < script.length() + PackageHelper.SCRIPT_MODULE_IDENTIFIER_V2.length() + 1 ){
			    String moduleName = script.substring(index + PackageHelper.SCRIPT_MODULE_IDENTIFIER_V2.length() + 1, moduleNameEndIndex);
			   
			    // lastIndex is the '(' that opens the action's argument list; without one no
			    // action name can be cut out, so scanning stops.
			    int lastIndex = script.indexOf("(", moduleNameEndIndex);
			    if (lastIndex == -1) {
			    	break;
			    }
			    // +3 skips the closing quote, the ')' and the '.' to land on the first letter of
			    // the action name.
			    String actionName = script.substring(moduleNameEndIndex + 3, lastIndex);
			    			    
			    try
			    {
			        // Root categories are fetched once per PackageCaching and reused for every
			        // script of the walk.
			        Collection<ScriptModuleCategory> allCategories = caching.getRootScriptModuleCategorys(factory);
			        boolean foundModule = false;
			        
			        for (ScriptModuleCategory smc : allCategories) {
			        	// Category names match case-insensitively, action names exactly (through
			        	// findScriptModuleNamed); every category with a matching name is checked,
			        	// not just the first.
			        	if (  smc.getName().equalsIgnoreCase( moduleName ) ){
			        		foundModule = true;
			        		ScriptModule sm = findScriptModuleNamed(smc, actionName);
			        		if (sm != null)
			        		{
			        			// A found module is walked in turn, so modules called from its own
			        			// script are collected as well.
			        			fillUsedScriptModulesInScriptModule(caching, sm);
			        		}
			        	}
			        }
			    } catch (Exception e)
			    {
			    	IgnoredException.ignore(e);
			    }
			    // The next search starts at the action's '(' so the same call is not matched
			    // again.
			    index = script.indexOf(PackageHelper.SCRIPT_MODULE_IDENTIFIER_V2, lastIndex);
		    }
		    else{
		    	index = script.indexOf(PackageHelper.SCRIPT_MODULE_IDENTIFIER_V2, index + 1);
		    }
		}
	}
    
    /**
     * Linear, case-sensitive search of the category's modules by name; returns the first match or
     * null.
     */
    protected static ScriptModule findScriptModuleNamed(ScriptModuleCategory category, String value)
    {
        Collection  list = category.getScriptModules();
        Iterator    iter = list.iterator();
        while (iter.hasNext())
        {
            ScriptModule    sm = (ScriptModule) iter.next();
            if (sm.getName().equals(value))
            {
                return sm;
            }
        }
        return null;
    }
    
    /**
     * Method fillUsedScriptModulesInScriptModule.
     * @param list PackageCaching
     * @param sm ScriptModule
     */
    public static void fillUsedScriptModulesInScriptModule(PackageCaching list, 
                                                           ScriptModule sm) throws InterruptedException
    {
    	//first add the scriptmodule
    	boolean added = list.appendObject(sm);
    	// Dedup by id, as in the workflow and policy walks, stops mutual calls between modules
    	// from looping.
    	if (! added) {
    		return;
    	}
    	
        IVSOFactory     factory = (IVSOFactory) sm.getFactory();
        // Only the module's own script is scanned; a module without content is recorded with
        // nothing further walked.
        if (sm.getScriptModuleContent() != null)
        {
        	fillUsedScriptModulesInScript(list, factory, sm.getScriptModuleContent().getScript());
        }
    }
    
    /**
     * find all the elements that are using the element and add them to the list.
     * 
     * @param list list to fill .
     * @param element dunes object.
     * @throws RemoteException 
     * @throws DunesServerException
     * @throws InterruptedException if the operation in interrupted.
     */
	public static void fillAllReferences(Collection<DunesObject> list, IModelObject element) throws RemoteException, DunesServerException, InterruptedException
	{
		// The caller's collection is wrapped, not copied, so results land directly in it and
		// objects already there count as seen and are not appended again.
		PackageCaching caching = new PackageCaching(list);
		fillReferences(caching, element);
	}
	
    /**
     * find all the elements that are using the element and add them to the list.
     * 
     * @param list list to fill .
     * @param element dunes object.
     * @throws RemoteException 
     * @throws DunesServerException
     * @throws InterruptedException if the operation in interrupted.
     */
    public static void fillReferences(PackageCaching list, IModelObject element) throws RemoteException, DunesServerException, InterruptedException
    {
        // Reverse lookup: each kind of object is loaded from the factory and only direct users of
        // element are appended; users of those users are not followed.
        IVSOFactory     factory = (IVSOFactory) element.getFactory();
        Collection      all = null;
        Iterator        iter = null;
        PolicyGeneric   pol;
        Package         pkg;

        // Every workflow is checked, and isUsingElement loads each workflow's content, so this
        // scan touches all workflow content.
        all = factory.findAll("Workflow");
        if (all != null)
        {
	        iter = all.iterator();
	        while (iter.hasNext())
	        {
	            Workflow	workflow = (Workflow) iter.next();
	            if (PackageHelper.isUsingElement(workflow, element))
	            {
	                list.appendObject(workflow);
	            }
	        }
        }

        all = factory.getAllPolicies();
        iter = all.iterator();
        while (iter.hasNext())
        {
            pol = (PolicyGeneric) iter.next();
            if (PackageHelper.isUsingElement(pol, element))
            {
                list.appendObject(pol);
            }
        }
        
        // Policy templates are handled as PolicyGeneric and tested with the policy overload.
        all = factory.findAll("PolicyTemplate");
        if (all != null) {
	        iter = all.iterator();
	        while (iter.hasNext())
	        {
	            pol = (PolicyGeneric) iter.next();
	            if (PackageHelper.isUsingElement(pol, element))
	            {
	                list.appendObject(pol);
	            }
	        }
        }

        all = factory.findAll("ScriptModule");
        if (all != null)
        {
        	iter = all.iterator();
        	while (iter.hasNext())
        	{
        		ScriptModule sm = (ScriptModule) iter.next();
        		if (PackageHelper.isUsingElement(sm, element))
        		{
        			list.appendObject(sm);
        		}
        	}
        }
        
        // A task counts only when element equals the task's workflow.
        all = factory.getAllTasks();
        iter = all.iterator();
        while (iter.hasNext())
        {
            Task task = (Task) iter.next();
            if (PackageHelper.isUsingElement(task, element))
            {
                list.appendObject(task);
            }
        }
        
        all = factory.getAllPackages();
        iter = all.iterator();
        while (iter.hasNext())
        {
            pkg = (Package) iter.next();
            // The package overload needs the factory to load each package element's object before
            // comparing ids.
            if (PackageHelper.isUsingElement(pkg, element, factory))
            {
                list.appendObject(pkg);
            }
        }
    }

    /**
     * recenser all element in attribute that are dunes object or collection.
     * 
     * @param list list to add.
     * @param val value to reccercer.
     * @param factory factory to use.
     * @throws ConvertorException throw is problem in serialisation.
     * @throws InterruptedException if the operation in interrupted.
     */
    private static void fillUsedElementInAttributeValue(PackageCaching list, Object val, IVSOFactory factory) throws ConvertorException, InterruptedException
    {
        // A null value contributes nothing.
        if (val == null)
        {
            //nothing
        } else
        {
            if (val instanceof DunesObject)
            {
                // A model object value is recorded and, only when new, its own sub-elements are
                // followed; an already-seen object stops the recursion.
                boolean added = list.appendObject((DunesObject) val);
                if (added) {
                	fillUsedSubElement(list, (DunesObject) val);
                }
            } else
            {
                // Collections and object arrays are walked item by item, recursing for nested
                // containers; any other value, such as a string or number, is ignored.
                if (val instanceof Collection)
                {
                    Collection<Object>  col = (Collection) val;
                    for (Object object : col)
                    {
                        //recurse.
                        fillUsedElementInAttributeValue(list, object, factory);
                    }
                } else
                {
                    if (val.getClass().isArray())
                    {
                        //we cannot have primitive value.
                        Object[]    objs = (Object[]) val;
                        for (Object object : objs)
                        {
                            //recurse.
                            fillUsedElementInAttributeValue(list, object, factory);
                        }
                    }
                }
            }
        }
    }

    /**
     * check that the attribute is using the element.
     */
    public static boolean isUsingElementInAttribute(Attribute attribute, IModelObject element)
    {
        // A configuration-bound attribute matches a ConfigurationElement by id; if it does not
        // match, the resolved value is still checked below.
        if (attribute.isUsingConfigurationElement())
        {
            if (element instanceof ConfigurationElement)
            {
                //it's attribute real id is in the KIND attribute
                if (element.getId().equals(attribute.getConfigurationElementId()))
                {
                    return true;
                }
            }
        }
        try
        {
            // The value is resolved with the element's factory; if conversion fails the attribute
            // is treated as not using the element.
            Object val = attribute.getValue(element.getFactory());
            if (val == null)
            {
                return false;
            }
            // Match by equals: first the value itself, then each non-null member of a collection
            // or object array.
            if (val.equals(element))
            {
                return true;
            }
            if (val instanceof Collection)
            {
                @SuppressWarnings("unchecked")
				Collection<Object> col = (Collection) val;
                Iterator it = col.iterator();
                while (it.hasNext())
                {
                    Object  object = it.next();
                    if (object != null)
                    {
	                    if (object.equals(element))
	                    {
	                        return true;
	                    }
                    }
                }
            } else
            {
                if (val.getClass().isArray())
                {
                    Object[]    objs = (Object[]) val;
                    for (Object object : objs)
                    {
                    	if (object != null) {
	                        if (object.equals(element))
	                        {
	                            return true;
	                        }
                    	}
                    }
                    return false;
                }
            }
        } catch (ConvertorException e)
        {
            // cannot get the value.
            IgnoredException.ignore(e);
        }

        return false;
    }

    /**
     * Method isUsingElement.
     * @param workflow Workflow
     * @param element IModelObject
     * @return boolean
     */
    public static boolean isUsingElement(Workflow workflow, IModelObject element) throws InterruptedException 
    {
        // Checks run in order (attributes, icon, workflow presentation, then each item) and the
        // first match returns true; content is loaded first so all of them are readable.
        workflow.loadContent();
        if (workflow.getAttributes()!=null && workflow.getAttributes().size()>0) {
        	for(Object attObject : workflow.getAttributes()) {
        		Attribute att = (Attribute) attObject;
                if (isUsingElementInAttribute(att, element)) 
            	{
            		return true;
            	} 
        	}
        }
        
        // A resource element also matches when its id is the workflow's icon id.
        if (element instanceof ResourceElement && element.getId().equals(workflow.getIconId())) {
        	return true;
        }
        
        if (isUsingElementInPresentation(workflow.getPresentation(), element)) {
        	return true;
        }
        
        if (workflow.getWorkflowItems()!=null && workflow.getWorkflowItems().size()>0)
        {
        	for (Object obj : workflow.getWorkflowItems())
        	{
        		WorkflowItem	wi = (WorkflowItem) obj;
        		// For a Workflow target, ids are compared with the link, sub-element and
        		// task-launched workflow ids of each item.
        		if (element instanceof Workflow) {
        			Workflow elementWorkflow = (Workflow) element;
		            if (wi instanceof WorkflowItemLink)
		            {
		                WorkflowItemLink    wil = (WorkflowItemLink) wi;
		                if (elementWorkflow.getId().equals(wil.getLinkedWorkflowId()))
		                {
		                    return true;
		                }
		            }
		            else if (wi instanceof WorkflowItemSubElements)
		            {
		                WorkflowItemSubElements wise = (WorkflowItemSubElements) wi;
		                Collection subs = wise.getWfItemSubElements();
		                if (subs != null)
		                {
		                    for (Object subObj : subs)
		                    {
		                        WorkflowItemSubElement sub = (WorkflowItemSubElement) subObj;
		                        if (elementWorkflow.getId().equals(sub.getLinkedWorkflowId())) {
		                            return true;
		                        }
		                    }
		                }
		            }
		            else if (wi instanceof WorkflowItemTask)
		            {
		                WorkflowItemTask wit = (WorkflowItemTask) wi;
		                if (wit.getLaunchedWorkflowId() != null)
		                {
		                	if( elementWorkflow.getId().equals( wit.getLaunchedWorkflowId() ) ){
		                		return true;
		                	}
		                }
		            }
	        	}
        		else if (element instanceof ScriptModule) {
        			// For a ScriptModule target, a task item names its module as
        			// "category/action"; for example "com.x/doIt" gives category "com.x" and
        			// action "doIt", resolved through ScriptModuleHelper and compared.
        			ScriptModule elementScriptModule = (ScriptModule) element;
        			if (wi instanceof WorkflowItemTask)
                    {
                        WorkflowItemTask    wiTask = (WorkflowItemTask) wi;
                        if (wiTask.getScriptModuleName() != null)
                        {
                            try
			    			{
                            	StringTokenizer tokenizer = new StringTokenizer(wiTask.getScriptModuleName(),"/");
                            	String moduleName = tokenizer.nextToken();
                            	String actionName = tokenizer.nextToken();
                                ScriptModule linked = (ScriptModule)ScriptModuleHelper.findScriptModule((IVSOFactory)element.getFactory(), moduleName,actionName);
                                if (elementScriptModule.equals(linked) == true)
                                {
                                    return true;
                                }
			    			}
			    			catch (Exception e)
			    			{
			    				// A name without '/' makes the second nextToken throw; that error,
			    				// like a failed lookup, is ignored and the item simply does not
			    				// match.
			    				IgnoredException.ignore(e);
			    			}                                
                        }
                    }
        			else if (wi instanceof WorkflowItemInput) {
        				WorkflowItemInput wii = (WorkflowItemInput) wi;
        				// Input-item presentations are only checked when looking for a script
        				// module, while the workflow's own presentation above is checked for every
        				// target type.
        				if (isUsingElementInPresentation(wii.getPresentation(), element)) {
        					return true;
        				}
        			}
        		}
        		
        		// Decision activities and foreach items are checked for every target type through
        		// objectsEqual.
        		if (wi instanceof WorkflowItemDecisionActivity) {
        			ReferenceElement<? extends DunesObject> ref = ((WorkflowItemDecisionActivity)wi).getReferenceElement();
			        IVSOFactory factory = (IVSOFactory) workflow.getFactory(); 
			        DunesObject referencedElement = ref.getReferencedElement(factory);
			        if (objectsEqual(element, referencedElement)) {
			            return true;
			        }
        		}
        		
        		if (wi instanceof WorkflowItemForeach) {
			        IVSOFactory factory = (IVSOFactory) workflow.getFactory();
			        DunesObject referencedElement = ((WorkflowItemForeach)wi).getIterationObject(factory);
			        if (objectsEqual(element, referencedElement)) {
			            return true;
			        }
        		}
        		
                if (wi instanceof WorkflowItemRunnable)
                {
                	// Runnable item scripts are matched by exact text patterns; see
                	// isUsingElementInScript.
                	String script = ((WorkflowItemRunnable) wi).getScriptContent();
			        if (isUsingElementInScript(script, element)) {
			            return true;
			        }
                }
                
        	}
        }
        return false;
    }

	/**
	 * Workflows are compared by id only, so a different instance of the same workflow still
	 * matches; other types use equals, and a null referenced element never matches.
	 */
	private static boolean objectsEqual(IModelObject element, DunesObject referencedElement)
	{
		if (referencedElement instanceof Workflow && element instanceof Workflow)
		{// for workflows, only compare the ids.
			if (referencedElement.getId().equals(element.getId())) {
				return true;
			}
		}
		else if (referencedElement!=null && referencedElement.equals(element)) {
		    return true;
		}
		return false;
	}

    /**
     * Method isUsingElement.
     * @param policy PolicyGeneric
     * @param element IModelObject
     * @return boolean
     */
    public static boolean isUsingElement(PolicyGeneric policy, IModelObject element) throws InterruptedException
    {
        // A policy uses the element through an attribute or through the script of one of its
        // events or its items' events.
        if (policy.getAttributes()!=null && policy.getAttributes().size()>0) {
        	for(Object attObject : policy.getAttributes()) {
        		Attribute att = (Attribute) attObject;
                if (isUsingElementInAttribute(att, element)) 
            	{
            		return true;
            	} 
        	}
        }
        
        // Event descriptors are matched only through their script text here; the workflow id a
        // descriptor may hold is not compared.
        for(Object obj : policy.getEvents())
        {
        	PolicyEventDescriptor   policyEventDescriptor = (PolicyEventDescriptor)obj;
            String  script = policyEventDescriptor.getScript();
            if (isUsingElementInScript(script, element)) {
                return true;
            }
        }
        Collection<PolicyItem>  items = policy.getPolicyItems();
        for(PolicyItem policyItem : items)
        {
        	Collection<PolicyEventDescriptor>	events = policyItem.getEvents();
        	for(PolicyEventDescriptor policyEventDescriptor : events) {
        		String  script = policyEventDescriptor.getScript();
                if (isUsingElementInScript(script, element)) {
                    return true;
                }
            }
        }

        return false;
    }
    
    public static final String SCRIPT_MODULE_IDENTIFIER = "Action";
    /**
     * Call prefixes searched for in script text, each including the opening parenthesis; the
     * scanners and isUsingElementInScript both rely on this exact spelling.
     */
    public static final String SCRIPT_MODULE_IDENTIFIER_V2 = "System.getModule(";
    public static final String WORKFLOW_GET_IDENTIFIER_V2 = "Server.getWorkflowWithId(";
    
    /**
     * Exact substring matching for two spellings only; for category "a.b" and action "run" the
     * patterns are System.getModule("a.b").run( and System.getModule( "a.b" ).run(, so any other
     * spacing is not found.
     */
    public static boolean isUsingElementInScript(String script, IModelObject element) throws InterruptedException {
        if (script==null) {
        	return false;
        }
    
        // Target types other than ScriptModule and Workflow always give false.
        if (element instanceof ScriptModule) {
        	String module = ((ScriptModule) element).getScriptModuleCategory().getName();
                String tofind = SCRIPT_MODULE_IDENTIFIER_V2+"\""+module+"\")."+
                        ((ScriptModule) element).getName() + "(";
                if (script.contains(tofind)) {
                    return true;
                }
                tofind = SCRIPT_MODULE_IDENTIFIER_V2+" "+"\""+module+"\"" + " )." +
                ((ScriptModule) element).getName() + "(";
                if (script.contains(tofind)) {
                    return true;
                }
            }
            else if (element instanceof Workflow) {
                // For workflow id X the patterns are Server.getWorkflowWithId("X") and
                // Server.getWorkflowWithId( "X" ).
                String id = ((Workflow) element).getId();
            	String tofind = WORKFLOW_GET_IDENTIFIER_V2+"\"" + id + "\")";
                if (script.contains(tofind)) {
                    return true;
                }
                tofind = WORKFLOW_GET_IDENTIFIER_V2+" " + "\"" + id + "\"" + " )";
                if (script.contains(tofind)) {
                    return true;
                }
            }
        
        return false;
    }
    
    public static boolean isUsingElement(ScriptModule sm, IModelObject element) throws InterruptedException
    {
        Vector  res = new Vector();
        // The module's content must not be null here; only its script is examined.
        String script = sm.getScriptModuleContent().getScript();
        if ( isUsingElementInScript(script, element))
 	    {
  	        return true;
  	    }
        return false;
    }

    /**
     * Method isUsingElement.
     * @param task Task
     * @param element IModelObject
     * @return boolean
     */
    public static boolean isUsingElement(Task task, IModelObject element)
    {
        // equals is called on element, so a task without a workflow just does not match.
        if (element.equals(task.getWorkflow()))
        {
            return true;
        }
        return false;
    }
    
    /**
     * Method isUsingElement.
     * @param pkg Package
     * @param element IModelObject
     * @return boolean
     */
    public static boolean isUsingElement(Package pkg, IModelObject element, IVSOFactory factory)
    {
    	// Each package element's object is loaded through the factory until one has the same id as
    	// element.
    	Collection elms = (Collection) pkg.getPackageElements();
	    Iterator iter = elms.iterator();
	    while (iter.hasNext())
	    {
	        PackageElement pe = (PackageElement) iter.next();
	        pe.loadObject(factory);
	        if (pe.getObject() instanceof IModelObject)
	        {
	        	IModelObject mo = (IModelObject) pe.getObject();
	        	if (mo.getId().equals(element.getId())) {
	        		return true;
	        	}
	        }
	    }
        return false;
    }
    
    /**
     * A null presentation uses nothing.
     */
    public static boolean isUsingElementInPresentation(Presentation presentation, IModelObject element) {
    	if (presentation!=null) {
    		List<PresentationElement> elements = presentation.getElements();
    		for (PresentationElement pe : elements) {
    			if (isUsingElementInPresentationElement(pe, element)) {
    				return true;
    			}
    		}
    	}
    	return false;
    }
    	
		/**
		 * For a parameter, an ognl qualifier matches a ScriptModule target through
		 * DunesActionCall.isUsedActionCall with category and action name; any other qualifier
		 * named "defaultValue" matches when its content equals the target's URI string. Groups are
		 * searched recursively.
		 */
		private static boolean isUsingElementInPresentationElement(PresentationElement element, IModelObject toFind) {
			if (element instanceof PresentationParameter) {
				Collection<TypeQualifierValue> tqvs = ((PresentationParameter)element).getTypeQualifierValues();
				boolean isActionSearched = toFind instanceof ScriptModule;
				for (TypeQualifierValue tqv : tqvs) {
					if ("ognl".equals(tqv.getKind())) {
						if (isActionSearched) {
							String content = tqv.getContentValue();
							String actionName = ((ScriptModule) toFind).getName();
							String moduleName = ((ScriptModule) toFind).getScriptModuleCategoryName();
							if (content!=null && DunesActionCall.isUsedActionCall(content, moduleName, actionName)) {
								return true;
							}								
						}
					} else {
						if ("defaultValue".equals(tqv.getTypeQualifier().getName())) {
							try {
								// The URI is built per qualifier; an encoding error only skips
								// that qualifier.
								String toFindUri = URIGenerator.toUri(toFind).toString();
								if (toFindUri.equals(tqv.getContentValue())) {
									return true;
								}
							} catch (UnsupportedEncodingException e) {
								IgnoredException.ignore(e);
							}							
						}												
					}
				}
			} else if (element instanceof PresentationGroup) {
				List<PresentationElement> elements = ((PresentationGroup)element).getElements();
				for (PresentationElement subelement : elements) {
					if (isUsingElementInPresentationElement(subelement, toFind)) {
						return true;
					}
				}
			}
			return false;
		}
    
    /**
     * Method checkForUsed.
     * @param toCheck DunesObject
     * @return boolean
     * @throws DunesServerException 
     * @throws RemoteException 
     */
    public static boolean checkForUsed(DunesObject toCheck) throws RemoteException, DunesServerException, InterruptedException
    {
        
    	// Walks forward from every other workflow, policy, template and script module into one
    	// shared cache, then reports whether toCheck appears in it; sharing the cache means each
    	// reachable object is walked once.
    	PackageCaching used = new PackageCaching();
        IVSOFactoryClient   factory = (IVSOFactoryClient) toCheck.getFactory();
        Collection          all;
        Iterator            iter;
        PolicyGeneric       pol;

        all = factory.findAll("Workflow");
        if (all != null)
        {
	        iter = all.iterator();
	        while (iter.hasNext())
	        {
	            Workflow	workflow = (Workflow) iter.next();
	            // Starting points with the same id as toCheck are skipped so it does not count
	            // itself as a user, though it is still found if reached through another object.
	            if (!workflow.getId().equals(toCheck.getId()) )
	            {
	            	PackageHelper.fillUsedWorkflowAndScriptModulesInWorkflow(used, workflow);
	            }
	        }
        }

        all = factory.getAllPolicies();
        if (all != null)
        {
	        iter = all.iterator();
	        while (iter.hasNext())
	        {
	            pol = (PolicyGeneric) iter.next();
	            if (!pol.getId().equals(toCheck.getId()) ){
	            	PackageHelper.fillUsedWorkflowAndScriptModulesInPolicy(used, pol);
	            }
	        }
        }

        all = factory.findAll("PolicyTemplate");
        if (all != null)
        {
	        iter = all.iterator();
	        while (iter.hasNext())
	        {
	            pol = (PolicyGeneric) iter.next();
	            if (!pol.getId().equals(toCheck.getId())) {
	            	PackageHelper.fillUsedWorkflowAndScriptModulesInPolicy(used, pol);
	            }
	        }
        }

        all = factory.findAll("ScriptModule");
        if (all != null)
        {
	        iter = all.iterator();
	        while (iter.hasNext())
	        {
	            ScriptModule sm = (ScriptModule) iter.next();
	            if (!sm.getId().equals(toCheck.getId()) ){
	            	PackageHelper.fillUsedScriptModulesInScriptModule(used, sm);
	            }
	        }
        }
        
        all = factory.getAllTasks();
        if (all != null)
        {
	        iter = all.iterator();
	        while (iter.hasNext())
	        {
	            Task task = (Task) iter.next();
	            // A task whose workflow has toCheck's id marks it used directly, without a walk.
	            if (task.getWorkflow() != null &&
	                toCheck.getId().equals(task.getWorkflow().getId()) )
	            {
	            	used.appendObject(task.getWorkflow());
	            }
	        }
        }
        
        
        // contains compares by id, so any instance with toCheck's id counts.
        if (used.contains(toCheck)) {
            return true;
        }
        
        return false;
    }

    /**
     * Method checkScriptModuleUsed.
     * @param toCheckSm ScriptModule
     * @return boolean
     * @throws DunesServerException 
     * @throws RemoteException 
     */
    public static boolean checkScriptModuleUsed(ScriptModule toCheckSm) throws RemoteException, DunesServerException, InterruptedException 
    {
    	// Same idea for a module, starting from all workflows, policies and templates; a module
    	// reached only from other modules that no workflow or policy reaches is not counted as
    	// used.
    	PackageCaching used = new PackageCaching();
        Collection          all;
        Iterator            iter;
        PolicyGeneric       pol;

        all = ((IVSOFactoryClient) toCheckSm.getFactory()).findAll("Workflow");
        if (all != null)
        {
	        iter = all.iterator();
	        while (iter.hasNext())
	        {
	            Workflow	workflow = (Workflow) iter.next();
	            PackageHelper.fillUsedWorkflowAndScriptModulesInWorkflow(used, workflow);
	            
	        }
        }

        all = ((IVSOFactoryClient) toCheckSm.getFactory()).getAllPolicies();
        iter = all.iterator();
        while (iter.hasNext())
        {
            pol = (PolicyGeneric) iter.next();
            PackageHelper.fillUsedWorkflowAndScriptModulesInPolicy(used, pol);
        }

        all = ((IVSOFactoryClient) toCheckSm.getFactory()).findAll("PolicyTemplate");
        if (all != null)
        {
	        iter = all.iterator();
	        while (iter.hasNext())
	        {
	            pol = (PolicyGeneric) iter.next();
	            PackageHelper.fillUsedWorkflowAndScriptModulesInPolicy(used, pol);
	        }
        }
        if (used.contains(toCheckSm)) {
            return true;
        }
        
        return false;
    }

    /**
     * Any type starting with "Array/" is searchable; otherwise only the six exact names listed
     * match, and a null type gives false.
     */
    public static boolean isAttributeTypeSerchable(String type)
    {
        if (type!=null && type.startsWith("Array/")) {
        	return true;
        }
        
        String  corrects[] = new String[] { "ConfigurationElement", 
                                            "ResourceElement", 
                                            "PolicyTemplate", 
                                            "Policy", 
                                            "Action", 
                                            "Workflow"};
        for (String t : corrects)
        {
            if (t.equals(type))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Per attribute, a configuration binding adds the bound element; otherwise a searchable type
     * has its value resolved and walked. An exception on one attribute is ignored and the next is
     * processed.
     */
    public static void fillUsedConfigurationInAttributes(PackageCaching list, Collection<? extends Attribute> attributes, IVSOFactory factory)
    {
        if (attributes != null)
        {
            for (Attribute attribute : attributes)
            {
            	try {
                    if (attribute.isUsingConfigurationElement())
                    {
                        String refId = attribute.getConfigurationElementId();
                        ConfigurationElement config = factory.getConfigurationElementForId(refId);
                        // A configuration id that resolves to null is dropped, since appendObject
                        // ignores null.
                        list.appendObject(config);
                    } else if (PackageHelper.isAttributeTypeSerchable(attribute.getType()))
                    {
                    	Object val = attribute.getValue(factory);
                        PackageHelper.fillUsedElementInAttributeValue(list, val, factory);
                    }
                	
                }catch(Exception ex)
                {
                	//ignored.
                	IgnoredException.ignore(ex);
                }
            }
        }
    }
    
    /**
     * check witch plugin are used by that dunes element.
     * @param elm dunes element.
     * @return list of plugin used.
     * @throws InterruptedException if the operation in interrupted.
     */
    public static Collection<String> findUsedPlugins(DunesObject elm) throws InterruptedException
    {
    	// Names come back in first-found order with no duplicates, because checkPluginUsage skips
    	// names already present.
    	Vector<String>	names = new Vector<String>();
    	fillUsedPlugin(names, elm);
    	return names;
    }
    
	/**
	 * find all the used plugin in a dunes object.
	 * @param list list to update.
	 * @param elm dunes object.
	 * @throws InterruptedException if the operation in interrupted.
	 */
	private static void fillUsedPlugin(Vector<String> list, DunesObject elm) throws InterruptedException
	{
		// Only the object itself is inspected, not its sub-elements; other types give no plugins.
		if (elm instanceof PolicyGeneric)
		{
		    fillUsedPluginInPolicy(list, (PolicyGeneric) elm);
		} else if (elm instanceof Workflow)
		{
		    fillUsedPluginInWorkflow(list, (Workflow) elm);
		} else if (elm instanceof ScriptModule)
		{
		    fillUsedPluginInScriptModule(list, (ScriptModule) elm);
		} 
	}
	
	/**
	 * The plugin name is the part of the type before the first ':', so "Foo:Bar" gives "Foo"; a
	 * type with no ':' adds nothing, and duplicates are skipped by case-sensitive comparison.
	 */
	public static void checkPluginUsage(Vector<String> list, IParameter parameter)
	{
    	if (parameter!=null && parameter.getType()!=null) {
    		int index = parameter.getType().indexOf(':');
    		if (index != -1) {
    			String pName = parameter.getType().substring(0,index);
    			if (list.contains(pName)==false)
    			{
    				list.add(pName);
    			}
    		}
    	}
	}
	
	/**
	 * find all the plugin in a policy.
	 * @param list list of plugin.
	 * @param policy policy.
	 * @throws InterruptedException if the operation in interrupted.
	 */
    private static void fillUsedPluginInPolicy(Vector<String> list, PolicyGeneric policy) throws InterruptedException
    {
    	// Interruption point: throws InterruptedException if the thread was interrupted,
    	// cancelling the scan.
    	Thread.sleep(1);
        Collection  events = policy.getEvents();
        Iterator    iter = events.iterator();
        while (iter.hasNext())
        {
            PolicyEventDescriptor ped = (PolicyEventDescriptor) iter.next();
            // Binding elements are checked as parameters; a null binding list is skipped.
            Collection<BindingElement> bes = ped.getBindings();
            if (bes != null)
            {
            	for (BindingElement element : bes)
                {
            		checkPluginUsage(list, element);
            	}
            }
        }

        Collection  items = policy.getPolicyItems();
        Iterator    itemIter = items.iterator();
        while (itemIter.hasNext())
        {
            PolicyItem  pi = (PolicyItem) itemIter.next();
            Collection  itemEvents = pi.getEvents();
            Iterator    itemEventIter = itemEvents.iterator();
            while (itemEventIter.hasNext())
            {
                PolicyEventDescriptor ped2 = (PolicyEventDescriptor) itemEventIter.next();
                Collection<BindingElement> bes = ped2.getBindings();
                if (bes != null)
                {
                	for (BindingElement element : bes)
                    {
                		checkPluginUsage(list, element);
                	}
                }
            }
        }
    }

	/**
	 * find all the plugin in a workflow.
	 * @param list list of plugin
	 * @param workflow workflow.
	 * @throws InterruptedException if the operation in interrupted.
	 */
    private static void fillUsedPluginInWorkflow(Vector<String> list, Workflow workflow) throws InterruptedException
    {
    	Thread.sleep(1);
    	// Attributes, input parameters and output parameters are checked in turn.
    	Collection<? extends IParameter> elements = workflow.getAttributes();
    	for (IParameter elm : elements)
		{
			checkPluginUsage(list, elm);
		}
    	elements = workflow.getParameters();
    	for (IParameter elm : elements)
      	{
    		checkPluginUsage(list, elm);
      	}
    	elements = workflow.getOutParameters();
    	for (IParameter elm : elements)
      	{
    		checkPluginUsage(list, elm);
      	}
    }
    
    /**
     * find all the plugin in a script module.
     * @param list list of plugin
     * @param module module.
     */
    private static void fillUsedPluginInScriptModule(Vector<String> list, ScriptModule module)
    {
    	// Only the module's parameters are checked, not its script.
    	Collection<? extends IParameter> elements = module.getParameters();
	    for (IParameter elm : elements)
      	{
	   		checkPluginUsage(list, elm);
     	}
        
    }
    
    /**
     * save all the packageobject in the package.
     * 
     * @param p package to be saved.
     */
    public static Collection<Object> saveAllElements(Package p)
    {
        // Each element's object is saved by type; null objects are skipped and remote or server
        // errors on one element are ignored, so the returned collection lists only objects
        // actually saved.
        Vector<Object> saved = new Vector<Object>();
        if (p.getPackageElements().size() > 0)
        {
            Collection<PackageElement> elements = p.getPackageElements();
            for (PackageElement element : elements)
            {
                if (element.getObject() != null)
                {
                    try
                    {
                        Object o = PackageHelper.savePackageObject(element.getObject());
                        if (o != null)
                        {
                            saved.add(o);
                        }
                    } catch (RemoteException e)
                    {
                    	IgnoredException.ignore(e);
                    } catch (DunesServerException e)
                    {
                    	IgnoredException.ignore(e);
                    }
                }
            }
        }
        return saved;
    }
    
    /**
     * save an package object.
     * 
     * @param obj object to save.
     * @throws DunesServerException dunes server exception
     * @throws RemoteException remote exception
     */
    public static Object savePackageObject(IPackageable obj) throws RemoteException, DunesServerException
    {
        // Each type uses its own save call; any other type returns null, which callers treat as
        // nothing saved.
        if (obj instanceof Workflow)
        {
            Workflow    w = (Workflow) obj;
            w.saveWorkflowContent();
            return w;
        }
        if (obj instanceof PolicyTemplate)
        {
            PolicyTemplate  pt = (PolicyTemplate) obj;
            pt.savePolicyContent();
            return pt;
        }
        if (obj instanceof ConfigurationElement)
        {
            ConfigurationElement    element = (ConfigurationElement) obj;
            element.saveContent();
            return element;
        }
        if (obj instanceof ResourceElement)
        {
            ResourceElement element = (ResourceElement) obj;
            ( (IVSOFactory) element.getFactory()).updateResourceElementWithContent(element, element.getResourceElementContent());
            return element;
        }
        if (obj instanceof ScriptModule)
        {
            ScriptModule    sm = (ScriptModule) obj;
            // the parameters must be loaded before being saved.
            // Becarefull NOT TO DELETE THE FOLLOWING INSTRUCTION.
            sm.getParameters();
            // Parameters are saved before the content update is sent to the factory.
            sm.saveParameters();
            ( ( (IVSOFactory) sm.getFactory()) ).updateScriptModuleWithContent(sm, sm.getScriptModuleContent());
            return sm;
        }
        return null;
    }
    
    /**
     * invalidate and reload all the packageobject in the package.
     * 
     * @param p package to be invalidated.
     */
    public static Collection<Object> invalidateAllElements(Package p)
	{
	    // Objects are invalidated and reloaded; the returned collection holds those whose type is
	    // handled.
	    Vector<Object>	saved = new Vector<Object>();
	    if (p.getPackageElements().size() > 0)
	    {
	        Collection<PackageElement> elements = p.getPackageElements();
	        for (PackageElement element : elements)
	        {
	            if (element.getObject() != null)
	            {
	            	Object o = PackageHelper.invalidatePackageObject(element.getObject());
                    if (o != null)
                    {
                        saved.add(o);
                    }
	            }
	        }
	    }
	    return saved;
	}
    
    /**
     * invalidate and reload a package object.
     * 
     * @param obj object to invalidate.
     */
    public static Object invalidatePackageObject(Object obj)
    {
        if (obj instanceof Workflow)
        {
            Workflow    w = (Workflow) obj;
            // invalidate comes before loadContent so the reload reads fresh data instead of the
            // cached content.
            w.invalidate();
            w.loadContent();
            
            return w;
        }
        if (obj instanceof PolicyTemplate)
        {
            PolicyTemplate  pt = (PolicyTemplate) obj;
            pt.invalidate();
            pt.loadContent();
            return pt;
        }
        if (obj instanceof ScriptModule)
        {
            ScriptModule    sm = (ScriptModule) obj;
            sm.invalidate();
            sm.loadContent();
            return sm;
        }
        if (obj instanceof ConfigurationElement)
        {
        	ConfigurationElement    ce = (ConfigurationElement) obj;
            ce.invalidate();
            ce.loadContent();
            return ce;
        }
        if (obj instanceof ResourceElement)
        {
        	ResourceElement ce = (ResourceElement) obj;
            // Resource elements are only invalidated, not reloaded here.
            ce.invalidate();
            return ce;
        }
        return null;
    }

    /**
     * delete all the packageobject in the package.
     * 
     * @param pkg package whose elements are deleted.
     * @throws AccessRightsException 
     */
    public static Collection deleteAllElements(Package pkg) throws AccessRightsException
    {
        // Remote and server errors skip an element, but an AccessRightsException is not caught, so
        // the first object without edit rights ends the loop with earlier objects already deleted.
        Vector<Object>  deleted = new Vector<Object>();        
        if (pkg.getPackageElements().size() > 0) 
        {
            Collection<PackageElement> elements = pkg.getPackageElements();
            for (PackageElement element : elements)
            {
                if (element.getObject() != null)
                {
                	try {
                		Object o = PackageHelper.deletePackageObject(element.getObject());                        
                		if (o != null) {
                			deleted.add(o);
                		}
                	} catch (RemoteException e) {
                		IgnoredException.ignore(e);
                	} catch (DunesServerException e) {
                		IgnoredException.ignore(e);
                	}
                }
            }
        }
        return deleted;
    }
    
    /**
     * delete an package object.
     * 
     * @param obj object to delete.
     * @throws DunesServerException dunes server exception
     * @throws RemoteException remote exception
     * @throws AccessRightsException 
     */
    public static Object deletePackageObject(Object obj) throws RemoteException, DunesServerException, AccessRightsException
    {
    	// The rights check runs before any deletion; objects that are not IAccessRightsOwner skip
    	// it.
    	if (obj instanceof IAccessRightsOwner) {
			if (! AccessRightsHelper.canEdit((IAccessRightsOwner) obj)) {
				throw new AccessRightsException("Object cannot be deleted,no 'control' access rights");
			}	
        }
        if (obj instanceof Workflow)
        {
            Workflow    w = (Workflow) obj;
            IVSOFactory factory = (IVSOFactory) w.getFactory(); 
			factory.deleteWorkflow(w);
			// After the server delete, the workflow is removed from its category's loaded list so
			// that list matches the server; configuration and resource elements have no such
			// category step.
			w.getWorkflowCategory().getWorkflows().remove(w);
            return w;
        }
        if (obj instanceof PolicyTemplate)
        {
        	PolicyTemplate  pt = (PolicyTemplate) obj;
        	IVSOFactory factory = (IVSOFactory) pt.getFactory(); 
            factory.deletePolicyTempate(pt);
            pt.getPolicyTemplateCategory().getPolicyTemplates().remove(pt);
            return pt;
        }
        if (obj instanceof ScriptModule)
        {
        	ScriptModule sm = (ScriptModule) obj;
        	IVSOFactory factory = (IVSOFactory) sm.getFactory(); 
            factory.deleteScriptModule(sm);
        	sm.getScriptModuleCategory().getScriptModules().remove(sm);
            return sm;
        }
        if (obj instanceof ConfigurationElement)
        {
        	ConfigurationElement ce = (ConfigurationElement) obj;
            IVSOFactory factory = (IVSOFactory) ce.getFactory(); 
        	factory.deleteConfigurationElement(ce);
        	return ce;
        }
        if (obj instanceof ResourceElement)
        {
        	ResourceElement ce = (ResourceElement) obj;
            IVSOFactory factory = (IVSOFactory) ce.getFactory(); 
        	factory.deleteResourceElement(ce);
        	return ce;
        }
        return null;
    }
    
    /**
     * clone a dunes package.
     * 
     * @param other other package.
     * @param result package to update.
     */
    public static void clonePackage(Package other, Package result)
    {
        // Copies name, description, XML content, version and allowed operations onto result; its
        // id is not touched.
        result.setName(other.getName());
        result.setDescription(other.getDescription());
        result.getPackageContent().setXmlContent(other.getPackageContent().getXmlContent());
        result.setVersion(other.getVersion());
        result.setAllowedOperations(other.getAllowedOperations());
    }
    
    /**
     * rebuild the package: every element is added again with its subelements, 
     * duplicated and unresolved elements are removed and the package is saved.
     * 
     * @param pkg package to rebuild.
     */
    public static void rebuildPackage(Package pkg)
    {
    	PackageHelper.rebuildPackage(pkg, null);
    }
    
    /**
     * rebuild the package: every element is added again with its subelements, 
     * duplicated and unresolved elements are removed and the package is saved.
     * a addListener can be provided to have the progression.
     * 
     * @param pkg package to rebuild.
     */
    public static void rebuildPackage(Package pkg, AddElementToPackageListener addListener)
    {
        // The assert only runs when assertions are enabled; otherwise a null package fails on the
        // next line.
        assert pkg != null : "Package argument cannot be null.";
        // Iterating a copy lets addPackageElement add to the package during the loop without
        // disturbing this iteration.
        Collection<PackageElement> elements = new Vector(pkg.getPackageElements());
        Iterator<PackageElement> iter = elements.iterator();
        while (iter.hasNext())
        {
            PackageElement pe = iter.next();
            
            Object o = pe.getObject();
            if (o instanceof DunesObject)
            {
                //this reconstruct also the subelement.
                PackageHelper.addPackageElement(pkg, (DunesObject) o, addListener);
            }
        }
        
        // remove duplicated and unresolved elements.
        Vector<Object>	already = new Vector<Object>();
        
        // Dedup pass over the live collection: the first element for each object (by equals) is
        // kept, later duplicates and elements whose object did not resolve are removed.
        elements = pkg.getPackageElements();
        //synchronize at collection.
        synchronized(elements)
        {
        	Iterator<PackageElement> iter1 = elements.iterator();
	        while (iter1.hasNext())
	        {
	            PackageElement pe = iter1.next();
	            Object o = pe.getObject();
	            if (o != null)
	            {  
	            	if (already.contains(o))
	            	{
	            		iter1.remove();
	            	} else {
	            		already.add(o);
	            	}
	            } else {
	            	iter1.remove();
	            }
	        }
        }
        
        //save the change
        pkg.savePackageContent(null);
    }
    
    /**
     * Same as the three-argument form with no progress listener.
     */
    public static void addPackageElement(Package pack, DunesObject elm)
    {
    	PackageHelper.addPackageElement(pack, elm, null);
    }
    
    /**
     * add the dunesobject and all its subelement to the package.
     * @param pack package to update.
     * @param elm element to add to update.
     */
    public static void addPackageElement(Package pack, DunesObject elm, AddElementToPackageListener addListener)
    { 	
    	
	    // The sub-element set includes elm itself. If interrupted, nothing has been changed yet,
	    // so returning leaves the package as it was.
	    Collection<DunesObject> subs = null;
		try {
			subs = PackageHelper.findUsedSubElement(elm);
		} catch (InterruptedException e) {
			// operation aborted. //no update done. just abort.
			return;
		}
	    if (subs != null)
	    {
        	Iterator<DunesObject>   iter = subs.iterator();
	        while (iter.hasNext())
	        {
                DunesObject duo = iter.next();
        		// Only objects not already in the package are added, and the listener is called
        		// once for each newly added one.
        		if (pack.getPackageElementWithObject(duo)==null)
                {
                    try
                    {
                        PackageElement  element = new PackageElement(duo);
                        pack.addPackageElement(element);
                        if (addListener!=null) {
                        	addListener.onElementAdded(duo);
                        }
                    	//Retrieve the PackageElement in order to save object in cache.
                        pack.getPackageElementWithObject(duo);
                      } catch (UnsupportedEncodingException e)
                    {
                    	IgnoredException.ignore(e);
                    }
                }
	        }
	    }
	    //now deal with the plugin.
	    try
	    {
    		// Plugin names from elm's parameter types are matched case-insensitively against
    		// installed modules and recorded with the installed version.
    		Vector<PackagePluginUsage> usages = new Vector();
	    	Collection<String>	usedPluginNames = PackageHelper.findUsedPlugins(elm);
	    	for (String pn : usedPluginNames)
	    	{
	    		//find the plugin.			
				ModuleInfo[] mis = ((IVSOFactoryClient)elm.getFactory()).getAllModuleInfo();
				for (ModuleInfo info : mis)
		    	{
		    		if (info.getModuleName().equalsIgnoreCase(pn))
		    		{
		    			usages.add(new PackagePluginUsage(info.getModuleName(),info.getModuleVersion()));
		    		}
		    	}
	    	}
	    	//check if it's already used.
			Collection<PackagePluginUsage>	already = pack.getUsedPlugin();
			for (PackagePluginUsage newUsage : usages) {
				boolean	addIt = true;
				// Merge into the package's existing usages: an entry with the same name, ignoring
				// case, is updated in place, and otherwise the new usage is appended.
				for (PackagePluginUsage usage : already) {
					if (newUsage.getPluginName().equalsIgnoreCase(usage.getPluginName())) {
						//same plugin. ok.
						usage.setPluginMinVersion(newUsage.getPluginMinVersion());
						addIt = false;
						break;
					}
				}
				if (addIt) {
					already.add(newUsage);
				}
			}
			// The mutated collection is written back so the package sees the merged usages.
			pack.setUsedPlugin(already);
	    }
	    catch (Exception e)
	    {
	        //server exception can be ignored. 
	    	return;
	    }
    }
    
    /**
     * Use to be able to know if an object has been treated or not.
     */
    public static class PackageCaching
    {
		/**
		 * Visited objects in insertion order; membership is by id through a linear scan, and
		 * getElements hands out this same collection.
		 */
		public Collection<DunesObject> treatedObjects = new Vector<DunesObject>();
		
		/**
		 * Filled on the first getRootScriptModuleCategorys call with whatever factory is passed;
		 * later calls return it regardless of their factory argument.
		 */
		public Collection<ScriptModuleCategory> rootScriptModuleCategorys;
		
		/**
		 * Shares the caller's collection so appended objects go straight into it; objects already
		 * in it count as visited.
		 */
		public PackageCaching(Collection<DunesObject> list)
		{
			if(list == null) {
				throw new NullPointerException("list must be non null");
			}
			this.treatedObjects = list;
		}
		
		public PackageCaching()
		{
			this.treatedObjects = new Vector<DunesObject>();
		}
		
		/**
		 * return the scriptmodule caterogies. and cache them.
		 * 
		 * @param factory factopry to use
		 * @return list.
		 * @throws RemoteException remote exception
		 * @throws DunesServerException dunes exceptions
		 */
	    public Collection<ScriptModuleCategory> getRootScriptModuleCategorys(IVSOFactory factory) throws RemoteException, DunesServerException
	    {
			if (rootScriptModuleCategorys == null)
			{
				rootScriptModuleCategorys = factory.getRootScriptModuleCategorys();
			}
			return rootScriptModuleCategorys;
	    }
		
		/**
		 * Linear scan comparing ids with equals; every recorded object must have a non-null id.
		 */
		public boolean contains(DunesObject toCheckSm)
		{
			Iterator iter2 = treatedObjects.iterator();
			while (iter2.hasNext()) {
				DunesObject obj = (DunesObject) iter2.next();
				if (obj.getId().equals(toCheckSm.getId())) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * The check and the add happen together under the lock, so concurrent appenders cannot
		 * both add the same id. Returns true only for a new object, false for null or a duplicate,
		 * and the fill methods use that to decide whether to recurse.
		 */
		public synchronized boolean appendObject(DunesObject object) {
			if (object!=null) {
				if (contains(object)) {
					return false;
				} else {
					treatedObjects.add(object);
					return true;
				}
			} else {
				return false;
			}
		}
		
		/**
		 * Returns the live collection, not a copy, so later appends show up in it.
		 */
		public Collection<DunesObject> getElements() {
			return treatedObjects;
		}
		
		public int size() {
			return treatedObjects.size();
		}
    }
	
}
