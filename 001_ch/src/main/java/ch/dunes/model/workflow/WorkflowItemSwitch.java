/*
 * Models a switch item whose ordered conditions each carry a label naming the workflow item to go
 * to. addCondition and addDefaultCase give each condition an id, and connectOutItem and
 * connectDefaultOutItem later write a target name into the condition with a given id. getOutItems
 * and findItemFor resolve those names through the owning workflow's findItemWithName. The
 * in-binding is always rebuilt from the conditions, and generateScript turns the conditions into
 * an if/else chain that it stores as the item's script content.
 */
package ch.dunes.model.workflow;

import ch.dunes.util.CollectionCopyHelper;
import ch.dunes.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 *
 *  <P> This class represents a work flow switch item.
 * </P>
 *
 */
public class WorkflowItemSwitch extends WorkflowItemRunnable {
	/**
	 * Other conditions are numbered from 1 upwards, so -1 never clashes with them;
	 * connectDefaultOutItem and getDefaultOutItemName find the default case by this id.
	 */
	public static final int DEFAULT_CONDITION_ID = -1;
	private static final long serialVersionUID = 1L;

	//////////////////////// DataField: Conditions, LocalDef: List of ConditionElements
	private List<ConditionElement> conditions = new ArrayList<ConditionElement>();

	public WorkflowItemSwitch() {
	}

	/**
	 * Assigns the id before adding: comparator "6" gets DEFAULT_CONDITION_ID, any other condition
	 * gets one more than the highest id present, so the first is 1 and ids 1, 2, 5 give 6.
	 */
	public ConditionElement addCondition(ConditionElement condition) {
		int id;
		// Since the next id comes from the current maximum, removing the highest condition lets
		// its id be handed out again: with ids 1, 2, 3, removing 3 makes the next id 3.
		if ("6".equals(condition.getComparator())) { //$NON-NLS-1$
			id = DEFAULT_CONDITION_ID;
		} else {
			int maxId = 0;
			for (ConditionElement cnd : conditions) {
				maxId = Math.max(maxId, cnd.getId());
			}
			id = maxId + 1;
		}
		
		condition.setId(id);
		conditions.add(condition);
		return condition;
	}

	/**
	 * The blank label makes getDisconnectedCondition return this condition until connectOutItem
	 * gives it a target name.
	 */
	public ConditionElement addEmptyCondition() {
		ConditionElement condition = new ConditionElement();
		condition.setConditionLabel(""); //$NON-NLS-1$
		return addCondition(condition);
	}

	public void removeCondition(ConditionElement condition) {
		conditions.remove(condition);
	}

	public void removeCondition(int index) {
		conditions.remove(index);
	}

	/**
	 * Keeps the caller's list itself as the live list, so addCondition, addDefaultCase and
	 * removeCondition later change that list, and it must accept changes.
	 */
	public void setConditions(List<ConditionElement> conditions) {
		this.conditions = conditions;
	}

	/**
	 * Read-only view over the live list; changes must go through the add and remove methods, and
	 * the view shows them.
	 */
	public List<ConditionElement> getConditions() {
		return Collections.unmodifiableList(conditions);
	}

	/**
	 * Conditions whose label matches no item in the workflow are dropped, so the result can be
	 * shorter than the condition list; order follows the conditions.
	 */
	public List<WorkflowItem> getOutItems() {
		List<WorkflowItem> outItems = new ArrayList<WorkflowItem>();
		for (ConditionElement element : conditions) {
			WorkflowItem outItem = getWorkflow().findItemWithName(
					element.getConditionLabel());
			if (outItem != null)
				outItems.add(outItem);
		}
		return outItems;
	}
	
	/**
	 * Tests the comparator, the same test addCondition uses to hand out DEFAULT_CONDITION_ID, not
	 * the id itself.
	 */
	public boolean hasDefaultCase(){
		for(ConditionElement el: conditions){
			if("6".equals(el.getComparator())){ //$NON-NLS-1$
				return true;
			}
		}
		return false;
	}

	/**
	 * Ignored because getInBinding derives the binding from the conditions each time, so the
	 * setInBinding call in clone has no effect here.
	 */
	@Override
	public void setInBinding(Collection<BindingElement> binding) {
		//Cannot set
	}

	@Override
	public Collection<BindingElement> getInBinding() {
		// Each condition adds the binding from createBindingElement, skipped when that is null or
		// when names already holds its local name.
		Collection<BindingElement> result = new Vector<BindingElement>();
		Set<String> names = new HashSet<String>();
		if (getConditions() != null) {
			for (ConditionElement ce : getConditions()) {
				BindingElement el = ce.createBindingElement();
				if (el != null && !names.contains(el.getLocalName())) {
					names.add(el.getName());
					result.add(el);
				}
			}
		}
		return result;
	}

	/**
	 * No-op: targets come from the condition labels instead.
	 */
	@Override
	public void setOutItem(WorkflowItem riTarget) {
	}

	@Override
	public WorkflowItem findItemFor(TransitionType type) {
		// the transition value holds the name of the target item
		return getWorkflow().findItemWithName(type.getValue());
	}

	//overrides
	@Override
	public Object clone() {
		// The copy has no workflow, out name or out binding; its conditions come from
		// CollectionCopyHelper.deepCopy instead of sharing this item's list.
		WorkflowItemSwitch other = new WorkflowItemSwitch();
		other.setDescription(getDescription());
		other.setDisplayName(getDisplayName());
		other.setName(getName());
		other.setLocation(getGraphX(), getGraphY());
		other.setOutName(null);
		other.setScriptContent(getScriptContent());
		other.setInBinding(CollectionCopyHelper.deepCopy(getInBinding()));
		other.setOutBinding(null);
		other.setConditions(CollectionCopyHelper.deepCopy(conditions));
		other.setWorkflow(null);
		other.setScriptContent(getScriptContent());
		other.setContentMode(getContentMode());
		other.setItemColor(getItemColor());
		other.setExceptionBindingName(getExceptionBindingName());
		other.setPrototypeId(getPrototypeId());
		return other;
	}

	/**
	 * Only the first condition with a matching id gets the name; an unknown id changes nothing.
	 */
	public void connectOutItem(int id, String name){
		for(ConditionElement condition : conditions){
			if(id == condition.getId()){
				condition.setConditionLabel(name);
				break;
			}
		}
	}
	
	/**
	 * Returns DEFAULT_CONDITION_ID even when no condition carries that id and nothing was
	 * connected.
	 */
	public int connectDefaultOutItem(String name){
		connectOutItem(DEFAULT_CONDITION_ID, name);
		return DEFAULT_CONDITION_ID;
	}
	
	/**
	 * Returns null when no condition has the default id.
	 */
	public String getDefaultOutItemName(){
		for(ConditionElement condition : conditions){
			if(DEFAULT_CONDITION_ID == condition.getId()){
				return condition.getConditionLabel();
			}
		}
		return null;
	}
	
	/**
	 * Returns the first condition with a blank label, or null once every condition has a target.
	 */
	public ConditionElement getDisconnectedCondition(){
		for(ConditionElement condition : conditions){
			if(StringUtil.isBlank(condition.getConditionLabel()))
				return condition;
		}
		return null;
	}

	/**
	 * Adds directly with the fixed id instead of going through addCondition, so calling it twice
	 * gives two default conditions.
	 */
	public void addDefaultCase() {
		ConditionElement defaultCondition = ConditionElement.createAlwaysTrueCondition();
		defaultCondition.setId(DEFAULT_CONDITION_ID);
		conditions.add(defaultCondition);		
	}

	public String generateScript() {
		StringBuilder generatedScript = new StringBuilder();
		generatedScript.append("//Generated by the system, cannot be edited\n"); //$NON-NLS-1$
		for(ConditionElement condition : conditions){
			// Conditions with a blank variable are left out unless their comparator is "6".
			if(StringUtil.isBlank(condition.getVariable()) && !"6".equals(condition.getComparator())) //$NON-NLS-1$
				continue;
			
			// The header ends in a newline, so the first block gets no "else"; each block ends in
			// "}", so every later one is chained, giving "if a {...} else if b {...}".
			if(generatedScript.length() > 0 && generatedScript.charAt(generatedScript.length()-1) == '}')
				generatedScript.append(" else "); //$NON-NLS-1$
			
			generatedScript.append("if "); //$NON-NLS-1$
			generatedScript.append(condition.getScriptComparison());
			generatedScript.append(" {\n"); //$NON-NLS-1$
			generatedScript.append("    return \""+condition.getConditionLabel()+"\";\n}");		 //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		// Overwrites whatever script content the item held before.
		setScriptContent(generatedScript.toString());
		return getScriptContent();
	}
}///:~
