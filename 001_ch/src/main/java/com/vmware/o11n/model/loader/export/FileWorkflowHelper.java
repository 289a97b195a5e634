package com.vmware.o11n.model.loader.export;

import ch.dunes.model.workflow.WorkflowCategory;

/**
 * Converts a '/'-separated category path into a chain of workflow categories.
 */
@Deprecated
public class FileWorkflowHelper
{
	/**
	 * Returns the deepest category; each level links to its parent, e.g. "a/b" gives b whose
	 * parent is a, whose parent is null. The id of each level is its own path ("a/b", "a").
	 */
	public static WorkflowCategory toWorkflowCategory(String path)
	{
		if(path==null)
			throw new NullPointerException("path cannot be null");
		int index;
		String component = null;
		String rest = null;
		index = path.lastIndexOf('/');
		if(index!=-1) {
			component = path.substring(index+1);
			rest = path.substring(0,index);
		} else {
			component = path;
			rest = null;
		}
		WorkflowCategory base = new WorkflowCategory(path);
		base.setName(component);
		WorkflowCategory result = base;
		while(rest!=null) {
			String parentPath = rest;
			index = rest.lastIndexOf('/');
			if(index!=-1) {
				component = rest.substring(index+1);
				rest = rest.substring(0,index);
			} else {
				component = rest;
				rest = null;
			}
			WorkflowCategory newBase = new WorkflowCategory(parentPath);
			newBase.setName(component);
			base.setParentWorkflowCategory(newBase);
			base = newBase;
		}
		// the top level has no parent: set, so that walking up ends there
		base.setParentWorkflowCategory(null);
		return result;
	}
}
