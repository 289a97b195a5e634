/*
 * Rebuilds a WorkflowInputContent from XML with SAX callbacks. Each "att" element becomes a
 * WorkflowTokenAttribute from its n, t and e attributes plus buffered text. Each "param" becomes a
 * ScriptModuleParameter with an optional nested description. A "presentation" subtree is handed to
 * an XmlPresentationReader. preProcessDocument creates fresh lists and a presentation, and
 * fillWorkflowInputContent parses the content and then copies all three results into the target
 * object.
 */
package ch.dunes.model.workflow;

import ch.dunes.io.UnicodeHelper;
import ch.dunes.model.XmlModelReader;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.model.presentation.XmlPresentationReader;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.util.xml.BasicXmlReader;

import java.io.IOException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XmlWorkflowInputContentReader extends BasicXmlReader implements XmlModelReader {
	
	private static Logger log = LoggerFactory.getLogger(XmlWorkflowInputContentReader.class);
	private ArrayList<ScriptModuleParameter> m_parameters;
  private ArrayList<WorkflowTokenAttribute> m_attributes;
  private ScriptModuleParameter m_currentParameter;
  private WorkflowTokenAttribute m_currentAttribute;
  private ParameterPresentation m_presentation;
  private XmlPresentationReader m_presentationReader;
  private StringBuffer m_readingBuffer;
  private boolean currentIsEncoded;
  /**
   * When true, each attribute value is passed through decryptSensitiveValues after any Unicode
   * decoding.
   */
  private final boolean decryptSensitives;


	public XmlWorkflowInputContentReader() {
        this(false);
    }

	public XmlWorkflowInputContentReader(boolean decryptSensitives) {
        this.decryptSensitives = decryptSensitives;
    }


	@Override
	protected void processStartElement(String elm, Attributes att) throws SAXException {
		if (elm.equals("atts")) {
      m_attributes = new ArrayList<WorkflowTokenAttribute>();
    } else if (elm.equals("parameters")) {
      m_parameters = new ArrayList<ScriptModuleParameter>();
    } else if (elm.equals("att")) {
      String name = att.getValue("n");
      String type = att.getValue("t");
      // Only "y" (any case) marks the text as Unicode-encoded; a missing or other value means
      // plain text.
      String encoded = att.getValue("e");
      if (encoded != null && encoded.equalsIgnoreCase("y"))
        this.currentIsEncoded = true;
      else 
        this.currentIsEncoded = false;
      m_currentAttribute = new WorkflowTokenAttribute(name, type);
      m_readingBuffer = new StringBuffer();
    } else if (elm.equals("param")) {
      String type = att.getValue("type");
      String name = att.getValue("name");
      // The index is the count of parameters already added, so the first param gets 0 and the
      // second 1; this relies on m_parameters existing from preProcessDocument or a "parameters"
      // element.
      m_currentParameter = new ScriptModuleParameter(m_parameters.size(), name, type);
    } else if (elm.equals("description")) {
      m_readingBuffer = new StringBuffer();
    } else if (elm.equals("presentation")) {
      // The new reader is fed this same start element just below, so it sees its own root; from
      // here on every start element is forwarded to it until "presentation" ends.
      m_presentationReader = new XmlPresentationReader(m_presentation);
    }
    if (m_presentationReader != null) {
      m_presentationReader.processStartElement(elm, att);
    }
	}

	@Override
	protected void processEndElement(String elm) throws SAXException {
		if (elm.equals("att")) {
		      if (this.m_currentAttribute != null) {
		        // An att with no buffered text would get an empty string; the buffer is created at
		        // start, so an empty element also gives "".
		        String val = "";
		        if (m_readingBuffer != null) {
		          val = m_readingBuffer.toString();
		          m_readingBuffer = null;
		          // Decoding comes before decryption, reversing the writer, which encrypts first
		          // and then encodes.
		          if (this.currentIsEncoded) {
		            try {
                                val = UnicodeHelper.decodeString(val);
		            } catch(IOException e) {
		              throw new SAXException("Incorrect Unicode String :" + e.getMessage());
		            }
		          }
                  if ( decryptSensitives ) {
                        try {
                            val = WorkflowTokenHelper.decryptSensitiveValues(m_currentAttribute.getType(), val);
                        } catch (ConvertorException e) {
                            throw new SAXException( "cannot convert value of " + m_currentAttribute.getName() + " to decrypt it", e );
                        }
                    }
		        }
		        m_currentAttribute.setValue(val);
		        m_attributes.add(m_currentAttribute);
		        m_currentAttribute = null;
		      }
		      m_readingBuffer = null;
		    } else if (elm.equals("param")) {
		      if (m_currentParameter != null) {
			        this.m_parameters.add(m_currentParameter);
			        m_currentParameter = null;
			      }
		      m_readingBuffer = null;
		    } else if (elm.equals("description")) {
		      // Descriptions that are empty or appear outside a param are ignored; the buffer is
		      // cleared later, when the param ends.
		      if (m_readingBuffer != null && m_readingBuffer.length() > 0 && m_currentParameter != null) {
		        String desc = m_readingBuffer.toString();
		        m_currentParameter.setDescription(desc);
		      }
		    } else if (elm.equals("presentation") && m_presentationReader != null) {
		      // The presentation reader gets its closing element and is then dropped, so the
		      // forwarding below does not send it twice.
		      m_presentationReader.processEndElement(elm);
		      m_presentationReader = null;
		    }
		    if (m_presentationReader != null) {
		      m_presentationReader.processEndElement(elm);
		    }
	}

	@Override
	protected void postProcessDocument() throws SAXException {

	}

	@Override
	protected void preProcessDocument() throws SAXException {
		m_parameters = new ArrayList<ScriptModuleParameter>();
    m_attributes = new ArrayList<WorkflowTokenAttribute>();
    m_presentation = new ParameterPresentation();

	}

  public Object readFromXml(String xml) {
	    // The raw XML is stored on the new content before parsing fills its parameters, attributes
	    // and presentation.
	    WorkflowInputContent wic = new WorkflowInputContent(null, null);
        wic.setXmlContent(xml);
	    fillWorkflowInputContent(wic, xml);
	    return wic;
  }
  
  public String getExportedId() { return null; }
  
  public String getExportedVersion() { return null; }
  
  public void characters(char chars[], int start, int length)
    throws SAXException {
		// Text goes both to an active presentation reader and to any open att or description
		// buffer.
		if (m_presentationReader != null) {
		      m_presentationReader.characters(chars, start, length);
		    }
		if (m_readingBuffer != null) {
      		  m_readingBuffer.append(chars, start, length);
		}
	}

	public void fillWorkflowInputContent (WorkflowInputContent wic, String xmlContent) {
        // A null content leaves the target's parameters, attributes and presentation unchanged.
        if (xmlContent != null) {
        	parseWithContent(xmlContent);

        	wic.setParameters(m_parameters);
        	wic.setAttributes(m_attributes);
        	wic.setPresentation(m_presentation);
        }
	}
}
