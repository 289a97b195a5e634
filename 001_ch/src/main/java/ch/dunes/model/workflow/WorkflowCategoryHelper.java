/*
 * Builds " / "-separated display paths for a workflow category by walking its parent chain, and
 * resolves a "/"-separated path to a category by descending from the factory's root categories.
 * Each path segment must exactly match a child's name, and the lookup moves down one level per
 * segment.
 */
package ch.dunes.model.workflow;

import ch.dunes.model.IVSOFactory;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class WorkflowCategoryHelper {

	/**
	 * Joins only the ancestors' names, oldest first, leaving out the category itself. For example,
	 * C under B under A gives "A / B", and a root category gives an empty string.
	 */
	public static String getCategoryDisplay(WorkflowCategory root)
	{
		final StringBuffer buffer = new StringBuffer("");
		String catName;

		WorkflowCategory cat = root.getParentWorkflowCategory();
		while (cat != null)
		{
			catName = cat.getName();
			buffer.insert(0, catName);
			cat = cat.getParentWorkflowCategory();
			if (cat != null)
			{
				buffer.insert(0, " / ");
			}
		}

		return buffer.toString();
	}

	/**
	 * Unlike getCategoryDisplay, this starts at the category itself, so C under B under A gives "A
	 * / B / C".
	 */
	public static String getFullCategoryDisplay(WorkflowCategory root)
	{
		final StringBuffer buffer = new StringBuffer("");
		WorkflowCategory cat = root;
		String catName;

		while (cat != null)
		{
			catName = cat.getName();
			buffer.insert(0, catName);
			cat = cat.getParentWorkflowCategory();
			if (cat != null)
			{
				buffer.insert(0, " / ");
			}
		}

		return buffer.toString();
	}

	public static WorkflowCategory getWorkflowCategoryForPath(String path, IVSOFactory factory) throws RemoteException, DunesServerException {
		// String.split drops trailing empty strings but keeps a leading one, so "/A" looks for a
		// root category named "" first.
		final String catElements[] = path.split("/");
		Collection<WorkflowCategory> children = factory.getRootWorkflowCategorys();
		WorkflowCategory retCat = null;

		for (final String catName : catElements) {
			boolean found = false;
			for(final WorkflowCategory cat : children) {
				if (cat.getName().equals(catName))
				{
					found = true;
					children = cat.getWorkflowCategorys();
					retCat = cat;
					break;
				}
			}

			if (found == false)
			{
				// An unmatched segment ends the lookup with null, not with the deepest match
				// found.
				return null;
			}
		}

		return retCat;
	}

	public static WorkflowCategory getOrCreateWorkflowCategoryForPath(String path, IVSOFactory factory) throws RemoteException, DunesServerException {
		final String catElements[] = path.split("/");
		Collection<WorkflowCategory> children = factory.getRootWorkflowCategorys();
		WorkflowCategory retCat = null;

		for (final String catName : catElements) {
			boolean found = false;
			for(final WorkflowCategory cat : children) {
				if (cat.getName().equals(catName))
				{
					found = true;
					children = cat.getWorkflowCategorys();
					retCat = cat;
					break;
				}
			}

			if (found == false)
			{
				// The missing level gets the last matched or created category as its parent, or
				// null at the root level.
				WorkflowCategory newCat = new WorkflowCategory(null, null);
				newCat.setName(catName);
				newCat.setParentWorkflowCategory(retCat);
				retCat = factory.insertWorkflowCategory(newCat);
				// After an insert, children is emptied, so every later segment is created as well.
				children = new Vector<WorkflowCategory>();
			}
		}

		return retCat;
	}

	/**
	 * All workflows in the category and any sub categories
	 */
	public static Collection<Workflow> getAllWorkflowsOfCategory(WorkflowCategory category)
	{
		// Descendants' workflows are added to the collection returned by getWorkflows itself, not
		// to a new one.
		final Collection<Workflow> workflows = category.getWorkflows();
		final Collection<WorkflowCategory> categories = category.getWorkflowCategorys();

		for (final Iterator iter = categories.iterator(); iter.hasNext();)
		{
			final WorkflowCategory currentCategory = (WorkflowCategory) iter.next();
			workflows.addAll(getAllWorkflowsOfCategory(currentCategory));
		}

		return workflows;
	}
}
