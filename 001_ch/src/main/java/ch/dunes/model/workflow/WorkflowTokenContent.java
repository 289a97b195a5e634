/*
 * Holds a workflow token's attribute stacks, exception, exception context and transition type both
 * as transient in-memory fields and as the persisted XML string xmlAttributeStacks. Getters call
 * convertFromXml, which parses that string while loaded is false. Most setters, plus push and pop,
 * call convertToXml so the string follows the in-memory state. invalidate forces a reparse on the
 * next read, and the encrypted getter and setter convert through an XML form written or read with
 * encryption turned on.
 */
package ch.dunes.model.workflow;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.ModelObjectHandle;
import ch.dunes.model.dunes.DunesObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class WorkflowTokenContent extends DunesObject {
    private static final long serialVersionUID = 2L;

    public WorkflowTokenContent(String id) {
        super(id);
    }

    public WorkflowTokenContent(IObjectFactory factory, String id) {
        super(factory, id);
    }

    public String getWorkflowTokenId() {
        return workflowTokenId;
    }

    public void setWorkflowTokenId(String aWfTokenId) {
        this.workflowTokenId = aWfTokenId;
    }

    public String getDunesObjectName() {
        return "WorkflowTokenContent";
    }

    /**
     * Clears loaded so the next getter parses xmlAttributeStacks again; exceptionContext and
     * inDefaultErrorHandler keep their current values.
     */
    public void invalidate() {
        this.attributeStacks = null;
        this.exception = null;
        this.transitionType = null;
        this.failFromException = false;
        this.loaded = false;
    }

    public String getXmlAttributeStacks() {
        return xmlAttributeStacks;
    }

    /**
     * convertFromXml parses only while loaded is false, so the new string replaces the in-memory
     * state only if nothing is loaded yet or invalidate ran first.
     */
    public void setXmlAttributeStacks(String value) {
        this.xmlAttributeStacks = value;
        convertFromXml();
    }

    /**
     * Loads the state first, then serializes it with the encrypting writer; returns null when
     * attributeStacks is null.
     */
    public String getEncryptedXmlAttributeStacks() {
        convertFromXml();
        if (attributeStacks != null) {
            XmlWorkflowTokenAttributeWriter writer = new XmlWorkflowTokenAttributeWriter(true);
            return writer.getXmlContentFromAttributeStacks(attributeStacks, exception, exceptionContext,
                    transitionType, failFromException,
                    inDefaultErrorHandler);
        }
        return null;
    }

    /**
     * invalidate runs first so the reload starts from reset fields; a null input yields an empty
     * stack list, and convertToXml then rewrites the plain xmlAttributeStacks from what was
     * loaded.
     */
    public void setEncryptedXmlAttributeStacks(String xmlContent) {
        invalidate();
        if (xmlContent != null) {
            XmlWorkflowTokenAttributeReader reader = new XmlWorkflowTokenAttributeReader(true);
            reader.loadFromXmlContent(xmlContent, this);
        } else {
            attributeStacks = new ArrayList<>();
        }
        convertToXml();
    }

    public String getException() {
        convertFromXml();
        return exception;
    }

    public ExceptionContext getExceptionContext() {
        convertFromXml();
        return exceptionContext;
    }

    public void setException(String value, ExceptionContext context) {
        this.exception = value;
        this.exceptionContext = context;
        convertToXml();
    }

    public TransitionType getTransitionType() {
        convertFromXml();
        return transitionType;
    }

    public void setTransitionType(TransitionType value) {
        this.transitionType = value;
        convertToXml();
    }

    public String getExceptionElementName() {
        convertFromXml();
        return exceptionContext != null ? this.exceptionContext.item : null;
    }

    /**
     * The null check keeps xmlAttributeStacks intact when nothing was parsed, since convertToXml
     * would otherwise set it to null. It also flushes flags such as failFromException, whose
     * setters do not re-serialize.
     */
    public void storeAsXml() {
        if (attributeStacks != null) {
            convertToXml();
        }
    }

    /**
     * These fields are transient, so Java serialization carries the XML string and token id but
     * not them; after deserialization loaded is false and the first getter rebuilds them from the
     * XML.
     */
    protected transient boolean loaded = false;
    protected transient List<WorkflowTokenAttributeStack> attributeStacks;
    protected transient String exception;
    protected transient TransitionType transitionType;
    protected transient boolean failFromException;
    protected transient boolean inDefaultErrorHandler;
    protected transient ExceptionContext exceptionContext;

    /**
     * Synchronized so concurrent first reads do not parse into the same fields at once. A null XML
     * string starts an empty stack list and marks loaded here; for non-null XML the reader fills
     * this object's fields.
     */
    private synchronized void convertFromXml() {
        if (!loaded) {
            if (xmlAttributeStacks != null) {
                XmlWorkflowTokenAttributeReader reader = new XmlWorkflowTokenAttributeReader();
                reader.loadFromXmlContent(xmlAttributeStacks, this);
            } else {
                attributeStacks = new ArrayList<WorkflowTokenAttributeStack>();
                exception = null;
                exceptionContext = null;
                loaded = true;
            }
        }
    }

    /**
     * Serializes every transient field, including failFromException and inDefaultErrorHandler,
     * through the non-encrypting writer; with attributeStacks null the persisted string becomes
     * null.
     */
    private void convertToXml() {
        if (attributeStacks != null) {
            XmlWorkflowTokenAttributeWriter writer = new XmlWorkflowTokenAttributeWriter();
            xmlAttributeStacks = writer.getXmlContentFromAttributeStacks(attributeStacks, exception, exceptionContext,
                    transitionType, failFromException,
                    inDefaultErrorHandler);
        } else
            xmlAttributeStacks = null;
    }

    public List<WorkflowTokenAttributeStack> getAttributeStacks() {
        convertFromXml();
        return attributeStacks;
    }

    public void setAttributeStacks(List<WorkflowTokenAttributeStack> stacks) {
        this.attributeStacks = stacks;
        convertToXml();
    }

    /**
     * The new stack is appended at the end, which pop and getCurrentAttributeStack treat as the
     * top.
     */
    public synchronized void pushAttributesInStack(Collection<WorkflowTokenAttribute> attributes) {
        WorkflowTokenAttributeStack stack = new WorkflowTokenAttributeStack();
        stack.setWorkflowAttributes(attributes);
        getAttributeStacks().add(stack);
        convertToXml();
    }

    /**
     * Last in, first out: after pushing A then B, the first pop returns B's attributes and the
     * second A's. On an empty list it returns null and leaves the XML untouched.
     */
    public synchronized Collection<WorkflowTokenAttribute> popAttributesFromStack() {
        Collection<WorkflowTokenAttribute> result = null;
        convertFromXml();
        if ((attributeStacks != null) && (attributeStacks.size() > 0)) {
            WorkflowTokenAttributeStack stack = attributeStacks.remove(attributeStacks.size() - 1);
            result = stack.getWorkflowAttributes();
            convertToXml();
        }
        return result;
    }

    /**
     * Returns the last added attribute stack (set) in this objects attribute stack list.
     * 
     * @return Collection<WorkflowTokenAttribute>
     */
    public Collection<WorkflowTokenAttribute> getCurrentAttributeStack() {
        if ((getAttributeStacks() != null) && (getAttributeStacks().size() > 0)) {
            // getAttributeStacks above has already loaded the field, so reading attributeStacks
            // directly sees the parsed list; the top stack is not removed.
            WorkflowTokenAttributeStack stack = attributeStacks.get(attributeStacks.size() - 1);
            return stack.getWorkflowAttributes();
        }
        return null;
    }

    public ModelObjectHandle getParentObjectHandle() {
        return new ModelObjectHandle("WorkflowToken", this.workflowTokenId);
    }

    /**
     * Does not re-serialize; the flag reaches xmlAttributeStacks at the next convertToXml, for
     * example through storeAsXml.
     */
    public void setFailFromException(boolean failFromException) {
        this.failFromException = failFromException;
    }

    public boolean isFailFromException() {
        return failFromException;
    }

    public void setInDefaultErrorHandler(boolean inDefaultErrorHandler) {
        this.inDefaultErrorHandler = inDefaultErrorHandler;
    }

    public boolean isInDefaultErrorHandler() {
        return inDefaultErrorHandler;
    }

    public String workflowTokenId;

    public String xmlAttributeStacks;
}
