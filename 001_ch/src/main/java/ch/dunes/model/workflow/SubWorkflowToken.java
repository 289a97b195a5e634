package ch.dunes.model.workflow;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.ModelObjectHandle;
import ch.dunes.model.ar.IAccessRightsOwner;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.util.ObjectCompare;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A SubWorkflowToken is a special type of token. This class is distinct from
 * the WorkflowToken class since a SubWorkflowToken can be a remote token and
 * does not necessarily have an attached running workflow.
 */
public class SubWorkflowToken extends DunesObject implements IWorkflowTokenAttributeStackHolder
{
	/** Serial version UID */
    private static final long serialVersionUID = 4L;
    
    private static final Logger LOGGER = LoggerFactory.getLogger(SubWorkflowToken.class);
    
	/** Item name of local token. */
	public static final String ITEM_NAME_UNDEFINED = "__item-undefined__";
	/** Item name of finished, complete token. */
	public static final String ITEM_NAME_COMPLETED = "__item-completed__";
	/** XML content for empty sub token content. */
	public static final String EMPTY_ATTRIBUTES = "<atts>" + IdStack.SEPARATOR + "<atts>";
	
	/** Global state of running token. */
	public static final String STATE_RUNNING = "running";
	/** Global state of completed token. */
	public static final String STATE_COMPLETED = "completed";
	/** Global state of failed token. */
	public static final String STATE_FAILED = "failed";
	/** Global state of canceled token. */
	public static final String STATE_CANCELED = "canceled";
	/** Global state of undefined token. */
	public static final String STATE_UNDEFINED = STATE_RUNNING;
	
	/** Global state of running token. */
	public static final String STATE_ACTIVE = STATE_RUNNING;
	/* The global states of the subworkflow token are: 'running',
	 'completed', 'failed' or 'canceled'. This is independent of the
	 workflow token state. */

	/** Id for the corresponding workflow. */
	public String workflowId;

	/** Id of local workflow token unless remote. */
	public String workflowTokenId;

	/** Id of the parent workflow token. */
	public String parentWorkflowTokenId;

	/** Url for server containing remote workflow. */
	public String serverUri;

	/** Current global state. */
	public String globalState;

	/**
	 * Id of Item within parent Token attributes defines the end value of the
	 * subtoken.
	 */
	public String itemName;

	/** Running user name in running subworkflow and user to push token updates. */
	public String runningUserName;

	/** Running user password in running subworkflow and user to push token updates. */
	public String runningPassword;
	
	/** The token content containing content of the subworkflow token. */
	private transient SubWorkflowTokenContent subTokenContent;

	/**
	 * The associated workflow. It is used as a shortcut to the Workflow found
	 * by its workflowID.
	 */
	private transient Workflow workflow;

	/**
	 * The associated local workflow token or null, if this SubWorkflowToken is remote. It is used as a shortcut to the 
	 * WorkflowToken found by its workflowTokenID.
	 */
	private transient WorkflowToken workflowToken;

	/**
	 * The associated parent workflow token. It is used as a shortcut to the
	 * WorkflowToken found by its parentWorkflowTokenID.
	 */
	private transient WorkflowToken parentWorkflowToken;

    /**
     * The constructor.
     *
     * @param anId
     * 	the id of this SubWorkflowToken
     */
    public SubWorkflowToken(String anId) 
    {
    	super(anId);
    }
    
    /**
	 * For internal use.
	 * 
	 * @param factory
	 *            the object factory.
	 * @param id
	 *            the id of the object
	 */
    public SubWorkflowToken(IObjectFactory factory, String id)
    {
    	super(factory, id);
    }
    
    /**
     * Clears the cached transient references.
     */
    public synchronized void invalidate()
    {
    	// All caches are cleared together, so the next getter reloads from the ids instead of
    	// serving stale objects.
    	super.invalidate();
    	subTokenContent = null;
    	workflow = null;
    	workflowToken = null;
    	parentWorkflowToken = null;
    }

    /**
     * The name of the class
     * @return the name of the class without the package name.
     */
    public String getDunesObjectName() 
    {
    	return "SubWorkflowToken";
    }
	
	/**
	 * Returns the state of subworkflow token.
	 * @return state
	 */
	public String getGlobalState() 
	{
		return this.globalState;
	}

	/**
	 * Sets the state of subworkflow token.
	 * @param value
	 * 		the new state value
	 */
	public void setGlobalState(String value) 
	{
		this.globalState = value;
	}
	
	/**
	 * Returns the server URI.
	 * @return serverUri
	 */
	public String getServerUri() 
	{
		return this.serverUri;
	}
	
	/**
	 * Sets the server URI.
	 * @param value
	 * 		the new uri value
	 */
	public void setServerUri(String value) 
	{
		this.serverUri = value;
	}
	
	/**
	 * Returns the item name.
	 * @return itemName
	 */
	public String getItemName() 
	{
		return this.itemName;
	}
	
	/**
	 * Sets the item name.
	 * @param value
	 * 		the new item name value
	 */
	public void setItemName(String value) 
	{
		this.itemName = value;
	}
	
	/**
	 * Gets the ID of the corresponding workflow.
	 * 
	 * @return the ID of the corresponding workflow
	 */
	public String getWorkflowId()
	{
		return this.workflowId;
	}

	/**
	 * Sets the reference ID to the corresponding workflow.
	 * 
	 * @param aWfId
	 *            the reference ID to the corresponding workflow
	 */
	public void setWorkflowId(String aWfId)
	{
		this.workflowId = aWfId;
	}

	/**
	 * Gets the associated workflow.
	 * 
	 * @return the associated workflow
	 */
	public Workflow getWorkflow()
	{
		// A failed lookup is swallowed and leaves the cache null, so every later call retries the
		// lookup.
		if (this.workflow == null && this.workflowId != null)
		{
			try
			{
				IWorkflowFactory factory = (IWorkflowFactory) this.getFactory();
				this.workflow = factory.getWorkflowForId(this.workflowId);
			}
			catch (Exception ex)
			{
				IgnoredException.ignore(ex);
			}
		}
		return this.workflow;
	}

	
	/**
	 * Sets the associated workflow.
	 * 
	 * @param aWf
	 *            the associated workflow
	 */
	public void setWorkflow(Workflow aWf)
	{
		this.workflow = aWf;

		// Passing null clears only the cached object. The id stays, so getWorkflow can reload it.
		if (this.workflow != null)
		{
			this.workflowId = aWf.getId();
		}
	}

	
	/**
	 * Gets the ID of the corresponding workflow token.
	 * 
	 * @return the ID of the corresponding workflow token
	 */
	public String getWorkflowTokenId()
	{
		return this.workflowTokenId;
	}

	/**
	 * Sets the reference ID to the corresponding workflow token.
	 * 
	 * @param aWfTokenId
	 *            the reference ID to the corresponding workflow token
	 */
	public void setWorkflowTokenId(String aWfTokenId)
	{
		this.workflowTokenId = aWfTokenId;
	}

	/**
	 * Gets the associated workflow token.
	 * 
	 * @return the associated workflow token
	 */
	public WorkflowToken getWorkflowToken()
	{
		// Remote tokens have no local workflow token, so this returns null for them, and also when
		// the lookup fails.
		if (this.workflowToken == null && this.workflowTokenId != null)
		{
			try
			{
				IWorkflowFactory factory = (IWorkflowFactory) this.getFactory();
				this.workflowToken = factory.getWorkflowTokenForId(this.workflowTokenId);
			}
			catch (Exception ex)
			{
				IgnoredException.ignore(ex);
			}
		}
		return this.workflowToken;
	}

	/**
	 * Sets the associated workflow token.
	 * 
	 * @param aWfToken
	 *            the associated workflow token
	 */
	public void setWorkflowToken(WorkflowToken aWfToken)
	{
		this.workflowToken = aWfToken;
		if (this.workflowToken != null)
		{
			this.workflowTokenId = aWfToken.getId();
		}
	}
	
	/**
	 * Gets the ID of the corresponding parent workflow token.
	 * 
	 * @return the ID of the corresponding parent workflow token
	 */
	public String getParentWorkflowTokenId()
	{
		return this.parentWorkflowTokenId;
	}

	/**
	 * Sets the reference ID to the corresponding parent workflow token.
	 * 
	 * @param aWfTokenId
	 *            the reference ID to the corresponding parent workflow token
	 */
	public void setParentWorkflowTokenId(String aWfTokenId)
	{
		this.parentWorkflowTokenId = aWfTokenId;
	}

	/**
	 * Gets the associated parent workflow token.
	 * 
	 * @return the associated parent workflow token
	 */
	public WorkflowToken getParentWorkflowToken()
	{
		if (this.parentWorkflowToken == null && this.parentWorkflowTokenId != null)
		{
			try
			{
				IWorkflowFactory factory = (IWorkflowFactory) this.getFactory();
				this.parentWorkflowToken = factory.getWorkflowTokenForId(this.parentWorkflowTokenId);
			}
			catch (Exception ex)
			{
				// Unlike the sibling getters, this failure is logged at debug level.
				LOGGER.debug("Unable to retrieve parent Workflow Token for Token with id:[" + this.getId() + "]", ex);
			}
		}
		return this.parentWorkflowToken;
	}

	/**
	 * Sets the associated parent workflow token.
	 * 
	 * @param aWfToken
	 *            the associated parent workflow token
	 */
	public void setParentWorkflowToken(WorkflowToken aWfToken)
	{
		this.parentWorkflowToken = aWfToken;
		if (this.parentWorkflowToken != null)
		{
			this.parentWorkflowTokenId = aWfToken.getId();
		}
	}
	
	/**
	 * Gets the associated SubWorkflowTokenContent.
	 * 
	 * @return the associated SubWorkflowTokenContent
	 */
	public SubWorkflowTokenContent getSubWorkflowTokenContent()
	{
		// Content is loaded lazily through the factory, which receives this token itself. When
		// loading fails the method returns null, and every later call tries again.
		if (this.subTokenContent == null)
		{
			try
			{
				IWorkflowFactory factory = (IWorkflowFactory) this.getFactory();
				this.subTokenContent = factory.getSubWorkflowTokenContent(this);
			}
			catch (Exception e)
			{
				IgnoredException.ignore(e);
			}
		}
		return this.subTokenContent;
	}

	/* (non-Javadoc)
	 * @see ch.dunes.model.workflow.IWorkflowTokenAttributeStackHolder#getAttributeStacks()
	 */
	public List<WorkflowTokenAttributeStack> getAttributeStacks()
	{
		// Each delegate checks for content first. Without content the reads return null and the
		// writes do nothing.
		if (getSubWorkflowTokenContent() != null)
		{
			return this.subTokenContent.getAttributeStacks();
		}
		else
		{
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see ch.dunes.model.workflow.IWorkflowTokenAttributeStackHolder#getCurrentAttributeStack()
	 */
	public Collection<WorkflowTokenAttribute> getCurrentAttributeStack() 
	{
		if (getSubWorkflowTokenContent() != null)
		{
			return this.subTokenContent.getCurrentAttributeStack();
		}
		else
		{
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see ch.dunes.model.workflow.IWorkflowTokenAttributeStackHolder#storeAttributes()
	 */
	public void storeAttributes() 
	{
		if (getSubWorkflowTokenContent() != null)
		{
			this.subTokenContent.storeAttributes();
		}
	}

	/* (non-Javadoc)
	 * @see ch.dunes.model.workflow.IWorkflowTokenAttributeStackHolder#pushAttributesInStack(java.util.Collection)
	 */
	public void pushAttributesInStack(Collection<WorkflowTokenAttribute> attributes)
	{
		if (getSubWorkflowTokenContent() != null)
		{
			this.subTokenContent.pushAttributesInStack(attributes);
		}
	}

	/* (non-Javadoc)
	 * @see ch.dunes.model.workflow.IWorkflowTokenAttributeStackHolder#popAttributesFromStack()
	 */
	public Collection<WorkflowTokenAttribute> popAttributesFromStack()
	{
		if (getSubWorkflowTokenContent() != null)
		{
			return this.subTokenContent.popAttributesFromStack();
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Initializes new SubWorkflowToken content.
	 * Values, Stack, etc.
	 */
	public void initSubWorkflowTokenContent()
	{
		// A fresh content object is created under this token's own id. Passing null XML below
		// starts it with an empty stack list.
		this.subTokenContent = new SubWorkflowTokenContent(getFactory(), getId());
		this.subTokenContent.setXmlAttributeStacks(null);
	}
	
	/**
	 * Test for remote SubWorkflowToken implementation.
	 * @return true, if remote SubWorkflowToken
	 */
	public boolean isRemote() 
	{
		// A blank or whitespace-only URI counts as local.
		if (this.serverUri == null || this.serverUri.trim().equals(""))
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Returns the running user name of this token (used for remote subworkflowtokens)
	 * 
	 * @return runningUserName
	 */
	public String getRunningUserName()
	{
		return this.runningUserName;
	}

	/**
	 * Sets the running user name of this token.
	 * 
	 * @param value
	 * 		new running name
	 */
	public void setRunningUserName(String value)
	{
		if (!ObjectCompare.equals(this.runningUserName, value))
		{
			this.runningUserName = value;
		}
	}

	/**
	 * Returns the running password of this token (used for remote subworkflowtokens)
	 * 
	 * @return runningPassword
	 */
	public String getRunningPassword()
	{
		if (this.runningPassword == null)
		{
			return null;
		}
		else
		{
			return this.runningPassword;
		}
	}

	/**
	 * Sets the running password of this token.
	 * 
	 * @param value
	 * 		new running password
	 */
	public void setRunningPassword(String value)
	{
		if (!ObjectCompare.equals(this.runningPassword, value))
		{
			this.runningPassword = value;
		}
	}
	
	/* (non-Javadoc)
	 * @see ch.dunes.model.ar.IAccessRightsOwner#getAccessRightsParent()
	 */
	public IAccessRightsOwner getAccessRightsParent()
	{
		IAccessRightsOwner parent = getParentWorkflowToken();
		if (null != parent)
		{
			return parent;
		}
		else
		{
			return super.getAccessRightsParent();
		}
	}

	/* (non-Javadoc)
	 * @see ch.dunes.model.dunes.DunesObject#getParentObjectHandle()
	 */
	public ModelObjectHandle getParentObjectHandle()
	{
		if (getParentWorkflowTokenId() != null)
		{
			return new ModelObjectHandle("WorkflowToken", getParentWorkflowTokenId());
		}
		else
		{
			return super.getParentObjectHandle();
		}
	}
	
	/**
	 * Tells if the specified global state is a finished token (completed, failed or canceled).
	 * @return true if we have a finished token, false otherwise.
	 */
	public boolean isFinishedState()
	{
		// This returns false while globalState is unset. An unset state never counts
		// as finished.
		return (STATE_COMPLETED.equals(globalState) || STATE_FAILED.equals(globalState) || STATE_CANCELED.equals(globalState));
	}
	
	
} // SubWorkflowToken
