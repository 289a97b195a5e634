/*
 * Reads the XML form of a script module through SAX callbacks and copies the collected values into
 * a ScriptModule. processStartElement takes the root attributes and opens a fresh text buffer for
 * each param, description and script element. characters appends text only while a buffer is open,
 * and processEndElement turns that text into a parameter description, the module description or
 * the script, then closes the buffer. preProcessDocument clears the parameter list, position
 * counter, script and description before each parse, so fillScriptModule and readFromXml must run
 * after parsing.
 */
package ch.dunes.model.dunes.xml;

import ch.dunes.io.UnicodeHelper;
import ch.dunes.model.XmlModelReader;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.util.URI;
import ch.dunes.util.xml.BasicXmlReader;

import java.io.IOException;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * XML deserializer for {@link ScriptModule}
 * 
 */
public class XmlScriptModuleReader extends BasicXmlReader implements XmlModelReader {

    /**
     * Open text buffer; while it is null, character data such as whitespace between elements is
     * dropped.
     */
    private StringBuffer m_readingBuffer = null;

    /**
     * Set from the script element's encoded attribute; when true, the script text is decoded at
     * the element's end.
     */
    private boolean m_bufferEncoded;

    /**
     * Parameter being read; it is non-null only between a param start and end, which lets a nested
     * description go to it rather than to the module.
     */
    private ScriptModuleParameter m_currentParameter = null;

    private Vector m_parameters = new Vector();

    private String m_scriptModuleDescription = null;

    private String m_scriptModuleName = null;

    private String m_scriptModuleResultType = null;

    private String m_script = null;

    private String m_categoryName = null;

    /**
     * Zero-based position given to the next parameter, so the first param gets 0 and the third
     * gets 2.
     */
    private int m_pos = 0;

    private String m_basePath = null;

    private URI currentUri;

    private String m_moduleId;

    private String m_moduleVersion;

    private String m_allowedOperations;

    protected final static Logger log = LoggerFactory.getLogger(XmlScriptModuleReader.class);

    public XmlScriptModuleReader(String path) {
        m_basePath = path;
    }

    public XmlScriptModuleReader() {
        this("");
    }

    @Override
    protected void processStartElement(String elm, Attributes att) throws SAXException {
        try {
            // Each root start overwrites all six attributes, and a missing attribute gives null
            // from getValue.
            if (elm.equals("dunes-script-module")) {
                m_scriptModuleName = att.getValue("name");
                m_scriptModuleResultType = att.getValue("result-type");
                m_moduleId = att.getValue("id");
                m_moduleVersion = att.getValue("version");
                m_allowedOperations = att.getValue("allowed-operations");
                m_categoryName = att.getValue("category-name");
            } else if (elm.equals("param")) {
                String name = att.getValue("n");
                String type = att.getValue("t");
                m_currentParameter = new ScriptModuleParameter(m_pos, name, type);
                // A param's description may sit directly inside it, as XmlScriptModuleWriter
                // writes it, so a buffer opens here as well as for a nested description element.
                m_readingBuffer = new StringBuffer();
                m_pos++;
            } else if (elm.equals("description")) {
                m_readingBuffer = new StringBuffer();
            } else if (elm.equals("script")) {
                String encoded = att.getValue("encoded");
                // Only a case-insensitive "true" marks the script as encoded; an absent attribute
                // or any other value means plain text.
                if (encoded != null && encoded.equalsIgnoreCase("true")) {
                    m_bufferEncoded = true;
                } else {
                    m_bufferEncoded = false;
                }
                m_readingBuffer = new StringBuffer();
            }
        } catch (Exception ex) {
            // A failure here is only logged, so the element is skipped and parsing goes on.
            log.error("Error while parsing", ex);
        }
    }

    @Override
    protected void processEndElement(String elm) throws SAXException {
        if (elm.equals("dunes-script-module")) {
            //ScriptModule finished
        } else if (elm.equals("script")) {
            // An empty or absent script body leaves m_script unchanged, which is null after
            // preProcessDocument.
            if (m_readingBuffer != null && m_readingBuffer.length() > 0) {
                String currentScript = m_readingBuffer.toString();

                if (m_bufferEncoded) {
                    try {
                        currentScript = UnicodeHelper.decodeString(currentScript);
                    } catch (IOException e) {
                        // Unlike start-element errors, a decoding error stops the parse.
                        throw new SAXException("Unable to decode script", e);
                    }
                }
                m_script = currentScript;
            }
            m_readingBuffer = null;
        } else if (elm.equals("description")) {
            if (m_readingBuffer != null && m_readingBuffer.length() > 0) {
                String desc = m_readingBuffer.toString();
                if (m_currentParameter != null) { //Description from param
                    m_currentParameter.setDescription(desc);
                } else { //Description from script module
                    m_scriptModuleDescription = desc;
                }
            }
            // After a nested description the buffer is null, so the enclosing param's end adds the
            // parameter without overwriting the description set here.
            m_readingBuffer = null;
        } else if (elm.equals("param")) {
            // Handles text written directly inside param; with a nested description element the
            // buffer is already null at this point.
            if (m_readingBuffer != null && m_readingBuffer.length() > 0) {
                String desc = m_readingBuffer.toString();
                m_currentParameter.setDescription(desc);
            }
            // The parameter is added even without a description, so list order matches the
            // positions from m_pos.
            m_parameters.add(m_currentParameter);
            m_currentParameter = null;
            m_readingBuffer = null;
        }
    }

    @Override
    protected void postProcessDocument() throws SAXException {
        //nothing to do
    }

    @Override
    protected void preProcessDocument() throws SAXException {
        // Root attributes are not cleared here; the next root start element resets them.
        m_parameters = new Vector();
        m_pos = 0;
        m_script = null;
        m_scriptModuleDescription = null;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (m_readingBuffer != null) {
            m_readingBuffer.append(ch, start, length);
        }
    }

    public Vector getScriptModuleParameters() {
        return m_parameters;
    }

    public String getScriptModuleName() {
        return m_scriptModuleName;
    }

    public String getScriptModuleDescription() {
        return m_scriptModuleDescription;
    }

    public String getScriptModuleResultType() {
        return m_scriptModuleResultType;
    }

    public String getScriptModuleScript() {
        return m_script;
    }

    public String getScriptModuleCategoryName() {
        return m_categoryName;
    }

    /**
     * Parses first and then copies; because database is false, name, description and result type
     * are copied too.
     */
    public void readScriptModuleFromFile(ScriptModule sm, String path) {
        parseWithPath(path);
        fillScriptModule(sm, false);
    }

    public void readScriptModuleFromFileContent(ScriptModule sm, String content) {
        parseWithContent(content);
        fillScriptModule(sm, false);
    }

    private void fillScriptModule(ScriptModule sm, boolean database) {
        if (!database) {
            sm.setName(getScriptModuleName());
            sm.setDescription(getScriptModuleDescription());
            sm.setResultType(getScriptModuleResultType());
        }
        sm.setParameters(getScriptModuleParameters());
        sm.setAllowedOperations(m_allowedOperations);
        // Without a version attribute the module gets "0.0.0".
        if (m_moduleVersion != null) {
            sm.setVersion(m_moduleVersion);
        } else {
            sm.setVersion("0.0.0");
        }
    }

    @Override
    public String getExportedId() {
        return m_moduleId;
    }

    @Override
    public String getExportedVersion() {
        return m_moduleVersion;
    }

    @Override
    public Object readFromXml(String xml) {
        // Builds an empty module and creates its content holder before the script is stored in it;
        // the id comes from the root id attribute.
        ScriptModule sm = new ScriptModule(null, null);
        sm.initScriptModuleContent();
        readScriptModuleFromFileContent(sm, xml);
        sm.getScriptModuleContent().setScript(getScriptModuleScript());
        sm.setAllowedOperations(m_allowedOperations);
        sm.setId(m_moduleId);
        return sm;
    }

}
