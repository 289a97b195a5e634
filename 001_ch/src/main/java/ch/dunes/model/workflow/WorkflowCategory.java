/*
 * WorkflowCategory is a folder node in a category tree that holds a parent link plus lazily
 * fetched child workflows and child categories from IWorkflowFactory. Loading the children points
 * each one back at this instance, so they share it as their category or parent. Full name and path
 * are computed by FolderUtil from this folder and its parent chain. invalidate drops all three
 * relations so the next access fetches them again.
 */
package ch.dunes.model.workflow;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IFolder;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.ModelObjectHandle;
import ch.dunes.model.ModelObjectRelationToMany;
import ch.dunes.model.ModelObjectRelationToOne;
import ch.dunes.model.ar.IAccessRightsOwner;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.util.StringUtil;

import com.vmware.o11n.model.FolderUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class WorkflowCategory extends DunesObject
	implements
		IFolder {

	private static final long serialVersionUID = 3L;

	public String name;
	public String parentWorkflowCategoryId;
	public String description;
	
	/**
	 * Each relation is also used as the monitor for its own lazy load.
	 */
	private final ModelObjectRelationToMany<Workflow> workflows = new ModelObjectRelationToMany<Workflow>();
	private final ModelObjectRelationToMany<WorkflowCategory> workflowCategories = new ModelObjectRelationToMany<WorkflowCategory>();
	private final ModelObjectRelationToOne<WorkflowCategory> parentWorkflowCategory = new ModelObjectRelationToOne<WorkflowCategory>();

	public WorkflowCategory(String anId) {
		super(anId);
	}

	public WorkflowCategory(IObjectFactory aFactory, String anId) {
		super(aFactory, anId);
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String value) {
		name = StringUtil.truncate(value, 100);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		description = StringUtil.truncate(value, 1024);
	}

	public String getParentWorkflowCategoryId() {
		return parentWorkflowCategoryId;
	}

	public void setParentWorkflowCategoryId(String value) {
		parentWorkflowCategoryId = value;
	}

	public WorkflowCategory getParentWorkflowCategory() {
		// Fetched once and cached. Any failure is ignored, so the result can be null for a root
		// category or after an error.
		synchronized(this.parentWorkflowCategory) {
			if (this.parentWorkflowCategory.needLoading()) {
				try {
					this.parentWorkflowCategory.setObject(((IWorkflowFactory) getFactory()).getParentWorkflowCategory(this));
				} catch (Exception e) {
					IgnoredException.ignore(e);
				}
			}
			return parentWorkflowCategory.getObject();
		}
	}
	
	/**
	 * Keeps parentWorkflowCategoryId in step with the link, and null clears both.
	 */
	public void setParentWorkflowCategory(WorkflowCategory value) {
		synchronized(this.parentWorkflowCategory) {
			parentWorkflowCategory.setObject(value);
			if (value != null) {
				parentWorkflowCategoryId = value.getId();
			} else {
				parentWorkflowCategoryId = null;
			}
		}
	}

	/**
	 * After loading, every workflow is linked back to this category, which also clears each
	 * workflow's cached category path. If any step throws, the elements are set to null instead of
	 * keeping a partial list.
	 */
	public Collection<Workflow> getWorkflows() {
		synchronized(this.workflows) {
            if(this.workflows.needLoading()) {
                try {
                    this.workflows.setElements((List) ((IWorkflowFactory) this.getFactory()).getWorkflows(this));
                    Iterator<Workflow> iter = this.workflows.iterator();
                    while (iter.hasNext()) {
                        Workflow wf = iter.next();
                        wf.setWorkflowCategory(this);
                    }
                } catch (Exception e) {
                    this.workflows.setElements(null);
				}
			}
			return this.workflows.getElements();
		}
	}

	/**
	 * This mirrors getWorkflows. Each loaded subcategory gets this category as its parent, and its
	 * parent id is updated to match.
	 */
	public Collection<WorkflowCategory> getWorkflowCategorys() {
		synchronized(this.workflowCategories) {
            if(this.workflowCategories.needLoading()) {
                try {
                    this.workflowCategories.setElements((List) ((IWorkflowFactory) this.getFactory()).getWorkflowCategorys(this));
                    Iterator<WorkflowCategory> iter = this.workflowCategories.iterator();
                    while (iter.hasNext()) {
                        WorkflowCategory wfCat = iter.next();
                        wfCat.setParentWorkflowCategory(this);
                    }
                } catch (Exception e) {
                    this.workflowCategories.setElements(null);
				}
			}
			return this.workflowCategories.getElements();
		}
	}

    public boolean isWorkflowCategoriesLoaded() {
        return this.workflowCategories.isLoaded();
    }

    public boolean isWorkflowsLoaded() {
        return this.workflows.isLoaded();
    }

	@Override
	public void invalidate() {
        super.invalidate();
        this.workflows.invalidate();
        this.workflowCategories.invalidate();
        this.parentWorkflowCategory.invalidate();
    }

    @Override
    public String getDunesObjectName() {
		return "WorkflowCategory";
	}

    /**
     * Access rights come from the parent category when one loads. A root category falls back to
     * the default in DunesObject.
     */
    @Override
    public IAccessRightsOwner getAccessRightsParent() {
        if (this.getParentWorkflowCategory() != null)
            return this.getParentWorkflowCategory();
        else
            return super.getAccessRightsParent();
    }

    /**
     * Uses the stored parent id without loading the parent. With no id, the handle comes from
     * DunesObject.
     */
    @Override
    public ModelObjectHandle getParentObjectHandle() {
        if (this.getParentWorkflowCategoryId() != null) {
            return new ModelObjectHandle(WorkflowCategory.class.getSimpleName(), this.getParentWorkflowCategoryId());
        } else
            return super.getParentObjectHandle();
    }

    @Override
    public IFolder getParentFolder() {
        return this.getParentWorkflowCategory();
    }

    @Override
    public String getFullName() {
        return FolderUtil.getFullName(this);
    }

    public String getPath() {
        return FolderUtil.getPath(this);
    }

}
