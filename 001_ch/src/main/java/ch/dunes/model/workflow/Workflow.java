/*
 * Represents a workflow model object whose real definition is an XML document held in a separately
 * loaded content object. That XML is fetched from the factory on first access and parsed by
 * XmlWorkflowContentReader into items, notes, parameters and attributes on this object, and
 * XmlWorkflowContentWriter saves it back. Category, tasks, tokens and version history are also
 * fetched lazily and cached in fields that invalidate() clears, so the next access reloads them.
 * Each relation object serves as the lock for its own loading, items and notes use
 * getAccessLock(), and tokens and the category path use the instance monitor.
 */
package ch.dunes.model.workflow;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.Attribute;
import ch.dunes.model.ICategoryPath;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IOperationsVerifier;
import ch.dunes.model.IPackageable;
import ch.dunes.model.IParameter;
import ch.dunes.model.ModelObjectHandle;
import ch.dunes.model.ModelObjectRelationToMany;
import ch.dunes.model.ModelObjectRelationToOne;
import ch.dunes.model.ar.IAccessRightsOwner;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IDunesObjectContent;
import ch.dunes.model.dunes.IDunesObjectContentHolder;
import ch.dunes.model.dunes.IDunesObjectFactory;
import ch.dunes.model.dunes.ILockable;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.model.task.ITaskFactory;
import ch.dunes.model.task.Task;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.StringUtil;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class Workflow extends DunesObject
	implements
		IPackageable,
		IVersionable,
        IDunesObjectContentHolder,
        IOperationsVerifier,
        ILockable,
        ICategoryPath {

	private static final long serialVersionUID = 10L;
    public static final String XML_NAMESPACE = "http://vmware.com/vco/workflow";
    /**
     * Separator between an outer item name and an inner item name, as in "item3$inner1";
     * findItemWithName splits on a literal "$" rather than reading this constant.
     */
    public static final String INNER_ITEM_NAME_PREFIX = "$";
    /**
     * restartMode defaults to MODE_RESTART, and shouldRestart() is true only for that exact value.
     */
    public static final int MODE_DONOT_RESTART = 0;
    public static final int MODE_RESTART = 1;

    /**
     * resumeFromFailedMode starts at RESUME_FROM_FAILED_DEFAULT; its setter stores any int without
     * checking it against these three values.
     */
    public static final int RESUME_FROM_FAILED_DEFAULT = 0;
    public static final int RESUME_FROM_FAILED_ENABLED = 1;
    public static final int RESUME_FROM_FAILED_DISABLED = 2;
    
    public String workflowCategoryId;
    public String m_name;
    public String objectName;
    public String description;
    public String version;
    public String allowedOperations;
    public String referenceTypes;
    public String iconId;
    /**
     * Stored as an int; isLocked() tests for exactly 1, so any other value set through
     * setLockedAsInt reads as unlocked.
     */
    public int locked = 0;
    public int restartMode = MODE_RESTART;

    protected transient VersionHistory versionHistory;
    /**
     * Kept apart from versionHistory so that a history which was fetched or set as null still
     * counts as loaded and is not fetched again.
     */
    protected transient boolean versionHistoryLoaded = false;

	private final ModelObjectRelationToOne<WorkflowContent> workflowContent = new ModelObjectRelationToOne<>();
	private final ModelObjectRelationToOne<WorkflowCategory> workflowCategory = new ModelObjectRelationToOne<>();
	private final ModelObjectRelationToMany<Task> tasks = new ModelObjectRelationToMany<Task>();

	/**
	 * Null until content is loaded or getWorkflowItems() first runs; getWorkflowItems hands out
	 * this same live vector, so callers' add and remove calls change the model directly.
	 */
	public transient Vector<WorkflowItem> m_workflowItems;

	/**
	 * These transient fields are derived from the parsed XML rather than serialized, and
	 * invalidate() resets most of them to null.
	 */
	private transient Collection<ScriptModuleParameter> parameters;
	private transient Collection<ScriptModuleParameter> outParameters;
	private transient Collection<Attribute> attributes;
    private transient ParameterPresentation presentation;
    private transient String rootItemName;
    private transient String errorHandlerItemName;
    private transient String errorHandlerExceptionBindingName;
    private transient double startX;
    private transient double startY;
    private transient double errorStartX;
    private transient double errorStartY;
    private transient boolean touched;
    private transient String categoryPath;

    private transient Vector<WorkflowToken> workflowTokens;
    private transient Vector<WorkflowNote> notes;
    private transient int resumeFromFailedMode = RESUME_FROM_FAILED_DEFAULT;

	public Workflow(String anId) {
		super(anId);
	}

    public Workflow(IObjectFactory factory, String id) {
        super(factory, id);
    }

    /**
     * Only drops the cache; the next getWorkflowTokens() call fetches the tokens again from the
     * factory.
     */
    public synchronized void invalidateWorkflowTokens() {
        this.workflowTokens = null;
    }

	/**
	 * Clears every lazily loaded relation and parsed cache so the next accessor reloads from the
	 * factory. The version history is invalidated before the reference is dropped. The start
	 * coordinates, error-handler names, touched flag and resume mode are left as they are.
	 */
	@Override
	public synchronized void invalidate() {
        super.invalidate();
        workflowCategory.invalidate();
        tasks.invalidate();
        workflowContent.invalidate();
        iconId = null;
        rootItemName = null;
        m_workflowItems = null;
        parameters = null;
        outParameters = null;
        attributes = null;
        notes = null;
        presentation = null;
        workflowTokens = null;
        if (versionHistory != null) {
            versionHistory.invalidate();
        }
        versionHistory = null;
        versionHistoryLoaded = false;
        categoryPath = null;
    }

    @Override
    public String getDunesObjectName() {
		return "Workflow";
	}

	@Override
	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		// Passed through StringUtil.truncate with a limit of 100; objectName uses 50 and
		// description uses 1024.
		m_name = StringUtil.truncate(name, 100);
	}
	
	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String value) {
		objectName = StringUtil.truncate(value, 50);
	}

	/**
	 * Parses only when the content relation is loaded and its XML is non-null, so an empty content
	 * initialized by initWorkflowContent is skipped. The DB-content reader then fills this object
	 * in place.
	 */
	private void loadWorkflowModel() {
		if (workflowContent.isLoaded()) {
			String xmlContent = workflowContent.getObject().getXmlContent();
			if (xmlContent != null) {
			    XmlWorkflowContentReader reader = new XmlWorkflowContentReader();
				reader.loadWorkflowFromDBContent(this, xmlContent);
			}
		}
	}

    public void loadContent() {
		loadContent(getFactory());
    }

	@Override
    public void loadContent(IObjectFactory factory) {
		// Locks on the relation itself, the same lock getWorkflowContent uses, so two threads
		// cannot fetch and parse the content at once. The factory is cast to IWorkflowFactory, so
		// any other factory type fails with ClassCastException.
		synchronized (workflowContent) {
			if (workflowContent.needLoading()) {
				try {
					workflowContent.setObject(((IWorkflowFactory) factory)
							.getWorkflowContent(this));
					if (workflowContent != null) {
						loadWorkflowModel();
					}
				} catch (RemoteException e) {
					IgnoredException.ignore(e);
				} catch (DunesServerException e) {
					IgnoredException.ignore(e);
				}
			}
			// Ensures callers can iterate parameters, attributes and outputs without null checks
			// once loadContent has run, even when there was no XML to parse.
			if (parameters == null) {
				parameters = new Vector<ScriptModuleParameter>();
			}
			if (attributes == null) {
				attributes = new Vector<Attribute>();
			}
			if (outParameters == null) {
				outParameters = new Vector<ScriptModuleParameter>();
			}
		}
    }

	public Vector<WorkflowItem> getWorkflowItems() {
			// Loads the content first, so the items parsed from the XML are in place before the
			// vector is returned. The method never returns null.
			synchronized (getAccessLock()) {
				checkContentLoaded();
				if (m_workflowItems == null) {
					m_workflowItems = new Vector<WorkflowItem>();
				}
				return m_workflowItems;
		}
	}

	/**
	 * Accepts a raw Vector, so element types are not checked here.
	 */
	void setWorkflowItems(Vector items) {
		m_workflowItems = items;
	}

	public List<WorkflowNote> getWorkflowNotes() {
		synchronized (getAccessLock()) {
			checkContentLoaded();
			if (notes == null) {
				notes = new Vector<WorkflowNote>();
			}
			return notes;
		}
	}

	void setWorkflowNotes(Vector<WorkflowNote> items) {
		notes = items;
	}

	/**
	 * Same lazy fetch-and-parse as loadContent(factory), but it uses this object's own factory and
	 * returns whatever the relation holds after the attempt. It does not create the empty
	 * parameter and attribute collections.
	 */
	public WorkflowContent getWorkflowContent() {
		synchronized (this.workflowContent) {
			if (this.workflowContent.needLoading()) {
				try {
					this.workflowContent
							.setObject(((IWorkflowFactory) getFactory())
									.getWorkflowContent(this));
					if (workflowContent != null) {
						loadWorkflowModel();
					}
				} catch (RemoteException e) {
					IgnoredException.ignore(e);
				} catch (DunesServerException e) {
					IgnoredException.ignore(e);
				}
			}
			return workflowContent.getObject();
		}
	}

    /**
     * Marks the content as present with null XML and no factory round trip, which suits a new
     * workflow; later parsing skips null XML.
     */
    public void initWorkflowContent() {
        synchronized (workflowContent) {
            workflowContent.setObject(new WorkflowContent(getFactory(), getId()));
            workflowContent.getObject().setXmlContent(null);
		}
	}

    public boolean isContentLoaded() {
        return workflowContent.isLoaded();
    }

	protected void checkContentLoaded() {
		this.getWorkflowContent();
	}

	public void setXmlContent(String value) {
		// The content must hold the new XML before loadWorkflowModel reads it. Items and notes are
		// replaced with empty vectors first so nothing from the old XML survives the reparse.
		this.getWorkflowContent().setXmlContent(value);
		this.m_workflowItems = new Vector<WorkflowItem>();
		this.notes = new Vector<WorkflowNote>();
		this.loadWorkflowModel();
	}

	public WorkflowItem findItemWithName(String n) {
		if (n == null) {
			return null;
		}
		Collection col = getWorkflowItems();
		String itemName = n;
		String innerItemName = null;
		// Splits only when '$' sits after the first character. For example, "item2$inner1" looks
		// up outer "item2" and then asks it for "inner1", while a name starting with "$" is
		// matched whole.
		int indexOf$ = n.indexOf("$");
		if (indexOf$ > 0) {
			itemName = n.substring(0, indexOf$);
			innerItemName = n.substring(indexOf$ + 1, n.length());
		}
		Iterator iter = col.iterator();
		while (iter.hasNext()) {
			WorkflowItem wi = (WorkflowItem) iter.next();
			// The first item whose name matches is used. If the inner lookup fails, the result is
			// whatever findInnerItem returns, and the search does not go on to other items.
			if (wi.getName().equals(itemName)) {
				if (innerItemName == null) {
					return wi;
				}
				return wi.findInnerItem(innerItemName);
			}
		}
		return null;
	}

	/**
	 * Overwrites any name the item already had with the next free generated name, binds the item
	 * to this workflow, and appends it to the live item list.
	 */
	public void insertWorkflowItem(WorkflowItem item) {
		String name = getNewItemName();
		item.setName(name);
		item.setWorkflow(this);
		getWorkflowItems().add(item);
	}

    /**
     * Identical to deleteWorkflowItem; both only remove the item from the list by equals() and
     * leave its workflow reference untouched.
     */
    public void removeWorkflowItem(WorkflowItem item) {
		getWorkflowItems().remove(item);
	}
	
	public void deleteWorkflowItem(WorkflowItem item) {
		getWorkflowItems().remove(item);
	}

	/**
	 * Probes "item0", "item1", ... until a name is unused, so gaps are reused. With item0 and
	 * item2 present the result is "item1", and with no items it is "item0". Each probe scans the
	 * whole item list.
	 */
	protected String getNewItemName() {
		int id = 0;
		String testName = "item" + id;
		while (findItemWithName(testName) != null) {
			id++;
			testName = "item" + id;
		}
		return testName;
	}

	public WorkflowItem getRootWorkflowItem() {
		// Returns null when there are no items, and also when rootItemName is null or names no
		// item, since findItemWithName returns null then.
		if(getWorkflowItems().size() > 0) {
            return findItemWithName(getRootItemName());
        }
        return null;
	}
    
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = StringUtil.truncate(description, 1024);
	}
    
	/**
	 * Builds a standalone workflow with null factory and id from file XML. The content is attached
	 * before parsing so the reader can reach it, and the file-content reader is used rather than
	 * the DB one.
	 */
	public static Workflow importFromXml(String xmlContent) {
		
		Workflow wf = new Workflow(null, null);
		WorkflowContent wc = new WorkflowContent(null, null);
		wc.setXmlContent(xmlContent);
		wf.setWorkflowContent(wc);
		
		XmlWorkflowContentReader reader = new XmlWorkflowContentReader();
		reader.loadWorkflowFromFileContent(wf, xmlContent);
		
		return wf;
	}

	public String getWorkflowCategoryId() {
		return workflowCategoryId;
	}

	public void setWorkflowCategoryId(String value) {
		workflowCategoryId = value;
	}


    public String getWorkflowCategoryName() {
		// Dereferences the lazily loaded category directly, so it depends on getWorkflowCategory
		// having obtained one.
		return getWorkflowCategory().getName();
	}

    public WorkflowCategory getWorkflowCategory() {
		// Fetches the category through the IWorkflowFactory cast on first use; remote and server
		// failures are ignored and the relation's current object is returned.
		synchronized (this.workflowCategory) {
			if (this.workflowCategory.needLoading()) {
				try {
					this.workflowCategory
							.setObject(((IWorkflowFactory) getFactory())
									.getWorkflowCategory(this));
				} catch (RemoteException e) {
					IgnoredException.ignore(e);
				} catch (DunesServerException e) {
					IgnoredException.ignore(e);
				}
			}
			return workflowCategory.getObject();
		}
	}

	public void setWorkflowCategory(WorkflowCategory value) {
		synchronized (this.workflowCategory) {
			workflowCategory.setObject(value);
			// Keeps workflowCategoryId in step with the new category, but a null value leaves the
			// old id in place. The cached category path is cleared so getCategoryPath() recomputes
			// it.
			if (value != null) {
				workflowCategoryId = value.getId();
			}
			categoryPath = null;
		}
	}

    /**
     * Each of these factory methods names the new item and adds it to the workflow immediately, so
     * it can be found by name right away.
     */
    public WorkflowItemTask createNewTask() {
        WorkflowItemTask wiTask = new WorkflowItemTask();
        insertWorkflowItem(wiTask);
        return wiTask;
    }

    public WorkflowItemGenericCondition createNewGenericCondition() {
        WorkflowItemGenericCondition wiCondition = new WorkflowItemGenericCondition();
        insertWorkflowItem(wiCondition);
        return wiCondition;
    }

    public WorkflowItemCustomCondition createNewCustomCondition() {
        WorkflowItemCustomCondition wiCondition = new WorkflowItemCustomCondition();
        insertWorkflowItem(wiCondition);
        return wiCondition;
    }

	/**
	 * Can be null until loadContent(...) runs or the reader or a caller sets it.
	 */
	public Collection<ScriptModuleParameter> getParameters() {
		return parameters;
	}

	public void setParameters(Collection<ScriptModuleParameter> parameters) {
		this.parameters = parameters;
	}

	public Collection<Attribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(Collection<Attribute> attributes) {
		this.attributes = attributes;
	}

	public String getRootItemName() {
		return rootItemName;
	}

	public void setRootItemName(String rootItemName) {
		this.rootItemName = rootItemName;
	}
	
	public void setStartLocation(double x, double y){
		startX = x;
		startY = y;
	}
	
	public void setErrorHandlerStartLocation(double x, double y){
		errorStartX = x;
		errorStartY = y;
	}
	public double getStartX(){
		return startX;
	}
	public double getStartY(){
		return startY;
	}
	public double getErrorStartX(){
		return errorStartX;
	}
	public double getErrorStartY(){
		return errorStartY;
	}
	public boolean isTouched(){
		return touched;
	}
	public void setTouched(boolean b){
		touched = b;
	}

	public void saveWorkflowContent() throws RemoteException, DunesServerException {
		XmlWorkflowContentWriter writer = new XmlWorkflowContentWriter();
		writer.saveWorkflow(this);
	}

	@Override
	public void saveContent() throws RemoteException, DunesServerException {
		saveWorkflowContent();
	}

	/**
	 * Fetched on first use through an ITaskFactory cast; any exception, including a failed cast,
	 * is ignored, and the relation's current elements are returned.
	 */
	public Collection getTasks() {
		synchronized (this.tasks) {
			if (this.tasks.needLoading()) {
				try {
					this.tasks.setElements((List) ((ITaskFactory) this
							.getFactory()).getTasks(this));
				} catch (Exception ex) {
					IgnoredException.ignore(ex);
				}
			}
			return tasks.getElements();
		}
	}

	public Collection<ScriptModuleParameter> getOutParameters() {
		return outParameters;
	}

	public void setOutParameters(Collection<ScriptModuleParameter> outParameters) {
		this.outParameters = outParameters;
	}

    /**
     * Created on first access without locking, so concurrent first calls can each create an
     * instance.
     */
    public ParameterPresentation getPresentation() {
		if(presentation == null) {
			presentation = new ParameterPresentation();
        }
		return presentation;
	}

	public void setPresentation(ParameterPresentation presentation) {
		this.presentation = presentation;
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public void setVersion(String value) {
		version = value;
	}

	@Override
	public String getPackageableId() {
        return getId();
	}

    private void fetchWorkflowTokens() throws RemoteException, DunesServerException {
        // Starts from an empty vector so the field is never left null: with no factory the result
        // is empty, and on any error the field is reset to empty and the error is logged.
        workflowTokens = new Vector<WorkflowToken>();
        if (getFactory() != null) {
			try {
                workflowTokens = (Vector<WorkflowToken>) ((IWorkflowFactory) getFactory())
                        .getWorkflowTokensForRootWorkflowId(getId());
			} catch (Exception ex) {
                workflowTokens = new Vector<>();
				log.error("Error while invoking fetchWorkflowTokens (" + ex + ")", ex);
			}
		}
	}

    /**
     * Synchronized with invalidateWorkflowTokens, so a reset cannot interleave with a fetch. Once
     * fetched, the list is cached until it is invalidated.
     */
    public synchronized Vector<WorkflowToken> getWorkflowTokens() throws RemoteException, DunesServerException {
		if (workflowTokens == null) {
			this.fetchWorkflowTokens();
        }
        return workflowTokens;
    }

	@Override
	public VersionHistory getVersionHistory() {
		// Uses this object's own factory. If the fetch threw, the loaded flag stays false and the
		// next call retries.
		loadVersionHistory(getFactory());
		return versionHistory;
	}

	@Override
	public void setVersionHistory(VersionHistory value) {
		// Stamps the history with this workflow's id and marks it loaded even for null, which
		// stops loadVersionHistory from fetching over it.
		this.versionHistory = value;
		if(value !=  null) {
			this.versionHistory.setDunesObjectId(this.getId());
        }
		this.versionHistoryLoaded = true;
	}

	@Override
	public String getVersionContent() {
		// The versioned content is the current XML, so calling this can trigger the lazy content
		// load.
		return this.getWorkflowContent().getXmlContent();
	}

    @Override
    public IAccessRightsOwner getAccessRightsParent() {
        return this.getWorkflowCategory();
    }

    @Override
    public ModelObjectHandle getParentObjectHandle() {
        // Built from the stored category id alone, so it does not load the category relation.
        return new ModelObjectHandle(WorkflowCategory.class.getSimpleName(), this.getWorkflowCategoryId());
    }

    public void setWorkflowContent(WorkflowContent content) {
        this.workflowContent.setObject(content);
    }

    @Override
    public IDunesObjectContent getDunesObjectContent() {
        return this.getWorkflowContent();
    }

    @Override
    public void loadVersionHistory(IObjectFactory factory) {
        if(!versionHistoryLoaded) {
            try {
                // Casts the factory to IDunesObjectFactory; the flag is set only after a fetch
                // that did not throw.
                versionHistory = ((IDunesObjectFactory)factory).getVersionHistory(getId());
                versionHistoryLoaded = true;
            } catch (Exception e) {
                IgnoredException.ignore(e);
            }
        }
    }

    @Override
    public void setDunesObjectContent(IDunesObjectContent content) {
        // The cast fails with ClassCastException for any content type other than WorkflowContent.
        this.workflowContent.setObject((WorkflowContent) content);
    }

    @Override
    public String getAllowedOperations() {
        return allowedOperations;
    }

    @Override
    public void setAllowedOperations(String value){
        allowedOperations = value;
    }

    public String getReferenceTypes() {
        return referenceTypes;
    }

    public void setReferenceTypes(String value){
        referenceTypes = value;
    }

    @Override
    public void setLocked(boolean value) {
        this.locked = value ? 1 : 0;
    }

    @Override
    public boolean isLocked() {
        return this.locked == 1;
    }

    public void setLockedAsInt(int value) {
        locked = value;
    }

    public int getLockedAsInt() {
        return locked;
    }

    /**
     * Returns true when newName is free across inputs, outputs and attributes together. The
     * original is skipped by identity, so renaming a parameter to its own name passes, while
     * renaming an attribute to an existing input name "vm" returns false. Null collections are
     * skipped.
     */
    public boolean checkDuplicateParameterName(IParameter original, String newName) {
        if (parameters != null) {
            for (IParameter param : parameters) {
                if (param != original && param.getName().equals(newName)) {
                    return false;
                }
            }
        }
        if (outParameters != null) {
            for (IParameter param : outParameters) {
                if (param != original && param.getName().equals(newName)) {
                    return false;
                }
            }
        }
        if (attributes != null) {
            for (IParameter param : attributes) {
                if (param != original && param.getName().equals(newName)) {
                    return false;
                }
            }
        }
        return true;
    }

    public int getRestartMode() {
        return restartMode;
    }

    public void setRestartMode(int value) {
        restartMode = value;
    }
    
    public boolean shouldRestart() {
    	return restartMode == MODE_RESTART;
    }
    
    public int getResumeFromFailedMode() {
        return resumeFromFailedMode;
    }
    
    public void setResumeFromFailedMode(int value) {
        resumeFromFailedMode = value;
    }

    public void removeWorkflowNote(WorkflowNote wn) {
        // Goes through getWorkflowNotes, so the content is loaded before removal.
        getWorkflowNotes().remove(wn);
    }

    @Override
    public synchronized String getCategoryPath() {
        if(categoryPath == null)
            categoryPath = WorkflowHelper.getCategoryDisplay(this);
        return categoryPath;
    }

    public synchronized void setCategoryPath(String categoryPath) {
        this.categoryPath = categoryPath;
    }

    @Override
    public String toString() {
        return String.format("<Workflow @name='%s' @id='%s'>", getName(), getId());
    }

    public void setIconId(String iconId) {
        this.iconId = iconId;
    }

    public String getIconId() {
        return iconId;
    }
    
    public void setDefaultErrorHandlerItemName(String errorHandlerItemName) {
        this.errorHandlerItemName = errorHandlerItemName;
    }
    
    public String getDefaultErrorHandlerItemName() {
        return errorHandlerItemName;
    }
    
    public void setDefaultErrorHandlerExceptionBindingName(String exceptionBindingName) {
        this.errorHandlerExceptionBindingName = exceptionBindingName;
    }
    
    public String getDefaultErrorHandlerExceptionBindingName() {
        return errorHandlerExceptionBindingName;
    }
    
}
