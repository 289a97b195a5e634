/*
 * Writes a WorkflowInputContent as XML: a workflow-input element holding an atts list of att
 * elements, a parameters list of param elements with optional descriptions, and then the
 * presentation when one is set. Attribute values can first be encrypted through
 * WorkflowTokenHelper, and they are flagged with e="y" when UnicodeHelper encodes them.
 * saveWorkflowInput separately calls storeXml on the content and hands it to the workflow factory.
 */
package ch.dunes.model.workflow;

import ch.dunes.io.UnicodeHelper;
import ch.dunes.model.BaseXmlModelWriter;
import ch.dunes.model.XmlModelWriterException;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.presentation.XmlPresentationWriter;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Iterator;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class XmlWorkflowInputContentWriter extends BaseXmlModelWriter {

    /**
     * When true, each non-null attribute value passes through
     * WorkflowTokenHelper.encryptSensitiveValues before writing; the no-argument constructor
     * leaves it false.
     */
    private final boolean encryptSensitives;

    public XmlWorkflowInputContentWriter() {
        this(false);
    }

    public XmlWorkflowInputContentWriter(boolean encryptSensitives) {
        this.encryptSensitives = encryptSensitives;
    }


	/* (non-Javadoc)
	 * @see ch.dunes.model.BaseXmlModelWriter#appendXmlContent(javax.xml.stream.XMLStreamWriter, java.lang.Object)
	 */
	@Override
	protected XMLStreamWriter appendXmlContent(XMLStreamWriter xmlStreamWriter, Object obj) {
		WorkflowInputContent wiContent = (WorkflowInputContent) obj;

	    try {
	      xmlStreamWriter.writeStartElement("workflow-input");
	      // The atts and parameters containers are written even when their lists are null, so both
	      // are always present. Each writeEndElement closes the most recently opened element, so
	      // the start and end calls must stay paired in this order.
	      xmlStreamWriter.writeStartElement("atts");
	      if (wiContent.attributes != null) {
	        for (Iterator<WorkflowTokenAttribute> iter = wiContent.attributes.iterator(); iter.hasNext();) {
	          WorkflowTokenAttribute att = iter.next();
	          this.appendAttribute(xmlStreamWriter, att);
	        }
	      }
	      xmlStreamWriter.writeEndElement();
	      xmlStreamWriter.writeStartElement("parameters");
	      if (wiContent.parameters != null) {
	        for (Iterator<ScriptModuleParameter> iter = wiContent.parameters.iterator(); iter.hasNext();) {
	          ScriptModuleParameter param = iter.next();
	          this.appendParameter(xmlStreamWriter, param);
	        }
	      }
	      xmlStreamWriter.writeEndElement();
	      XmlPresentationWriter pWriter = new XmlPresentationWriter();
	      // The presentation is written inside the still-open workflow-input element, which the
	      // following writeEndElement closes.
	      if (wiContent.presentation != null)
	        pWriter.writePresentation(wiContent.presentation, xmlStreamWriter);
	      xmlStreamWriter.writeEndElement();
	      return xmlStreamWriter;
	    } catch (XMLStreamException e) {
          // Wrapped in XmlModelWriterException because this method declares no checked exceptions.
          throw new XmlModelWriterException("Error found while serializing object.", e) ;
    }
	}
	
	 private void appendParameter(XMLStreamWriter xmlStreamWriter, ScriptModuleParameter param) {
		 try{
			xmlStreamWriter.writeStartElement("param");
	        xmlStreamWriter.writeAttribute("name", param.getName());
	        xmlStreamWriter.writeAttribute("type", param.getType());
	        if (param.getDescription() != null)
	          appendDescription(xmlStreamWriter, param.getDescription());
	        xmlStreamWriter.writeEndElement();
		 } catch (XMLStreamException e) {
  			throw new XmlModelWriterException("Error found while serializing object.", e);
  		}
	}

    private void appendAttribute(XMLStreamWriter xmlStreamWriter, WorkflowTokenAttribute att) {
    	// A null attribute writes nothing.
    	if (att != null) {
          String type = att.getType();
          String val = att.getValue();
          if ( val != null && encryptSensitives ) {
              try {
                  val = WorkflowTokenHelper.encryptSensitiveValues(type, val);
              } catch ( ConvertorException e ) {
                  // A conversion failure is rethrown unchecked, with the attribute name in the
                  // message.
                  throw new RuntimeException("cannot convert value of " + att.getName() + " to decrypt it", e);
              }
          }
          // The flag is computed on the value after encryption, so it describes the text actually
          // written: e="y" with UnicodeHelper.encodeString output in the CDATA, or e="n" with the
          // raw text.
          boolean encoded = UnicodeHelper.hasSpecialCharacters(val);
          try {
              xmlStreamWriter.writeStartElement("att");
              xmlStreamWriter.writeAttribute("n", att.getName());
              xmlStreamWriter.writeAttribute("t", type);
              xmlStreamWriter.writeAttribute("e", encoded ? "y" : "n");
              // A null value leaves the att element without content, which differs from the empty
              // CDATA section written for "".
              if (val != null)
                xmlStreamWriter.writeCData(encoded ? UnicodeHelper.encodeString(val) : val);
              xmlStreamWriter.writeEndElement();
          } catch (XMLStreamException e) {
              throw new XmlModelWriterException("Error found while serializing object.", e);
          }
        }
    }
	
  private static void appendDescription(XMLStreamWriter xmlStreamWriter, String text) {
	    // A null or empty description produces no description element.
	    if (text != null && text.length() > 0) {
	      try {
	        xmlStreamWriter.writeStartElement("description");
	        xmlStreamWriter.writeCData(text);
	        xmlStreamWriter.writeEndElement();
	       } catch (XMLStreamException e) {
	        	throw new XmlModelWriterException("Error found while serializing object.", e);
	      }
	    }
	  }

    public void saveWorkflowInput(WorkflowInput workflowInput) throws RemoteException, DunesServerException {
        WorkflowInputContent wiContent = workflowInput.getWorkflowInputContent();
        // storeXml runs before the factory update, which receives both the input and its content;
        // getFactory() must return an IWorkflowFactory or the cast throws ClassCastException.
        wiContent.storeXml();
        ((IWorkflowFactory)workflowInput.getFactory()).updateWorkflowInputWithContent(workflowInput, wiContent);

    }

}
