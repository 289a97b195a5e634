/*
 * Declares debugger controls for a running workflow: suspending, resuming, stepping, reading
 * script slot entries, evaluating code and applying token attributes.
 */
package ch.dunes.model.debugger;

import ch.dunes.model.workflow.WorkflowTokenAttribute;

import java.util.Collection;
import java.util.List;

public interface DebugControl {

	public void suspend();
	
	public void resume();
	
	public void stepOver();
	
	public void stepInto();
	
	public void stepReturn();

    /**
     * This is the only method here that takes a workflow token id.
     */
    public List<ScriptSlotEntry> getScriptSlotEntries(String workflowTokenId, String elementName);

    public String evalScript(String code);

    public void applyAttributes(Collection<WorkflowTokenAttribute> attributes);

}
