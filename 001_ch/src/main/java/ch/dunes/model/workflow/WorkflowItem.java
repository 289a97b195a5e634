package ch.dunes.model.workflow;

import java.io.Serializable;
import java.util.Collection;
import java.util.Vector;

@SuppressWarnings("serial")
public abstract class WorkflowItem implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Read/write mode is represented by null, so a null content mode means no restriction.
     */
    public static final String CONTENT_MODE_READWRITE = null;
    public static final String CONTENT_MODE_READONLY = "r";
    public static final String CONTENT_MODE_OBFUSCATE = "x";

    /**
     * The display name of the Workflow Item.
     */
    private String m_displayName;

    /**
     * The optional description of the Workflow Item.
     */
    private String m_description;

    /**
     * The graph x component of the Workflow Item.
     */
    private double m_graphX;

    /**
     * The graph y component of the Workflow Item.
     */
    private double m_graphY;

    /**
     * The color of the Workflow Item.
     */
    private String m_itemColor;

    /**
     * The id of the prototype the item was created from, if any.
     */
    private String m_prototypeId;

    /**
     * The name of the Workflow Item. All Items in a workflow must be unique.
     */
    private String m_name;

    /**
     * Name of the next Workflow item
     */
    private String m_outName;

    /**
     * Name of the Item that represents an exception handler
     */
    private String m_catchName;

    /**
     * Specifies the access restrictions to content data, may be null for read/write
     */
    private String m_contentMode;

    /**
     * The Business String that appears on Status Changes when the item is executed
     */
    private String m_businessStatusChange;

    /**
     * Reference to the workflow where the WorkflowItem belongs to.
     */
    private transient Workflow m_workflow;

    /**
     * Reference to item when exiting this, resolved lazily from the out name
     */
    private transient WorkflowItem m_outItem;

    /**
     * Reference to an Item that will handle exceptions
     */
    private transient WorkflowItem m_catchItem;

    /**
     * A level specifying the importance of the error.
     * default is 0
     */
    private transient int errorLevel = 0;

    /**
     * Binding elements for this item as input
     */
    private Collection<BindingElement> m_inBinding;

    /**
     * Binding elements for this item as output
     */
    private Collection<BindingElement> m_outBinding;

    /**
     * The name of the output that will be written to an exception
     */
    private String exceptionBindingName;

    /**
     * Base of every node in a workflow graph; links to the next and catch items are stored by name
     * and resolved to objects lazily.
     */
    public WorkflowItem() {
    }

    /**
     * Plain items contain no inner items; subclasses that nest items override this.
     */
    public WorkflowItem findInnerItem(String innerItemName) {
        return null;
    }

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    public String getOutName() {
        return m_outName;
    }

    /**
     * Clears the cached item so the next getOutItem resolves the new name.
     */
    public void setOutName(String outName) {
        m_outName = outName;
        m_outItem = null;
    }

    public WorkflowItem getOutItem() {
        // Stays null while the item is not attached to a workflow; resolved again on each call
        // until the name is found.
        if (this.m_outItem == null && this.m_workflow != null) {
            this.m_outItem = this.m_workflow.findItemWithName(this.m_outName);
        }
        return this.m_outItem;
    }

    public void setOutItem(WorkflowItem item) {
        m_outItem = item;
        if (item != null)
            m_outName = item.getName();

        else
            m_outName = "";
    }

    public WorkflowItem getCatchItem() {
        // Unlike getOutItem, there is no workflow check, so calling this while detached throws
        // when the catch item is not cached.
        if (this.m_catchItem == null)
            this.m_catchItem = this.m_workflow.findItemWithName(this.m_catchName);
        return this.m_catchItem;
    }

    public void setCatchItem(WorkflowItem item) {
        m_catchItem = item;
        if (item != null)
            m_catchName = item.getName();
        else
            m_catchName = "";
    }

    /**
     * Return the workflow that this Item belongs to.
     */
    public Workflow getWorkflow() {
        return m_workflow;
    }

    /**
     * Set the workflow where the WorkflowItem belongs to.
     */
    public void setWorkflow(Workflow workflow) {
        m_workflow = workflow;
    }

    /**
     * Set the display name
     */
    public void setDisplayName(String value) {
        m_displayName = value;
    }

    /**
     * Return Workflow Item Display Name.
     */
    public String getDisplayName() {
        return m_displayName;
    }

    /**
     * Sets the optional description of the Workflow Item.
     */
    public void setDescription(String value) {
        m_description = value;
    }

    /**
     * Returns the optional description of the Workflow Item.
     */
    public String getDescription() {
        return m_description;
    }

    public void setLocation(double x, double y) {
        m_graphX = x;
        m_graphY = y;
    }

    public double getGraphX() {
        return m_graphX;
    }

    public double getGraphY() {
        return m_graphY;
    }


    /**
     * Subclasses return a copy; this base version returns null.
     */
    public Object clone() {
        return null;
    }

    /**
     * Return the mode for item
     */
    public String getContentMode() {
        return m_contentMode;
    }

    /**
     * Set the mode for content access
     */
    public void setContentMode(String val) {
        m_contentMode = val;
    }

    /**
     * Returns the input binding specifications of this item
     */
    public Collection<BindingElement> getInBinding() {
        return m_inBinding;
    }

    public void setInBinding(Collection<BindingElement> binding) {
        m_inBinding = binding;
    }


    /**
     * The collection is created on first add, so getInBinding may return null before any binding
     * exists.
     */
    public void addInBinding(BindingElement be) {
        if (m_inBinding == null)
            m_inBinding = new Vector<BindingElement>();
        m_inBinding.add(be);
    }

    /**
     * Updates an inbinding according to the given {@link BindingElement} by matching it's local name
     *
     * @param newBe the {@link BindingElement} that should be merged into an existing one
     */
    public void updateInBinding(BindingElement newBe) {
        updateBindings(newBe, getInBinding());
    }

    public void removeInBinding(BindingElement be) {
        if (m_inBinding != null)
            m_inBinding.remove(be);
    }

    public Collection<BindingElement> getOutBinding() {
        return m_outBinding;
    }

    public void setOutBinding(Collection<BindingElement> binding) {
        m_outBinding = binding;
    }

    public void addOutBinding(BindingElement be) {
        if (m_outBinding == null)
            m_outBinding = new Vector<BindingElement>();
        m_outBinding.add(be);
    }

    /**
     * Updates an OutBinding according to the given {@link BindingElement} by matching it's local name
     *
     * @param newBe the {@link BindingElement} that should be merged into an existing one
     */
    public void updateOutBinding(BindingElement newBe) {
        updateBindings(newBe, getOutBinding());
    }

    /**
     * Merges newBe into every binding whose local name matches; a binding with a null local name
     * throws.
     */
    private void updateBindings(BindingElement newBe, Collection<BindingElement> bindings) {
        if (bindings == null)
            return;
        for (BindingElement el : bindings) {
            if (el.getLocalName().equals(newBe.getLocalName()))
                el.apply(newBe);
        }
    }

    public void removeOutBinding(BindingElement be) {
        if (m_outBinding != null)
            m_outBinding.remove(be);
    }

    public boolean isInBindingNameValid(String name) {
        return isBindingNameValid(name, true);
    }

    public boolean isOutBindingNameValid(String name) {
        return isBindingNameValid(name, false);
    }

    /**
     * A name is valid only if non-null and not already used as a local name in the relevant
     * bindings.
     */
    protected boolean isBindingNameValid(String name, boolean isInput) {
        if (name == null)
            return false;
        Collection<BindingElement> bindings = getBindingsInRelevantScope(isInput);
        if (bindings != null) {
            for (BindingElement binding : bindings) {
                if (binding.getLocalName().equals(name))
                    return false;
            }
        }
        return true;
    }

    protected Collection<BindingElement> getBindingsInRelevantScope(boolean isInput) {
        if (isInput)
            return getInBinding();
        return getOutBinding();
    }

    public String getItemColor() {
        return m_itemColor;
    }

    public void setItemColor(String color) {
        m_itemColor = color;
    }

    public String getBusinessStatusChange() {
        return m_businessStatusChange;
    }

    public void setPrototypeId(String prototypeId) {
        this.m_prototypeId = prototypeId;
    }

    public String getPrototypeId() {
        return m_prototypeId;
    }

    public void setBusinessStatusChange(String statusChange) {
        m_businessStatusChange = statusChange;
    }

    public int getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(int errorLevel) {
        this.errorLevel = errorLevel;
    }

    public String getCatchName() {
        return m_catchName;
    }

    public void setCatchName(String outName) {
        m_catchName = outName;
        m_catchItem = null;
    }

    public boolean isExceptionCatched(TransitionType type) {
        return isExceptionCatched();
    }

    /**
     * Both null and an empty name mean no catch item, matching what setCatchItem(null) stores.
     */
    public boolean isExceptionCatched() {
        return m_catchName != null && !"".equals(m_catchName);
    }

    public BindingElement findOutBinding(String localName) {
        if (m_outBinding != null && localName != null) {
            for (BindingElement be : m_outBinding) {
                if (localName.equals(be.getLocalName())) {
                    return be;
                }
            }
        }
        return null;
    }

    public String getExceptionBindingName() {
        return exceptionBindingName;
    }

    public void setExceptionBindingName(String exceptionBindingName) {
        this.exceptionBindingName = exceptionBindingName;
    }

    /**
     * Normal transitions follow the out link; any other type goes to the catch item, falling back
     * to the workflow's default error handler.
     */
    public WorkflowItem findItemFor(TransitionType type) {
        if (TransitionType.normal.equals(type)) {
            return getOutItem();
        }
        WorkflowItem catchItem = getCatchItem();
        // The workflow must be set here, otherwise it throws when no catch item exists.
        if (catchItem == null && m_workflow.getDefaultErrorHandlerItemName() != null) {
            catchItem = m_workflow.findItemWithName(m_workflow.getDefaultErrorHandlerItemName());
        }
        return catchItem;
    }
}
