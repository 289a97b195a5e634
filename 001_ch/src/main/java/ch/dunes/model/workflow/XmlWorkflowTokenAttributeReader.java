/*
 * Rebuilds a workflow token's attribute stacks, exception details, transition type and
 * error-handling flags from the XML written by XmlWorkflowTokenAttributeWriter. The SAX callbacks
 * share parse state through the fields: a start element opens a stack, an attribute or a text
 * buffer; characters fills the buffer; the matching end element turns the text into a value and
 * files it. Attribute text is Unicode-decoded first, then decrypted when decryptSensitives is set,
 * which reverses the writer's order. Each loadFrom method parses and then copies the collected
 * fields into its target; nothing in this class clears m_allStacks between parses.
 */
package ch.dunes.model.workflow;

import ch.dunes.io.UnicodeHelper;
import ch.dunes.model.IArgument;
import ch.dunes.model.task.Task;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.util.xml.BasicXmlReader;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XmlWorkflowTokenAttributeReader extends BasicXmlReader {

    protected static final Logger m_log = LoggerFactory.getLogger(XmlWorkflowTokenAttributeReader.class);

    /**
     * Every closed "stack" element is appended here in document order, and the list itself is
     * handed to the target by the load methods.
     */
    private final ArrayList<WorkflowTokenAttributeStack> m_allStacks = new ArrayList<WorkflowTokenAttributeStack>();

    /**
     * Used for both "stack" and "exception-stack"; only the end element decides whether it goes to
     * m_allStacks or to the exception context.
     */
    private WorkflowTokenAttributeStack m_currentStack;

    private WorkflowTokenAttribute m_currentAttribute;

    private String currentException;

    private ExceptionContext currentExceptionContext = new ExceptionContext();

    private TransitionType currentTransitionType;

    /**
     * Starts true because the writer only emits resume-from-failure when failing, so a document
     * without it yields failFromException false.
     */
    private boolean resumeFromFailure = true;

    private boolean inDefaultErrorHandler;

    /**
     * Non-null only while an element whose text matters is open; characters ignores text while it
     * is null, so whitespace between elements is dropped.
     */
    private StringBuffer m_readingBuffer;

    /**
     * Shared by "att" and "exception"; each start element resets it, so a flag never carries over
     * to the next value.
     */
    private boolean currentIsEncoded;

    private final boolean decryptSensitives;

    public XmlWorkflowTokenAttributeReader() {
        this(false);
    }

    public XmlWorkflowTokenAttributeReader(boolean decryptSensitives) {
        this.decryptSensitives = decryptSensitives;
    }


    /**
     * Any exception here is logged and swallowed, so parsing goes on; for example an unknown
     * transitionType name makes valueOf throw before the buffer is created, leaving the previous
     * transition type in place.
     */
    protected void processStartElement(String elm, Attributes att) throws SAXException {
        try {
            if (elm.equals("stack")) {
                m_currentStack = new WorkflowTokenAttributeStack();
            } else if (elm.equals("exception-stack")) {
                m_currentStack = new WorkflowTokenAttributeStack();
            } else if (elm.equals("att")) {
                String name = att.getValue("n");
                String type = att.getValue("t");
                String encoded = att.getValue("e");
                String scope = att.getValue("s");
                String isNull = att.getValue("isnull");

                // Only "y" in any case marks the value as encoded; a missing attribute means plain
                // text.
                if (encoded != null && encoded.equalsIgnoreCase("y"))
                    currentIsEncoded = true;
                else
                    currentIsEncoded = false;

                m_currentAttribute = new WorkflowTokenAttribute(name, type);
                m_currentAttribute.setScope("g".equals(scope) ? IArgument.Scope.TOKEN : IArgument.Scope.LOCAL);

                // Boolean.valueOf(null) is false, so a buffer is opened unless isnull="true";
                // without a buffer the end element sets the value to null rather than "".
                if (!Boolean.valueOf(isNull)) {
                    m_readingBuffer = new StringBuffer();
                }
            } else if (elm.equals("exception")) {
                String encoded = att.getValue("encoded");
                if (encoded != null && encoded.equalsIgnoreCase("y")) {
                    currentIsEncoded = true;
                } else {
                    currentIsEncoded = false;
                }
                currentExceptionContext.item = att.getValue("element");
                m_readingBuffer = new StringBuffer();
            } else if (elm.equals("exception-item-stack")) {
                m_readingBuffer = new StringBuffer();
            } else if (elm.equals("exception-workflow-stack")) {
                m_readingBuffer = new StringBuffer();
            } else if (elm.equals("transitionType")) {
                String transitionType = att.getValue("value");
                if (StringUtils.isNotBlank(transitionType)) {
                    currentTransitionType = TransitionType.valueOf(transitionType);
                }
                m_readingBuffer = new StringBuffer();
            } else if (elm.equals("auth-token")) {
                m_readingBuffer = new StringBuffer();
            } else if (elm.equals("resume-from-failure")) {
                // Only "true" in any case gives true; a missing value attribute gives false.
                resumeFromFailure = Boolean.valueOf(att.getValue("value"));
            } else if (elm.equals("in-default-error-handler")) {
                // The element carries no value; its mere presence sets the flag.
                inDefaultErrorHandler = true;
            }


        } catch (Exception ex) {
            m_log.error("Error while parsing", ex);

        }
    }

    protected void processEndElement(String elm) throws SAXException {
        if (elm.equals("att")) {
            String val = null;
            if (m_readingBuffer != null) {
                val = m_readingBuffer.toString();
                m_readingBuffer = null;
            }
            if (currentIsEncoded) {
                try {
                    val = UnicodeHelper.decodeString(val);
                } catch (IOException e) {
                    throw new SAXException("Incorrect Unicode String :" + e.getMessage(), e);
                }
            }

            if (decryptSensitives) {
                try {
                    val = WorkflowTokenHelper.decryptSensitiveValues(m_currentAttribute.getType(), val);
                } catch (ConvertorException e) {
                    throw new SAXException("cannot convert value of " + m_currentAttribute.getName() + " to decrypt it", e);
                }
            }
            m_currentAttribute.setValue(val);

            // An attribute outside any stack aborts the parse instead of being dropped.
            if (m_currentStack == null) {
                throw new SAXException("Attribute without stack");
            } else {
                m_currentStack.add(m_currentAttribute);
            }
            // Cleared so the next "att" start element begins with a fresh attribute.
            m_currentAttribute = null;
        } else if (elm.equals("stack")) {
            m_allStacks.add(m_currentStack);
            m_currentStack = null;
        } else if (elm.equals("exception-stack")) {
            currentExceptionContext.attributeStacks.add(m_currentStack);
            m_currentStack = null;
        } else if (elm.equals("exception")) {
            String val = null;
            if (m_readingBuffer != null) {
                // An empty buffer leaves val null, so an exception written with no text reads back
                // as null, not "".
                if (m_readingBuffer.length() > 0) {
                    val = m_readingBuffer.toString();
                    if (currentIsEncoded) {
                        try {
                            val = UnicodeHelper.decodeString(val);
                        } catch (IOException e) {
                            throw new SAXException("Unable to decode exception, reason : " + e.getMessage(), e);
                        }
                    }
                }
                m_readingBuffer = null;
            }

            // Decoded even when decryptSensitives is set, since the exception text is never
            // encrypted by the writer.
            currentException = val;
        } else if (elm.equals("exception-item-stack")) {
            String val = null;
            if (m_readingBuffer != null) {
                if (m_readingBuffer.length() > 0) {
                    val = m_readingBuffer.toString();
                }
                m_readingBuffer = null;
            }
            currentExceptionContext.itemStack = val;
        } else if (elm.equals("exception-workflow-stack")) {
            String val = null;
            if (m_readingBuffer != null) {
                if (m_readingBuffer.length() > 0) {
                    val = m_readingBuffer.toString();
                }
                m_readingBuffer = null;
            }
            currentExceptionContext.workflowIdStack = val;
        }
    }

    protected void postProcessDocument() throws SAXException {
    }

    protected void preProcessDocument() throws SAXException {
    }


    /**
     * SAX may deliver one text node in several calls; appending rebuilds the whole value before
     * the end element reads it.
     */
    public void characters(char ch[], int start, int length) throws SAXException {
        if (m_readingBuffer != null) {
            m_readingBuffer.append(ch, start, length);
        }
    }

    /**
     * failFromException is stored as the inverse of resumeFromFailure, so a document with
     * resume-from-failure value='false' gives true.
     */
    public void loadFromXmlContent(String xmlContent, WorkflowTokenContent tokenContent) {
        parseWithContent(xmlContent);


        tokenContent.attributeStacks = m_allStacks;
        tokenContent.exception = currentException;
        tokenContent.exceptionContext = currentExceptionContext;
        tokenContent.transitionType = currentTransitionType;
        tokenContent.failFromException = !resumeFromFailure;
        tokenContent.inDefaultErrorHandler = inDefaultErrorHandler;

        tokenContent.loaded = true;
    }

    /**
     * Only the attribute stacks are copied; exception and flag fields parsed from the same
     * document are not used.
     */
    public void loadFromXmlSubContent(String xmlContent, SubWorkflowTokenContent tokenContent) {
        parseWithContent(xmlContent);

        tokenContent.attributeStacks = m_allStacks;
    }

    /**
     * The token stack format is reused for task parameters; the parsed stacks become the task's
     * parameterStacks.
     */
    public void loadFromXmlTaskContent(String xmlParameters, Task task) {
        parseWithContent(xmlParameters);

        task.parameterStacks = m_allStacks;
    }

}
