package ch.dunes.model.dunes;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IObjectFactory;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.StringUtil;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;

/**
 * A ScriptModuleCategory contains various ScriptModule objects.
 * It is used to organize ScriptModule items.
 * 
 * Although it is drawn in a tree representation the hierarchical 
 * structure is completely flattened. This means that always each 
 * ScriptModuleCategory has a parent which may also be null.
 */
public class ScriptModuleCategory extends DunesObject
{
    public final static String OBJECT_NAME = "ScriptModuleCategory";
    
	private static final long serialVersionUID = 1;

	/**
	 * The unique name of the script module category.
	 */
	public String name;

	/**
	 * The description of the script module category.
	 */
	public String description;

	/**
	 * All script modules assigned to this category as a collection.
	 */
	private transient Collection<ScriptModule> scriptModules;

	/**
	 * Only set explicitly; it is not loaded through the factory and invalidate leaves it in place.
	 */
	private transient ScriptModuleCategory parentCategory;

	/**
	 * Constructs a new ScriptModuleCategory object with the given id without an associated {@link ch.dunes.model.IObjectFactory}.
	 */
	public ScriptModuleCategory(String anId)
	{
		super(anId);
	}

	/**
	 * Constructs a new ScriptModuleCategory object with the given id and {@link ch.dunes.model.IObjectFactory}.
	 */
	public ScriptModuleCategory(IObjectFactory aFactory, String anId)
	{
		super(aFactory, anId);
	}

	/**
	 * @return the name of the ScriptModuleCategory
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the name of the ScriptModuleCategory.
	 *
	 * @param value String
	 */
	public void setName(String value)
	{
		// Capped at 100 characters; longer names are cut.
		name = StringUtil.truncate(value, 100);
	}

	/**
	 * @return the description of the ScriptModuleCategory
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * Sets the description of the ScriptModuleCategory.
	 *
	 * @param value String
	 */
	public void setDescription(String value)
	{
		description = StringUtil.truncate(value, 1024);
	}

	/**
	 * Sets the script modules assigned to the category as a collection of ScriptModules
	 * where each script module object is assigned to this category.
	 * 
	 * @param scriptModules  current value
	 */
	public void setScriptModules(Collection<ScriptModule> scriptModules)
	{
		// The collection is kept by reference, and every module in it is pointed back at this
		// category, which also overwrites its category id.
		this.scriptModules = scriptModules;
		if (this.scriptModules == null)
		{
			return;
		}
		Iterator<ScriptModule> iter = scriptModules.iterator();
		while (iter.hasNext())
		{
			ScriptModule sm = iter.next();
			sm.setScriptModuleCategory(this);
		}
	}

	/**
	 * Returns the script modules assigned to the category as a collection of ScriptModules.
	 * @return Collection of ScriptModule
	 */
	public Collection<ScriptModule> getScriptModules()
	{
		if (scriptModules == null)
		{
			try
			{
				// On a remote or server failure the field stays null and null is returned; the
				// next call retries.
				scriptModules = ((IDunesObjectFactory) getFactory()).getScriptModules(this);
				
				// Each loaded module gets this instance as its category, so the modules do not
				// fetch the category again.
				Iterator<ScriptModule> iter = scriptModules.iterator();
				while (iter.hasNext())
				{
					ScriptModule sm = iter.next();
					sm.setScriptModuleCategory(this);
				}
			}
			catch (RemoteException e) { IgnoredException.ignore(e); }
			catch (DunesServerException e) { IgnoredException.ignore(e); }
		}

		return scriptModules;
	}

	/*
	 * (non-Javadoc)
	 * @see ch.dunes.model.IObjectInvalidator#invalidate()
	 */
	public void invalidate()
	{
		super.invalidate();

		scriptModules = null;
	}
	
	/**
	 * @see ch.dunes.model.IDunesObject#getDunesObjectName()
	 */
	public String getDunesObjectName()
	{
        return OBJECT_NAME;
	}
	
	/**
	 * Returns the script module with the given name for this script 
	 * module category object.
	 * 
	 * @param name the name to search for in the available script modules
	 * @return ScriptModule
	 */
	public ScriptModule getScriptModuleWithName(String name)
	{
		// Throws NullPointerException if the modules cannot be loaded, or if any module has a null
		// name. The first exact, case-sensitive match wins.
		Collection<ScriptModule> sms = getScriptModules();
		Iterator<ScriptModule> iter = sms.iterator();
		while (iter.hasNext())
		{
			ScriptModule sm = iter.next();
			if (sm.getName().equals(name))
			{
				return sm;
			}
		}
		return null;
	}
	
    public String toString()
    {
        String displayName = name;
        
        return String.format("<%s @name='%s' @id='%s'>", 
                ((Object)this).getClass().getSimpleName(), 
                displayName, 
                getId());
    }

	public ScriptModuleCategory getParentCategory()
	{
		return parentCategory;
	}

	public void setParentCategory(ScriptModuleCategory parentCategory)
	{
		this.parentCategory = parentCategory;
	}
	
}
