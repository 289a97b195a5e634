package ch.dunes.model.workflow;

import ch.dunes.util.CollectionCopyHelper;

/**
 *
 *  <P>
 * This Workflowitem is used to execute scripts within the scripting engine.
 * </P>
 * 
 */
public class WorkflowItemTask extends WorkflowItemRunnable {
	private static final long serialVersionUID = 1L;

	public String scriptModuleName = null; // if a script from a script module
											// is used

	/** The interaction in this task item */
	public String interaction = null;
	
	/** References a workflow launched by the task */
	public String workflowId = null;
	
	/** this item has not been decided ...*/
	public static final String INTERACTION_NONE = ""; //$NON-NLS-1$
	/** input binding has to be provided through an input widget*/
	public static final String INTERACTION_IN = "i"; //$NON-NLS-1$
	/** output binding has to be provided through an output widget*/
	public static final String INTERACTION_OUT = "o"; //$NON-NLS-1$
	/** input and output binding has to be provided through an inout widget*/
	public static final String INTERACTION_IN_OUT = "io"; //$NON-NLS-1$
	/** this item is logging information */
	public static final String INTERACTION_LOG = "l"; //$NON-NLS-1$


	public String getScriptModuleName() {
		return scriptModuleName;
	}

	public void setScriptModuleName(String scriptModuleName) {
		this.scriptModuleName = scriptModuleName;
	}

	@Override
	public Object clone() {
		WorkflowItemTask other = new WorkflowItemTask();
		other.setDescription(getDescription());
		other.setDisplayName(getDisplayName());
		other.setName(getName());
		other.setLocation(getGraphX(), getGraphY());
		other.setOutName(null);
		other.setScriptContent(getScriptContent());
		other.setScriptModuleName(getScriptModuleName());
		other.setLaunchedWorkflowId(getLaunchedWorkflowId());
		other.setInBinding(CollectionCopyHelper.deepCopy(getInBinding()));
		other.setOutBinding(CollectionCopyHelper.deepCopy(getOutBinding()));
		other.setWorkflow(null);
		other.setInteraction(getInteraction());
		other.setContentMode(getContentMode());
		other.setItemColor(getItemColor());
		other.setExceptionBindingName(getExceptionBindingName());
		other.setPrototypeId(getPrototypeId());
		return other;
	}
	
	/**
	* @return the interaction of the item
	*/
	public String getInteraction() {
		return interaction;
	}

	public void setInteraction(String interaction) {
		this.interaction = interaction;
	}
	
	public String getLaunchedWorkflowId() {
		return workflowId;
	}
	
	public void setLaunchedWorkflowId(String workflowId) {
		this.workflowId = workflowId;
	}
	
	/**
	 * The script can be edited only when it comes from neither a script module nor a launched
	 * workflow.
	 */
	public boolean isScriptEditable() {
		return scriptModuleName == null && workflowId == null;
	}
}///:~
