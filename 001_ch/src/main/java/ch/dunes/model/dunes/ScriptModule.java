package ch.dunes.model.dunes;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IOperationsVerifier;
import ch.dunes.model.IPackageable;
import ch.dunes.model.IParameter;
import ch.dunes.model.ModelObjectHandle;
import ch.dunes.model.ar.IAccessRightsOwner;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.xml.XmlScriptModuleWriter;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.StringUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Information of a DuneS script module which are stored in the database.
 */
public class ScriptModule extends DunesObject implements IPackageable, IVersionable, IDunesObjectContentHolder, IOperationsVerifier, ILockable
{
	/**
	 * Name returned by getDunesObjectName; the parent handle built in ScriptModuleContent uses the
	 * same literal, so the two must stay equal.
	 */
	public final static String OBJECT_NAME = "ScriptModule";
	
	private static final long serialVersionUID = 6;
	
	/**
	 * Joins the category and the module name in getActionFullName, and is also the regex
	 * parseFullyQualifiedName splits on, so it must stay a character with no regex meaning.
	 */
	private static final String NAME_SEPARATOR = "/";

	
	/**
	 * A script module in this mode is deprecated.
	 */
	public static final int MODE_DEPRECATED = -1;
	/**
	 * A script module in this mode has been released.
	 */
	public static final int MODE_RELEASE = 0;
	/**
	 * An alpha script module is in an initial development stage.
	 */
	public static final int MODE_ALPHA = 1;
	/**
	 * A beta script module is in a development stage.
	 */
	public static final int MODE_BETA = 2;

	
    /**
     * Purpose values are bit flags tested with a bitwise and, so new values must be powers of two;
     * general is the empty mask with no bit set.
     */
    public static final int ACTION_PURPOSE_GENERAL = 0;
    public static final int ACTION_PURPOSE_WEBVIEW = 1;   // Set if the action can be used for webview
    public static final int ACTION_PURPOSE_PRESENTATION = 2; // Set if the action can be used for presentation

	/**
	 * Runs once when the class loads, before any parameter XML is converted by ScriptModuleHelper.
	 */
	static
	{
		ScriptModuleHelper.init();
	}
	
	/** 
	 * The XML parameter string of the script module. 
	 */
	public String xmlParameterString;
	
	/** 
	 * The unique name (per category) of the script module. 
	 */
	public String name;
	
	/** 
	 * The description of the script module. 
	 */
	public String description;
	
	/** 
	 * The type of value returned by the script module's script. 
	 */
	public String resultType;
	
	/** 
	 * Indicates whether the script module is still under development, locked 
	 * for a specific group, or fully reviewed and accepted.
	 */
	public int mode;
	
	/** 
	 * The id of the category the script module belongs to.
	 */
	public String scriptModuleCategoryId;
	
	/** 
	 * The version number of this script module.
	 */
	public String version;
	
	/**
	 * A bitwisened list of the operations which are allowed for this lockable object.
	 */
	public String allowedOperations;

    /**
     * Stored as an int; isLocked treats only 1 as locked, so any other value set through
     * setLockedAsInt reads as unlocked.
     */
    public int locked = 0;
	
	public int actionPurpose = ACTION_PURPOSE_GENERAL;
	
	protected transient VersionHistory versionHistory;
	
	protected transient boolean versionHistoryLoaded = false;
	
	private transient Collection<ScriptModuleParameter> parameters;
	
	private transient ScriptModuleContent scriptModuleContent;
	
	private transient ScriptModuleCategory scriptModuleCategory;
	
	
	
	/**
	 * Constructs a new ScriptModule object with the given id.
	 * 
     * @param id the id of this ScriptModule
     */
	public ScriptModule(String id)
	{
		super(id);
	}
	
	/**
	 * Construct a ScriptModule with an existing id.
	 * 
     * @param factory the IObjectFactory that is used for communication with the DuneS server
     * @param id the id of this ScriptModule
     */
	public ScriptModule(IObjectFactory factory, String id)
	{
		super(factory, id);
	}
	
	/**
	 * @return the name of the ScriptModule
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * Sets the name of the ScriptModule.
	 *
	 * @param value String
	 */
	public void setName(String value)
	{
		// Capped at 100 characters; longer names are cut, which can make two different inputs end
		// up with the same name.
		name = StringUtil.truncate(value, 100);
	}
	
	/**
	 * Returns the parameters of the ScriptModule in XML format.
	 * 
	 * @return String
	 */
	public String getXmlParameterString()
	{
		return xmlParameterString;
	}
	
	/**
	 * Sets the parameters of the ScriptModule in XML format.
	 * 
	 * @param value String
	 */
	public void setXmlParameterString(String value)
	{
		xmlParameterString = value;
	}
	
	/**
	 * @return the result of the ScriptModule
	 */
	public String getResultType()
	{
		return resultType;
	}
	
	/**
	 * Sets the result of the ScriptModule.
	 *
	 * @param value String
	 */
	public void setResultType(String value)
	{
		resultType = value;
	}
	
	/**
	 * @return the mode of the ScriptModule
	 */
	public int getMode()
	{
		return mode;
	}
	
	/**
	 * Sets the mode of the ScriptModule.
	 *
	 * @param value int
	 */
	public void setMode(int value)
	{
		mode = value;
	}
	
	/**
	 * @return the description of the ScriptModule
	 */
	public String getDescription()
	{
		return description;
	}
	
	/**
	 * Set the description of the ScriptModule to the given value.
	 * 
	 * @param value String
	 */
	public void setDescription(String value)
	{
		// Capped at 1024 characters.
		description = StringUtil.truncate(value, 1024);
	}
	
	/* (non-Javadoc)
	 * @see ch.dunes.model.IObjectInvalidator#invalidate()
	 */
	public void invalidate()
	{
		super.invalidate();
		
		// Cached related objects are dropped so the next getter fetches them again through the
		// factory.
		scriptModuleContent = null;
		scriptModuleCategory = null;
		parameters = null;
		
        if (versionHistory != null) {
            // The history is invalidated before the reference is dropped, and the loaded flag is
            // cleared so the next getVersionHistory reloads it.
            versionHistory.invalidate();
        }
        versionHistory = null;
        versionHistoryLoaded = false;
	}

	/**
	 * Returns the assigned script module content object if existent or attempts 
	 * to fetch it if not available. If no BO for this object exists in the 
	 * persistence layer upon calling this operation null is returned.
	 * Changes to the script itself can only be made through this entity.
	 * 
	 * @return ScriptModuleContent
	 */
	public ScriptModuleContent getScriptModuleContent()
	{
		// Fetched lazily; a remote or server failure is swallowed and leaves the field null, so
		// callers must handle a null result and the fetch is retried on the next call.
		if (scriptModuleContent == null)
		{
			try
			{
				scriptModuleContent = ((IDunesObjectFactory) getFactory()).getScriptModuleContent(this);
			}
			catch (RemoteException e) { IgnoredException.ignore(e); }
			catch (DunesServerException e) { IgnoredException.ignore(e); }
		}
		
		return scriptModuleContent;
	}
	
	/**
	 * @see ch.dunes.model.IDunesObject#getDunesObjectName()
	 */
	public String getDunesObjectName()
	{
        return OBJECT_NAME;
	}
	
	/**
	 * Returns the id of the assigned category object.
	 *
	 * @return String
	 */
	public String getScriptModuleCategoryId()
	{
		return scriptModuleCategoryId;
	}

	/**
	 * Set the ScriptModuleCategory with id value.
	 *
	 * @param value String
	 */
	public void setScriptModuleCategoryId(String value)
	{
		scriptModuleCategoryId = value;
	}

    public ScriptModuleCategory getScriptModuleCategory()
    {
        if (scriptModuleCategory == null)
        {
            try
            {
                // Same lazy pattern as the content: on failure null is returned and the next call
                // retries.
                scriptModuleCategory = ((IDunesObjectFactory) getFactory()).getScriptModuleCategory(this);
            }
            catch (RemoteException e) { IgnoredException.ignore(e); }
            catch (DunesServerException e) { IgnoredException.ignore(e); }
        }
        
        return scriptModuleCategory;
    }

    public void setScriptModuleCategory(ScriptModuleCategory value)
    {
        scriptModuleCategory = value;
        // A null category clears only the cached object; the stored id is kept.
        if (value != null)
        {
            scriptModuleCategoryId = value.getId();
        }
    }
    
	/**
	 * Returns all defined parameter declarations of this script module object.
	 * The list of available parameters is parsed from the parameter string 
	 * on first access.
	 * Parameters must be set through the method setParameters(Collection) 
	 * which automatically updates the corresponding xml string.
	 * 
	 * @return Collection of ScriptModuleParameter
	 */
	public Collection<ScriptModuleParameter> getParameters()
	{
		// Parsed once from xmlParameterString and cached; later changes to the string are not seen
		// until invalidate or loadContent runs loadParameters again.
		if (parameters == null)
		{
			loadParameters();
		}
		
		return parameters;
	}
	
	/**
	 * Sets the given parameters and saves them in the script module parameter 
	 * string. Synchronous update of the parameter string is necessary to 
	 * avoid showing wrong results in future requests.
	 * 
	 * @param ps Collection of ScriptModuleParameter
	 * @return Collection of ScriptModuleParameter
	 */
	public Collection<ScriptModuleParameter> setParameters(Collection<ScriptModuleParameter> ps)
	{
		// The collection is kept by reference and the XML string is regenerated at once, so the
		// two agree right after this call; later changes to the collection need another
		// saveParameters.
		parameters = ps;
		
		saveParameters();
		
		return parameters;
	}
	
	/**
	 * Converts the current parameter collection to its xml representation and 
	 * stores the resulting string in the variable {@link #xmlParameterString}.
	 */
	public void saveParameters()
	{
		if (parameters != null)
		{
			xmlParameterString = ScriptModuleHelper.getXmlStringForParameters(parameters);
		}
		else
		{
			// A null parameter collection is stored as an empty string rather than null.
			xmlParameterString = "";
		}
	}
	
	/**
	 * Updates this script module together with its content through the factory.
	 */
	public void saveContent() throws RemoteException, DunesServerException 
	{
		((IDunesObjectFactory) getFactory()).updateScriptModuleWithContent(this, scriptModuleContent);
	} 

	/**
	 * Parses the parameters from the xml parameter string.
	 */
	private void loadParameters()
	{
		// A null string gives an empty, mutable list; an empty string is handed to the helper to
		// parse.
		if (xmlParameterString != null)
		{
            // Only the empty-string case can print here, since null was already excluded by the
            // outer check.
            if ((xmlParameterString == null) || (xmlParameterString.length() == 0))
            {
                System.out.println("Load action parameters : "+getName());
            }
			parameters = ScriptModuleHelper.getXmlParameterFromString(xmlParameterString);
		}
		else
		{
			parameters = new ArrayList<ScriptModuleParameter>();
		}
	}
	
	/**
	 * Builds signature of the script module consisting of a result type, name 
	 * and list of comma separated arguments.
	 * 
	 * @return String
	 */
	public String getSignature()
	{
		// Example: result type "string", name "run", parameters (number a, string b) give "string
		// run(number a,string b)"; a null result type prints "void".
		StringBuffer buffer = new StringBuffer();
		if (getResultType() != null)
		{
			buffer.append(getResultType());
		}
		else
		{
			buffer.append("void");
		}
		buffer.append(" " + getName() + "(");

		Collection<ScriptModuleParameter> params = getParameters();
		if (params != null && params.size() > 0)
		{
			Iterator<ScriptModuleParameter> iter = params.iterator();
			while (iter.hasNext())
			{
				ScriptModuleParameter smp = iter.next();
				buffer.append("" + smp.getType() + " " + smp.getName());
				if (iter.hasNext())
				{
					buffer.append(",");
				}
			}
		}
		buffer.append(")");
		return buffer.toString();
	}
	
	/**
	 * Returns the version of this script module.
	 * 
	 * @return String
	 */
	public String getVersion()
	{
		return version;
	}
	
	/**
	 * @see ch.dunes.model.IPackageable#getPackageableId()
	 */
	public String getPackageableId()
	{
		// Throws NullPointerException when the category cannot be loaded.
		return getScriptModuleCategory().getName() + "-" + getName();
	}
	
	/**
	 * Sets the version of this script module.
	 * 
	 * @param value String
	 */
	public void setVersion(String value)
	{
		version = value;
	}

	/**
	 * Initializes scriptModuleContent without any information about the script really saved in the database.
	 * This must only be used in cases where it can be asserted that no scriptModuleContent object for this ScriptModule / having this id is present in the database.
	 */
	public void initScriptModuleContent()
	{
		// The content shares this module's id.
		scriptModuleContent = new ScriptModuleContent( getFactory(), getId() );
		scriptModuleContent.setScript( null );
	}

	public void loadContent()
	{
		// Parameters are parsed again after the content is loaded, replacing any cached parameter
		// collection.
		loadContent( getFactory() );
		loadParameters();
	}

	/**
	 * @see ch.dunes.model.dunes.IDunesObjectContentHolder#loadContent(ch.dunes.model.IObjectFactory)
	 */
	public void loadContent(IObjectFactory factory)
	{
		if (scriptModuleContent == null)
		{
		    try
		    {
		        scriptModuleContent = ((IDunesObjectFactory)factory).getScriptModuleContent(this);
		    }
			catch (RemoteException e) { IgnoredException.ignore(e); }
			catch (DunesServerException e) { IgnoredException.ignore(e); }
		}
	}
	
	/**
	 * Fills this script module object values, including the script and 
	 * obfuscation owner of the attached content, from the values of the given object.
	 * 
	 * @param values
	 */
	public void fillFrom(ScriptModule values)
	{
		this.xmlParameterString = values.xmlParameterString;
		this.name = values.name;
		this.description = values.description;
		this.resultType = values.resultType;
		this.mode = values.mode;
		this.version = values.version;
		
		// Both modules' content is loaded on demand; if either cannot be loaded, this throws
		// NullPointerException after the scalar fields are already copied. The category id, lock
		// state, purpose and allowed operations are not copied.
		this.getScriptModuleContent().setScript( values.getScriptModuleContent().getScript() );
		this.getScriptModuleContent().setObfuscationOwner( values.getScriptModuleContent().getObfuscationOwner() );
	}
	
	/**
	 * @see ch.dunes.model.dunes.DunesObject#getAccessRightsParent()
	 */
	public IAccessRightsOwner getAccessRightsParent()
	{
		return getScriptModuleCategory();
	}
	
	/**
	 * @see ch.dunes.model.IObjectHolder#getParentObjectHandle()
	 */
	public ModelObjectHandle getParentObjectHandle()
	{
		// Built from the stored id only, so it works without loading the category.
		return new ModelObjectHandle("ScriptModuleCategory", getScriptModuleCategoryId());
	}

    /**
     * @see ch.dunes.model.dunes.IVersionable#getVersionHistory()
     */
    public VersionHistory getVersionHistory()
    {
        loadVersionHistory(getFactory());
        return versionHistory;
    }

    /**
     * @see ch.dunes.model.dunes.IVersionable#getVersionContent()
     */
    public String getVersionContent()
    {
        return XmlScriptModuleWriter.getXmlString(this);
    }

	/**
	 * @see ch.dunes.model.dunes.IDunesObjectContentHolder#setVersionHistory(ch.dunes.model.dunes.VersionHistory)
	 */
	public void setVersionHistory(VersionHistory value) {
		this.versionHistory = value;
		if (this.versionHistory != null) {
			versionHistory.setDunesObjectId(getId());
		}
		// Marks the history as loaded even for null, so a null set here is not replaced by a later
		// fetch.
		versionHistoryLoaded = true;
	}

	/**
	 * @see ch.dunes.model.dunes.IDunesObjectContentHolder#getDunesObjectContent()
	 */
	public IDunesObjectContent getDunesObjectContent() {
		return getScriptModuleContent();
	}

    /**
     * @see ch.dunes.model.dunes.IDunesObjectContentHolder#loadVersionHistory()
     */
    public void loadVersionHistory(IObjectFactory factory) {
        // The flag is set only on success, so after a failure the next call tries again and
        // versionHistory stays as it was.
        if (versionHistoryLoaded == false) {
            try {
                versionHistory = ((IDunesObjectFactory) factory).getVersionHistory(getId());
                versionHistoryLoaded = true;
            }
            catch (Exception e) { IgnoredException.ignore(e); }
        }
    }

	/**
	 * @see ch.dunes.model.dunes.IDunesObjectContentHolder#setDunesObjectContent(ch.dunes.model.dunes.IDunesObjectContent)
	 */
	public void setDunesObjectContent(IDunesObjectContent content) {
		// Throws ClassCastException if the content is of any other type.
		this.scriptModuleContent =(ScriptModuleContent) content;
	}

	public String getAllowedOperations() {
		return allowedOperations;
	}

	public void setAllowedOperations(String allowedOperations) {
		this.allowedOperations = allowedOperations;
	}

	public void setLocked(boolean locked) {
        this.locked = (locked ? 1 : 0);
	}

	public boolean isLocked() {
        if (locked == 1)
        {
            return true;
        }
        else
        {
            return false;
        }
	}

    public void setLockedAsInt( int locked )
    {
        this.locked = locked;
    }

    public int getLockedAsInt()
    {
        return locked;
    }
    
    public boolean checkDuplicateParameterName( IParameter original, String newName )
    {
        boolean retVal = true;
        // Checks only parameters already loaded; if none are cached, every name is accepted. The
        // original is compared by identity, so renaming a parameter to its own name passes.
        if( parameters != null )
        {
            for( IParameter param : parameters )
                if( (param != original) && (param.getName().equals(newName)))
                {
                    retVal = false;
                    break;
                }
        }
        
        return retVal;
    }
    
	public int getActionPurpose()
	{
		return this.actionPurpose;
	}
	
	public void setActionPurpose(int purpose)
	{
		this.actionPurpose = purpose;
	}
	
	public boolean isActionForPresentation()
	{
		// Example: a purpose of 3 is both web and presentation, 1 is web only, and 0 is neither.
		return ((actionPurpose & ACTION_PURPOSE_PRESENTATION) > 0);
	}
	
	public boolean isActionForWeb()
	{
		return ((actionPurpose & ACTION_PURPOSE_WEBVIEW) > 0);
	}
	
	public void addActionPurposeToMask(int actionPurposeMask)
	{
		this.actionPurpose |= actionPurposeMask;
	}
	
	public void removeActionPurposeToMask(int actionPurposeMask)
	{
		// Clears exactly the bits in the mask and leaves the other flags as they are.
		this.actionPurpose &= ~actionPurposeMask;
	}

    public String getActionFullName()
    {
        StringBuilder actionFullName = new StringBuilder();
        ScriptModuleCategory cat = getScriptModuleCategory();
        // Without a category only the bare name is returned, e.g. "run" instead of "cat/run".
        if(cat != null)
        {
            
            actionFullName.append(cat.getName()).append(NAME_SEPARATOR);
        }
        return actionFullName.append(name).toString();

    }
    
    public String getScriptModuleCategoryName()
    {
        // Throws NullPointerException when the category cannot be loaded, unlike
        // getActionFullName.
        return getScriptModuleCategory().getName();
    }
    
    /**
     * Utility method for parsing fully qualified script module names.
     * @param fqn
     * @return The splitted fqn into an string array. On place
     *         0 the category is expected, on place 1 the actual
     *         script module name.
     *         
     * @throws IllegalArgumentException in case of an invalid fqn name.
     */
    public static String[] parseFullyQualifiedName(String fqn)
    {
        if (fqn == null)
            throw new IllegalArgumentException("The fqn parameter can not be null!");

        // Example: "cat/run" gives ["cat","run"]; "run" and "a/b/c" are rejected. String.split
        // drops trailing empty strings, so "cat/" splits to one part and is rejected too.
        String[] scriptModuleQualifiers = fqn.split(NAME_SEPARATOR);
        
        if (scriptModuleQualifiers.length == 2)
            return scriptModuleQualifiers;
        
        throw new IllegalArgumentException("Invalid ScriptModule FQN " + fqn);
    }
    
    @Override
    public String toString()
    {
        String displayName = name;
        // The category-qualified name is used only with a client factory; any failure while
        // loading it falls back to the bare name.
        if( getFactory() instanceof IVSOFactoryClient )
        {
            try
            {
                displayName = getActionFullName();
            }
            catch( Exception e )
            {
                displayName = name;
            }
        }
        
        return String.format("<%s @name='%s' @id='%s'>", 
                ((Object)this).getClass().getSimpleName(), 
                displayName == null ? "null" : displayName,
                getId() == null ? "null" : getId());
    }
}
