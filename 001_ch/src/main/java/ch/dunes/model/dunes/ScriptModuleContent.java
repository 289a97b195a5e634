package ch.dunes.model.dunes;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.ModelObjectHandle;

/**
 * Holds the script code of a {@link ScriptModule}.
 */
public class ScriptModuleContent extends DunesObject 
implements IDunesObjectContent, IContentApproval
{
	private static final long serialVersionUID = 3;
	
	/**
	 * Reference to script module object which owns this script code.
	 */
	public String scriptModuleId;
	
	/**
	 * The script source code.
	 */
	public String script;
	
	/**
	 * The obfuscation owner of the script.
	 */
	public String obfuscationOwner;
	
	protected transient ContentSignature contentSignature;
	
	/**
	 * Initialize script module content.
	 * 
	 * @param id the id of the content object.
	 */
	public ScriptModuleContent(String id)
	{
		super(id);
	}

	/**
	 * Constructor.
	 * 
	 * @param factory the IObjectFactory to use
	 * @param id the id of the ScriptModuleContent
	 */
	public ScriptModuleContent(IObjectFactory factory, String id)
	{
		super(factory, id);
	}

	/* (non-Javadoc)
     * @see ch.dunes.model.dunes.DunesObject#invalidate()
     */
    public void invalidate() 
    {
        super.invalidate();
 
        // The signature is dropped so the next getContentSignature fetches it again.
        contentSignature = null;
    }

	/**
	 * @return String
	 */
	public String getScriptModuleId() {
		return scriptModuleId;
	}

	/**
	 * Set the scriptModuleId to the given value.
	 * @param scriptModuleId
	 */
	public void setScriptModuleId(String scriptModuleId) {
		this.scriptModuleId = scriptModuleId;
	}

	/**
	 * @return String the script code
	 */
	public String getScript() {
		return script;
	}

	/**
	 * Set the script itself.
	 * @param script the script to set
	 */
	public void setScript(String script) {
		this.script = script;
	}

	/**
	 * @return String
	 */
	public String getObfuscationOwner()
	{
		return obfuscationOwner;
	}
	
	
	/**
	 * Sets the obfuscation owner of the script.
	 * @param oo the obfuscation owner
	 */
	public void setObfuscationOwner(String oo)
	{
		obfuscationOwner = oo;
	}

	/**
	 * @see ch.dunes.model.IDunesObject#getDunesObjectName()
	 */
	public String getDunesObjectName() {
		return "ScriptModuleContent";
	}

    /**
     * @see ch.dunes.model.dunes.IContentApproval#getContentSignature()
     */
    public ContentSignature getContentSignature()
    {
        if (contentSignature == null)
        {
            try
            {
            	// Any failure is swallowed and null is returned; the fetch is retried on the next
            	// call.
            	contentSignature = ((IDunesObjectFactory)getFactory()).getContentSignature(getId());
            }
			catch(Exception ex) {IgnoredException.ignore(ex);}
        }
        
        return contentSignature;
    }

    /**
     * @see ch.dunes.model.dunes.IContentApproval#setContentSignature(ch.dunes.model.dunes.ContentSignature)
     */
    public void setContentSignature(ContentSignature value)
    {
    	contentSignature = value;
        if (contentSignature != null)
        {
        	contentSignature.setDunesObjectId(getId());
        }
    }

    /*
     * (non-Javadoc)
     * @see ch.dunes.model.dunes.IContentApproval#loadContentSignature(ch.dunes.model.IObjectFactory)
     */
    public void loadContentSignature(IObjectFactory factory)
    {
        if (contentSignature == null)
        {
            try
            {
            	contentSignature = ((IDunesObjectFactory)factory).getContentSignature(getId());
            }
			catch(Exception ex) {IgnoredException.ignore(ex);}
        }
    }

    /**
     * @see ch.dunes.model.dunes.IContentApproval#hasContentSignature()
     */
    public boolean hasContentSignature()
    {
        // Reports only the cached value and never triggers a fetch, so call loadContentSignature
        // first to check the stored state.
        return contentSignature != null;
    }

    /**
     * @see ch.dunes.model.dunes.IContentApproval#getDataToSign()
     */
    public byte[] getDataToSign()
    {
        if (script != null)
        {
            // Uses the platform default charset, so the bytes depend on the JVM's encoding. A null
            // script gives null.
            return script.getBytes();
        }
        
        return null;
    }
    
	/**
	 * @see ch.dunes.model.IObjectHolder#getParentObjectHandle()
	 */
	public ModelObjectHandle getParentObjectHandle()
	{
		// Built from scriptModuleId, which is set separately from this object's own id.
		return new ModelObjectHandle("ScriptModule", scriptModuleId);
	}
}
