package ch.dunes.model.workflow;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.ModelObjectHandle;
import ch.dunes.model.dunes.DunesObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Extends the DunesObject and contains content information of local and remote subworkflow token.
 * <p>The subWorkflowToken stacks are stored in an XML format.
 */
public class SubWorkflowTokenContent extends DunesObject
{
	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/** Stores the SubWorkflowToken ID. */
	public String subWorkflowTokenId;
		/** Stores the XML with all attributeStacks. */
	public String xmlAttributeStacks;
	
	/**
	 * Contains the attribute stacks. This field is only used as a
	 * value holder field and does not persist. It is used during model<->XML exchange.
	 */
	protected transient List<WorkflowTokenAttributeStack> attributeStacks;
	

	
	/**
	 * Constructor.
	 *
	 * @param id
	 *            the id
	 */
	public SubWorkflowTokenContent(String id)
	{
		super(id);
	}

	/**
	 * For internal use.
	 * 
	 * @param factory
	 *            the object factory.
	 * @param id
	 *            the id of the object
	 */
	public SubWorkflowTokenContent(IObjectFactory factory, String id)
	{
		super(factory, id);
	}
	
	/**
	 * Gets the subWorkflowToken id.
	 * 
	 * @return the subWorkflowToken id
	 */
	public String getSubWorkflowTokenId()
	{
		return this.subWorkflowTokenId;
	}
	
	/**
	 * Sets the subWorkflowToken id.
	 * 
	 * @param aSubWfTokenId
	 *            the associated subWorkflowToken id
	 */
	public void setSubWorkflowTokenId(String aSubWfTokenId)
	{
		this.subWorkflowTokenId = aSubWfTokenId;
	}
	
	/**
	 * @return Returns the name of the class
	 */
	public String getDunesObjectName()
	{
		return "SubWorkflowTokenContent";
	}

	/**
	 * Invalidates this object in order to remove all transient objects.
	 */
	public void invalidate()
	{
		// Only the parsed stacks are dropped. The XML remains and is parsed again on next access.
		this.attributeStacks = null;
	}

	/**
	 * Gets the xml transport format of the attributestack.
	 * @return the xml representation of the attributestack
	 */
	public String getXmlAttributeStacks()
	{
		return this.xmlAttributeStacks;
	}
	
	/**
	 * Sets the xml transport format of the attributestack and rebuilds
	 * the attribute stacks from it.
	 * @param value
	 * 		the value to set
	 */
	public void setXmlAttributeStacks(String value)
	{
		this.xmlAttributeStacks = value;
		
		// Setting the XML rebuilds the in-memory stacks immediately, so the two forms stay in
		// step.
		convertXmlToAttributeStack();
	}
	
	/**
	 * stores the attribute values in the persistence.
	 */
	public void storeAttributes()
	{
		if (this.attributeStacks != null)
		{
			convertAttributeStacksToXml();
		}
	}
	
	/**
	 * converts the xml representation of the attributstack into a list
	 * of attributestacks.
	 */
	private void convertXmlToAttributeStack()
	{
		if (this.xmlAttributeStacks != null)
		{
			XmlWorkflowTokenAttributeReader reader = new XmlWorkflowTokenAttributeReader();
			// The reader fills this object's attributeStacks through the passed reference rather
			// than returning a value.
			reader.loadFromXmlSubContent(this.xmlAttributeStacks, this);
		}
		else
		{
			this.attributeStacks = new ArrayList<WorkflowTokenAttributeStack>(); 
		}
	}
	
	/**
	 * converts the list of attributestacks into the xml representation of
	 * stacks.
	 */
	private void convertAttributeStacksToXml()
	{
		if (this.attributeStacks != null)
		{
			XmlWorkflowTokenAttributeWriter writer = new XmlWorkflowTokenAttributeWriter();
			this.xmlAttributeStacks = writer.getXmlContentFromAttributeStacks(this.attributeStacks);
		}
		else
		{
			// With no stacks in memory, the XML is set to null and the persisted content is lost.
			this.xmlAttributeStacks = null;
		}
	}

	/**
	 * Gets all AttributeStacks for this SubWorkflowToken
	 * @return all attributestacks for token
	 */
	public List<WorkflowTokenAttributeStack> getAttributeStacks()
	{
		if (this.attributeStacks == null)
		{
			convertXmlToAttributeStack();
		}
		return this.attributeStacks;
	}

	/**
	 * Sets all attributeStacks.
	 * 
	 * @param stacks
	 * 		the stacks to set
	 */
	public void setAttributeStacks(List<WorkflowTokenAttributeStack> stacks)
	{
		this.attributeStacks = stacks;
		convertAttributeStacksToXml();
	}

	/**
	 * Pushes the given attributes as a new attribute stack.
	 */
	public void pushAttributesInStack(Collection<WorkflowTokenAttribute> attributes)
	{
		WorkflowTokenAttributeStack stack = new WorkflowTokenAttributeStack();
		stack.setWorkflowAttributes(attributes);
		// Every change is written back to XML at once, so the XML always mirrors the list after a
		// push or pop.
		getAttributeStacks().add(stack);
		convertAttributeStacksToXml();
	}

	/**
	 * Restores the last attributeStack from the stack and returns it
	 * @return the restored attribute stack
	 */
	public Collection<WorkflowTokenAttribute> popAttributesFromStack()
	{
		WorkflowTokenAttributeStack stack;
		Collection<WorkflowTokenAttribute> result = null;
		
		getAttributeStacks();
		// Popping an empty stack returns null and leaves the XML unchanged.
		if(this.attributeStacks != null && this.attributeStacks.size() > 0)
		{
			stack = this.attributeStacks.remove(this.attributeStacks.size()-1);
			result = stack.getWorkflowAttributes();
			convertAttributeStacksToXml();
		}

		return result;
	}

	/**
	 * @return the attributes of the current WorkflowTokenAttributeStack, null if empty.
	 */
	public Collection<WorkflowTokenAttribute> getCurrentAttributeStack()
	{
		WorkflowTokenAttributeStack currentStack;
		if((getAttributeStacks() != null) && (getAttributeStacks().size() > 0))
		{
			// The last element of the list is the top of the stack. It is read without removing
			// it.
			currentStack = this.attributeStacks.get(this.attributeStacks.size()-1);
			return currentStack.getWorkflowAttributes();
		}
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ModelObjectHandle getParentObjectHandle()
	{
		return new ModelObjectHandle("SubWorkflowToken", this.subWorkflowTokenId);
	}

	
}
