/*
 * Root model object for one server: it lazily fetches the server's top-level collections from the
 * factory and caches them. Those collections include workflow, script module, policy template,
 * resource and configuration categories, tasks, packages and authorization elements. Most getters
 * swallow fetch errors, leave the cache null and so retry on the next call. invalidate() drops
 * every cache. objectInserted() and objectDeleted() patch only those caches that are already
 * loaded, so an unloaded cache picks up the change on its next fetch. The aggregate getters
 * flatten the category trees into one Vector, and only policy templates and workflows are
 * collected recursively.
 */
package ch.dunes.model;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.ar.AccessRights;
import ch.dunes.model.ar.IAccessRightsOwner;
import ch.dunes.model.authorization.AuthorizationElement;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.configuration.IConfigurationElementFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.resource.IResourceElementFactory;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.task.Task;
import ch.dunes.model.users.VSOUser;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.network.IPHelper;

import com.vmware.o11n.model.server.PluginMarketPlaceInfo;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class ServerDunesObject
	extends DunesObject
    implements IModelObject, IAccessRightsOwner, Serializable
{
    private static final long serialVersionUID = 4L;
 
    /**
     * Fixed id of the server object; setId() ignores its argument and always applies this value.
     */
    public static final String SERVER_ROOT_OBJECT_ID = "_ROOT";
       
    /**
     * Unlike the other caches, this is a final relation object that is never nulled; invalidate()
     * resets it and getRootWorkflowCategorys() reloads it under its own lock.
     */
    private final ModelObjectRelationToMany<WorkflowCategory> m_workflowCategories = new ModelObjectRelationToMany<WorkflowCategory>();
    /**
     * Transient caches where null means "not loaded yet"; they are not serialized, so a
     * deserialized instance fetches them again on first use.
     */
    private transient Collection m_policyTemplateCategories;
    private transient Collection m_tasks;
    private transient Collection m_scriptModuleCategories;
    private transient Collection m_accessRights;
    private transient Collection m_packages;
    private transient Collection m_webViews;
    private transient Collection m_authorizationElements;    
    private transient Collection m_resourceElementCategories;
    private transient Collection m_configurationElementCategories;
    /**
     * Records the outcome of the last setInDebugMode() call and is cleared by invalidate().
     */
    private transient Boolean debugModeEnable;
    /**
     * Only the no-argument constructor creates this, so an instance built with a factory holds
     * null here.
     */
    private PluginMarketPlaceInfo pluginMarketPlaceInfo;
    
    public ServerDunesObject(IObjectFactory factory)
    {
        super(factory, SERVER_ROOT_OBJECT_ID);
    }
    
    public ServerDunesObject()
    {
    	// Delegates with a null factory, so this instance has no factory to fetch through.
    	this(null);
    	this.pluginMarketPlaceInfo = new PluginMarketPlaceInfo();
    }
 
    @Override
    public String getDunesObjectName()
    {
        return "VSOServer";
    }
    
    /**
     * Override to invalidate cache.
     */
    @Override
    public void invalidate()
    {
    	// The superclass is invalidated first, then every local cache is reset so the next getter
    	// call refetches from the factory.
    	super.invalidate();
    	m_workflowCategories.invalidate();
    	m_policyTemplateCategories = null;
    	m_tasks = null;
    	m_resourceElementCategories = null;
    	m_configurationElementCategories = null;
    	m_scriptModuleCategories = null;
    	m_accessRights = null;
    	m_packages = null;
    	m_authorizationElements = null;
    	m_webViews = null;
    	debugModeEnable = null;

		// Invalidate the client cache as well.
    	if (getFactory() instanceof IVSOFactoryClient)
    		((IVSOFactoryClient) getFactory()).clearCache();
    }
 
    public Collection getRootWorkflowCategorys()
	{
    	// Checking, loading and reading all happen under the relation's lock, so two threads
    	// cannot both fetch the categories or see a half-set relation.
    	synchronized (m_workflowCategories)
    	{
	    	if (m_workflowCategories.needLoading())
	    	{
	    		try
	    		{
					// The factory result is cast to List. Remote or server errors are swallowed,
					// and the method returns whatever the relation then holds.
					m_workflowCategories.setElements((List) ((IVSOFactory) getFactory()).getRootWorkflowCategorys());
				}
	    		catch (RemoteException e)
				{
					IgnoredException.ignore(e);
				}
	    		catch (DunesServerException e)
				{
	    			IgnoredException.ignore(e);
				}
	    	}
	    	
			return m_workflowCategories.getElements();
    	}
	}

    public boolean isRootWorkflowCategorysLoaded()
    {
    	// Reports the load state without starting a fetch.
    	return m_workflowCategories.isLoaded();
    }
    
    /**
     * Returns null when the fetch fails, and the next call retries. Callers such as
     * getAllScriptModules check the result for null before iterating it.
     */
    public Collection getRootScriptModuleCategorys()
	{
    	if (m_scriptModuleCategories == null)
    	{
    		try
    		{
    			m_scriptModuleCategories = ((IVSOFactory) getFactory()).getRootScriptModuleCategorys();
    		}
    		catch (RemoteException e)
			{
				IgnoredException.ignore(e);
			}
    		catch (DunesServerException e)
			{
    			IgnoredException.ignore(e);
			}
    	}
		return m_scriptModuleCategories;
	}
    
    public Collection getAllPackages()
	{
    	if (m_packages == null)
    	{
    		try
    		{
    			// Same lazy pattern: a failed fetch leaves the field null, so null is returned and
    			// the next call retries.
    			m_packages = ((IVSOFactory) getFactory()).getAllPackages();
    		}
    		catch (RemoteException e)
			{
				IgnoredException.ignore(e);
			}
    		catch (DunesServerException e)
			{
    			IgnoredException.ignore(e);
			}
    	}
		return m_packages;
	}
    
    public Collection getAllTasks()
	{
    	if (m_tasks == null)
    	{
    		// On failure the field stays null, so the next call tries again.
    		try
    		{
    			// Catches every Exception, including runtime ones, so any failure here yields
    			// null.
    			m_tasks = ((IVSOFactory) getFactory()).getAllTasks();
    		}
    		catch (Exception e)
			{
				IgnoredException.ignore(e);
			}
    	}
		return m_tasks;
	}
	
    @Override
    public IAccessRightsOwner getAccessRightsParent()
    {
        // The server is the top of the hierarchy, so there is no parent to inherit access rights
        // from.
        return null;
    }
    
    @Override
    public ModelObjectHandle getParentObjectHandle()
    {
        return null;
    }
    
    public String getConnectionURL()
    {
		// Only a client-side factory knows the connection URL; any other factory yields null.
		if (getFactory() instanceof IVSOFactoryClient)
		{
			return ((IVSOFactoryClient) getFactory()).getConnectionUrl();
		}
		else
		{
			return null;
		}
    }
   
    /**
     * Returns the currently logged-in user, or null if it cannot be fetched.
     */
    public VSOUser getLoggedUser()
    {
    	// The instanceof check returns null for a factory of another type instead of failing the
    	// cast.
    	if (getFactory() instanceof IVSOFactory)
    	{
	   		try
			{
				return ((IVSOFactory) getFactory()).getVSOUser();
			}
	    	catch (RemoteException e)
	    	{
	    		IgnoredException.ignore(e);
	       	}
			catch (DunesServerException e)
			{
				IgnoredException.ignore(e);
			}
    	}
    	return null;
    }
    
    public Collection getRootPolicyTemplateCategorys()
	{
    	if (m_policyTemplateCategories == null)
    	{
    		try
    		{
    			m_policyTemplateCategories = ((IVSOFactory) getFactory()).getRootPolicyTemplateCategorys();
    		}
    		catch (RemoteException e)
			{
				IgnoredException.ignore(e);
			}
    		catch (DunesServerException e)
			{
    			IgnoredException.ignore(e);
			}
    	}
		return m_policyTemplateCategories;
	}

    public Collection getAllScriptModules()
    {
    	// Collects only the modules held directly by each root category; subcategories are not
    	// visited.
    	Vector result = new Vector();
    	
    	Collection allCategories  = getRootScriptModuleCategorys();
    	// A failed category fetch gives an empty result rather than null.
    	if (allCategories == null)
    		return result;
    	Iterator iter = allCategories.iterator();
    	while(iter.hasNext())
    	{
    		ScriptModuleCategory element = (ScriptModuleCategory) iter.next();
    		Collection scriptModules = element.getScriptModules();
    		if (scriptModules != null)
    			result.addAll(scriptModules);
    	}
    	return result;
    }

    public Collection getAllPolicyTemplates()
    {
    	Vector result = new Vector();
    	    	
    	// Each root category is expanded with appendPolicyTemplates(), which recurses through all
    	// subcategories.
    	Collection allCategories  = getRootPolicyTemplateCategorys();
    	if (allCategories == null)
    		return result;
    	Iterator iter = allCategories.iterator();
    	while(iter.hasNext())
    	{
    		PolicyTemplateCategory element = (PolicyTemplateCategory) iter.next();
    		appendPolicyTemplates(result, element);
    	}
    	return result;
    }
        
    /**
     * Depth-first: a category's own templates come before those of its subcategories. For example,
     * root A holding t1 with subcategory B holding t2 gives [t1, t2].
     */
    private void appendPolicyTemplates(Collection list, PolicyTemplateCategory category)
    {
		Collection policyTemplates = category.getPolicyTemplates();
		if (policyTemplates != null)
			list.addAll(policyTemplates);
		
		Collection allCategories = category.getPolicyTemplateCategorys();
		if (allCategories == null)
			return;
		Iterator iter = allCategories.iterator();
		while (iter.hasNext())
		{
			PolicyTemplateCategory element = (PolicyTemplateCategory) iter.next();
			appendPolicyTemplates(list, element);
		}
    }

    public Collection getAllWorkflows()
    {
    	Vector result = new Vector();
    	
    	// Workflows are gathered depth-first across the whole category tree through
    	// appendWorkflows().
    	Collection allCategories  = getRootWorkflowCategorys();
    	Iterator iter = allCategories.iterator();
    	while(iter.hasNext())
    	{
    		WorkflowCategory element = (WorkflowCategory) iter.next();
    		appendWorkflows(result, element);
    	}
    	return result;
    }
    
    private void appendWorkflows(Collection list, WorkflowCategory category)
    {
		// Unlike the policy-template walk, this has no null checks on the workflow or subcategory
		// collections.
		list.addAll(category.getWorkflows());
		
		Collection allCategories  = category.getWorkflowCategorys();
		Iterator iter = allCategories.iterator();
		while (iter.hasNext())
		{
			WorkflowCategory element = (WorkflowCategory) iter.next();
			appendWorkflows(list, element);
		}
    }
    
    public Collection getAllWorkflowInputs()
    {
    	try
		{
    		// Not cached: every call goes to the factory, and an empty Vector is returned on
    		// failure.
    		return ((IVSOFactory) getFactory()).getAllWorkflowInputs();
		}
    	catch (RemoteException e)
    	{
    		IgnoredException.ignore(e);
       	}
		catch (DunesServerException e)
		{
			IgnoredException.ignore(e);
		}
    	return new Vector();
    }
    
    
    /**
     * Builds "user @ server", e.g. display name "Admin" on host "host1" gives "Admin @ host1". A
     * null user or any exception falls back to the id "_ROOT".
     */
    public String getDisplayName()
    {
    	try
    	{
    		VSOUser user = ((IVSOFactory) getFactory()).getVSOUser();
    		
    		if (user != null)
    			return user.getDisplayName() + " @ " + getServerName();
    	}
    	catch (Exception ex)
    	{
    		IgnoredException.ignore(ex);
    		// fall down below
    	}
    	
    	return getId();
    }
    
    /**
     * The first matching instanceof branch wins, so the order matters for any object that matches
     * more than one type. WorkflowInput is matched but left unhandled, so it never reaches the
     * later branches.
     */
    public void objectInserted(Object object)
    {
    	Collection list = null;
    	
    	if (object instanceof ch.dunes.model.pkg.Package)
    	{
    		insertObjectInList(object, m_packages);
    	}
		else if (object instanceof AccessRights)
		{
			insertObjectInList(object, m_accessRights);
		}
		else if (object instanceof PolicyTemplateCategory)
		{
			insertObjectInList(object, m_policyTemplateCategories);
		}
		else if (object instanceof ScriptModuleCategory)
		{
			insertObjectInList(object, m_scriptModuleCategories);
		}	
		else if (object instanceof Task)
		{
			insertObjectInList(object, m_tasks);
		}	
		else if (object instanceof WorkflowCategory)
		{
			// The cast selects the generic overload that updates the relation object rather than a
			// plain Collection.
			insertObjectInList((WorkflowCategory) object, m_workflowCategories);
		}	
		else if (object instanceof WorkflowInput)
		{
		}	
		else if (object instanceof ResourceElementCategory)
		{
			insertObjectInList(object, m_resourceElementCategories);
		}
		else if (object instanceof ConfigurationElementCategory)
		{
			insertObjectInList(object, m_configurationElementCategories);
		}
        else if (object instanceof AuthorizationElement)
        {
            insertObjectInList(object, m_authorizationElements);
        }
    }
    
    /**
     * A null list is an unloaded cache and is skipped; the contains check under the list's lock
     * keeps a repeated insert from adding a duplicate.
     */
    private void insertObjectInList(Object object, Collection list)
    {
        if (list != null)
        {
          	synchronized (list)
          	{
          		if (! list.contains(object))
          		{
          			list.add(object);
          		}
          	}
        }
    }

    private <T> void insertObjectInList(T object, ModelObjectRelationToMany<T> relation)
    {
    	relation.insertElement(object);
    }
    
    private <T> void deleteObjectInList(T object, ModelObjectRelationToMany<T> relation)
    {
    	relation.removeElement(object);
    }
    
    /**
     * A null list means the cache is not loaded, so there is nothing to remove.
     */
    private void deleteObjectInList(Object object, Collection list)
    {
        if (list != null)
        {
            list.remove(object);
        }
    }
    
    /**
     * Mirrors objectInserted() with the same branch order, removing the object from whichever
     * loaded cache matches its type.
     */
    public void objectDeleted(Object object)
    {
       	Collection list = null;
       	
       	if (object instanceof ch.dunes.model.pkg.Package)
    	{
		   	deleteObjectInList(object, m_packages);
    	}
		else if (object instanceof AccessRights)
		{
			deleteObjectInList(object, m_accessRights);
		}
		else if (object instanceof PolicyTemplateCategory)
		{
			deleteObjectInList(object, m_policyTemplateCategories);
		}
		else if (object instanceof ScriptModuleCategory)
    	{
		   	deleteObjectInList(object, m_scriptModuleCategories);
    	}	
       	else if (object instanceof Task)
    	{
		   	deleteObjectInList(object, m_tasks);
    	}	
    	else if (object instanceof WorkflowCategory)
    	{
    		deleteObjectInList((WorkflowCategory) object, m_workflowCategories);
    	}	
    	else if (object instanceof WorkflowInput)
    	{
    	}	
		else if (object instanceof ResourceElementCategory)
		{
			deleteObjectInList(object, m_resourceElementCategories);
		}
		else if (object instanceof ConfigurationElementCategory)
		{
			deleteObjectInList(object, m_configurationElementCategories);
		}
        else if (object instanceof AuthorizationElement)
        {
            deleteObjectInList(object, m_authorizationElements);
        }
    }
    
    public Collection getRootResourceElementCategorys()
    {
    	if (m_resourceElementCategories == null)
    	{
    		try
    		{
    			// The factory must also implement IResourceElementFactory, or the cast throws.
    			m_resourceElementCategories = ((IResourceElementFactory) getFactory()).getRootResourceElementCategorys();
    		}
    		catch (RemoteException e)
			{
				IgnoredException.ignore(e);
			}
    		catch (DunesServerException e)
			{
    			IgnoredException.ignore(e);
			}
    	}
		return m_resourceElementCategories;
    }
    
    public Collection getRootConfigurationElementCategorys()
    {
    	if (m_configurationElementCategories == null)
    	{
    		try
    		{
    			// The factory must also implement IConfigurationElementFactory; fetch errors leave
    			// the cache null for a retry.
    			m_configurationElementCategories = ((IConfigurationElementFactory) getFactory()).getRootConfigurationElementCategorys();
    		}
    		catch (RemoteException e)
			{
				IgnoredException.ignore(e);
			}
    		catch (DunesServerException e)
			{
    			IgnoredException.ignore(e);
			}
    	}
		return m_configurationElementCategories;
    }
    
    public Collection getAllAuthorizationElements()
    {
        if (m_authorizationElements == null)
        {
            try
            {
               	// Looked up by type name. A null result becomes an empty Vector, so an empty
               	// answer is cached, while an exception leaves the field null so the next call
               	// retries.
               	m_authorizationElements = ((IVSOFactory) getFactory()).findAll("AuthorizationElement");
                
              	if (m_authorizationElements == null)
              	{
              		m_authorizationElements = new Vector();
              	}
            }
            catch (RemoteException e)
            {
                IgnoredException.ignore(e);
            }
            catch (DunesServerException e)
            {
                IgnoredException.ignore(e);
            }
        }
        
        return m_authorizationElements;
    }
        
    @Override
    public void setId(String id)
    {
        // Pins the id so the root object keeps the same identity whatever value is passed in.
        super.setId(SERVER_ROOT_OBJECT_ID);
    }
    
	/**
	 * Get the server name, which is the host part of the connection URL.
	 * If there is no connection URL, return the ID.
	 * 
	 * @return
	 *		the name of the server or its ID.
	 */
    public String getServerName()
    {
		if (getFactory() instanceof IVSOFactoryClient)
		{
			String connection = ((IVSOFactoryClient) getFactory()).getConnectionUrl();
			// Takes element 0 of the parsed connection URL, which is the host part.
			return IPHelper.parseHostAndPort(connection)[0]; // host part
		}
		else
		{
			return getId();
		}
    }
    
    public boolean isInDebugMode()
    {
      	return false;
    }
    
    public void setInDebugMode(boolean flag)
    {
	  	try
		{
	  		((IVSOFactory) getFactory()).setDebugMode(flag);
			// Stored only after the factory call succeeds; any failure records false instead.
			debugModeEnable = flag;
		}
	  	catch (Exception e)
		{
			IgnoredException.ignore(e);
			debugModeEnable = Boolean.FALSE;
		}
    }
    
    

    /**
     * Unlike the other factory calls, exceptions here propagate to the caller.
     */
    public void sendAdminMessage(int mode, String text) throws Exception
    {
    	((IVSOFactory) getFactory()).sendAdminMessage(mode, text);
    }

    
    @Override
    public String toString()
    {
    	// For this class it gives "<ServerDunesObject @name='VSOServer'>". A subclass shows its
    	// own simple name.
    	return String.format("<%s @name='%s'>", getClass().getSimpleName(), getDunesObjectName());
    }

   	public PluginMarketPlaceInfo getPluginMarketPlaceInfo(Locale locale){
   		// The locale argument is not used; the stored field is returned as it is.
   		return this.pluginMarketPlaceInfo;
   	}
}
