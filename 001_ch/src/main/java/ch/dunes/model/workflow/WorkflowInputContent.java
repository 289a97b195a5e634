package ch.dunes.model.workflow;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.ModelObjectHandle;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.model.presentation.Presentation;

import java.util.ArrayList;
import java.util.Collection;

@SuppressWarnings("serial")
public class WorkflowInputContent extends DunesObject {

    private static final long serialVersionUID = 1L;

    public String workflowInputId;
    public String xmlContent;

    /**
     * Transient, so after deserialization these fields and the flag below come back as null and
     * false, and the first getter call re-parses xmlContent to rebuild them.
     */
    protected transient Collection<WorkflowTokenAttribute> attributes;
    protected transient Collection<ScriptModuleParameter> parameters;

    protected transient Presentation presentation;
    /**
     * True once the fields above reflect xmlContent; convertXmlToObjects parses only while this is
     * false, and invalidate resets it.
     */
    private transient boolean objectConverted;

    public WorkflowInputContent(String objectId) {
        super(objectId);
        objectConverted = false;
    }

    public WorkflowInputContent(IObjectFactory factory, String id) {
        super(factory, id);
    }


    public String getWorkflowInputId() {
        return this.workflowInputId;
    }


    public void setWorkflowInputId(String anId) {
        this.workflowInputId = anId;
    }

    public String getDunesObjectName() {
        return "WorkflowInputContent";
    }

    /**
     * Drops the parsed objects without touching xmlContent, so the next getter rebuilds them from
     * the current XML.
     */
    public void invalidate() {
        this.attributes = null;
        this.presentation = null;
        this.parameters = null;
        this.objectConverted = false;
    }


    public String getXmlContent() {
        return xmlContent;
    }

    /**
     * The objects converted from earlier XML are dropped, so the new XML is parsed.
     */
    public void setXmlContent(String value) {
        invalidate();
        this.xmlContent = value;
        // Parses at once: invalidate has just cleared the flag, so this call always runs the
        // reader on the new value.
        convertXmlToObjects();
    }

    /**
     * Writes the current objects with the encrypting writer into the returned string only;
     * xmlContent itself is left as it was.
     */
    public String getEncryptedXmlContent() {
        convertXmlToObjects();
        XmlWorkflowInputContentWriter writer = new XmlWorkflowInputContentWriter(true);
        return writer.writeAsXml(this);
    }

    public void setEncryptedXmlContent(String xmlContent) {
        this.invalidate();
        // With null input nothing is read, and initMembers below leaves empty collections and a
        // default presentation.
        if (xmlContent != null) {
            XmlWorkflowInputContentReader reader = new XmlWorkflowInputContentReader(true);
            reader.fillWorkflowInputContent(this, xmlContent);
        }
        initMembers();
        // Set before the write so a later getter does not re-parse xmlContent over the objects
        // just read from the encrypted XML.
        objectConverted = true;
        // Stores the same content as plain XML in xmlContent, so both forms stay consistent.
        convertObjectsToXml();
    }


    private void convertXmlToObjects() {
        if (!objectConverted) {
            XmlWorkflowInputContentReader reader = new XmlWorkflowInputContentReader();
            reader.fillWorkflowInputContent(this, xmlContent);
            initMembers();
            objectConverted = true;
        }
    }

    private void convertObjectsToXml() {
        XmlWorkflowInputContentWriter writer = new XmlWorkflowInputContentWriter();
        xmlContent = writer.writeAsXml(this);
    }

    /**
     * Fills only members still null after reading, so getters return non-null values after a parse
     * unless a setter later stores null.
     */
    private void initMembers() {
        if (this.presentation == null)
            this.presentation = new ParameterPresentation();
        if (this.attributes == null)
            this.attributes = new ArrayList<WorkflowTokenAttribute>();
        if (this.parameters == null)
            this.parameters = new ArrayList<ScriptModuleParameter>();
    }


    /**
     * The collection and presentation setters do not update xmlContent, so callers run this to
     * write their changes back to the XML.
     */
    public void storeXml() {
        this.convertObjectsToXml();
    }

    public Presentation getPresentation() {
        convertXmlToObjects();
        return this.presentation;
    }

    public void setPresentation(Presentation pres) {
        this.presentation = pres;
    }

    /**
     * Parses xmlContent on first access; later calls return the same collection until invalidate
     * or a new XML setter runs.
     */
    public Collection<WorkflowTokenAttribute> getAttributes() {
        convertXmlToObjects();
        return attributes;
    }

    public void setAttributes(Collection<WorkflowTokenAttribute> atts) {
        this.attributes = atts;
    }

    public Collection<ScriptModuleParameter> getParameters() {
        convertXmlToObjects();
        return parameters;
    }

    public void setParameters(Collection<ScriptModuleParameter> ps) {
        this.parameters = ps;
    }


    public static void main(String args[]) {
        // Round trip: store an attribute as XML, drop the objects, then read them back by parsing
        // that XML.
        WorkflowInputContent content = new WorkflowInputContent("001");

        Collection<WorkflowTokenAttribute> attributes = new ArrayList<WorkflowTokenAttribute>();
        WorkflowTokenAttribute att = new WorkflowTokenAttribute("att0", "string");

        att.setValue("my name is bond");
        attributes.add(att);
        content.setAttributes(attributes);
        content.storeXml();
        content.invalidate();
        content.objectConverted = false;


        Collection<WorkflowTokenAttribute> attributes2 = content.getAttributes();

        for (WorkflowTokenAttribute attribute : attributes2) {
            System.out.println(attribute.getName() + "(" + attribute.getType() + ") == " + attribute.getValue());

        }
    }

    /**
     * @return the parent object handle,or null, if there is no parent
     */

    @Override
    public ModelObjectHandle getParentObjectHandle() {
        // Always builds a new handle from the fixed type name and workflowInputId, even when the
        // id is still null.
        return new ModelObjectHandle("WorkflowInput", workflowInputId);
    }
}
