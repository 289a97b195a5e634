/*
 * Groups several sub-workflow calls in one item and keeps them in a collection. Each unnamed entry
 * gets a generated name of the form item followed by the lowest unused number. Setting the owning
 * workflow also pushes it down to every entry, creating an empty collection first if none exists.
 */
package ch.dunes.model.workflow;

import ch.dunes.util.CollectionCopyHelper;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class WorkflowItemSubElements extends WorkflowItem implements
		Serializable {

	private static final long serialVersionUID = 1L;
	
	private Collection<WorkflowItemSubElement> wfItemSubElements; 
	
	public Collection<WorkflowItemSubElement> getWfItemSubElements() {
		return wfItemSubElements;
	}

	public synchronized void setWfItemSubElements(
			Collection<WorkflowItemSubElement> wfItemSubElements) {
		this.wfItemSubElements = wfItemSubElements;
		
		if (this.wfItemSubElements != null)
			for (Iterator<WorkflowItemSubElement> iter = new Vector<>(wfItemSubElements).iterator(); iter.hasNext();) {
				WorkflowItemSubElement wise = iter.next();
				if ( (wise.getName() == null) || (wise.getName().equals("")) ) {
					wise.setName (getNewItemName ()); 
				}
			}
	}
	
	public void addWfItemSubElement (WorkflowItemSubElement subElt) {
		// Created lazily as a Vector on first add.
		if (wfItemSubElements == null) wfItemSubElements = new Vector<WorkflowItemSubElement>();
		wfItemSubElements.add (subElt);
	}

	public void removeWfItemSubElements (WorkflowItemSubElement subElt) {
		if (wfItemSubElements != null) {
			wfItemSubElements.remove (subElt);
		}
	}
	
	@Override
	public Object clone() {
		WorkflowItemSubElements newItem = new WorkflowItemSubElements();
		newItem.setDescription(getDescription());
		newItem.setDisplayName(getDisplayName());
		newItem.setName(getName());
		newItem.setPrototypeId(getPrototypeId());		
		newItem.setLocation(getGraphX(), getGraphY());
		newItem.setOutName(null);
		newItem.setInBinding(CollectionCopyHelper.deepCopy(getInBinding()));
		newItem.setOutBinding(CollectionCopyHelper.deepCopy(getOutBinding()));
		newItem.setWorkflow(null);
		newItem.setContentMode(getContentMode());
		// Setting the copied entries names any entry without a name, using names not yet taken in
		// the copy.
		newItem.setWfItemSubElements(CollectionCopyHelper.deepCopy(getWfItemSubElements()));
		return newItem;
	}

	
	// get first unused name of the form "item<n>"
	// quite inefficient loop
	protected String getNewItemName() {
		// Tries item0, item1 and so on; with entries named item0 and item2 it returns item1.
		String testName;
		int id = 0;
		while (true) {
			testName = "item" + id;
			if (findItemWithName(testName) == null) {
				return testName;
			}
			id++;
		}
	}

	/**
	 * Compares only the entries' own names and returns the first match; a null name yields null
	 * without a search.
	 */
	public WorkflowItem findItemWithName(String n) {
		if (n == null) {
			return null;
		}
		for (Iterator<WorkflowItemSubElement> iter = getWfItemSubElements().iterator(); iter.hasNext();) {
			WorkflowItem wi = iter.next();
			if ((wi.getName() != null) && (wi.getName().equals(n)))
				return wi;
		}
		return null;
	}

	public void setWorkflow(Workflow w) {
		super.setWorkflow(w);
		// The collection is created here so the loop below and later lookups have one to work on.
		if (wfItemSubElements == null)
			wfItemSubElements = new Vector<WorkflowItemSubElement>();
		
		Collection<WorkflowItemSubElement> subs = getWfItemSubElements();
		for (Iterator<WorkflowItemSubElement> iter = subs.iterator(); iter.hasNext();) {
			WorkflowItemSubElement wise = iter.next();
			wise.setWorkflow(w);
		}
		
	}

}
