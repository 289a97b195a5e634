/*
 * Serialises workflow token attribute stacks, the exception with its context, the transition type
 * and two error-handling flags into the XML that XmlWorkflowTokenAttributeReader parses. Values
 * holding special characters are Unicode-encoded and flagged so the reader can decode them; null
 * attribute values are marked with isnull instead of a body. Attribute values go through
 * escapeAttribute and text goes into CDATA sections split by escapeCData. Apart from the
 * encryption flag the writer keeps no state, so one instance can produce several documents.
 */
package ch.dunes.model.workflow;

import ch.dunes.io.UnicodeHelper;
import ch.dunes.model.IArgument;
import ch.dunes.model.type.ConvertorException;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class XmlWorkflowTokenAttributeWriter {

    protected static final Logger s_log = LoggerFactory.getLogger(XmlWorkflowContentWriter.class);

    /**
     * When set, sensitive values are encrypted before the special-character check and encoding,
     * the reverse of the reader's decode-then-decrypt order.
     */
    private final boolean encryptSensitives;

    public XmlWorkflowTokenAttributeWriter() {
        this(false);
    }

    public XmlWorkflowTokenAttributeWriter(boolean encryptSensitives) {
        this.encryptSensitives = encryptSensitives;
    }


    public String getXmlContentFromAttributeStacks(List<WorkflowTokenAttributeStack> attributes) {
        return getXmlContentFromAttributeStacks(attributes, null, null);
    }

    public String getXmlContentFromAttributeStacks(List<WorkflowTokenAttributeStack> attributes, String exception, ExceptionContext exceptionContext) {
        return getXmlContentFromAttributeStacks(attributes, exception, exceptionContext, null, false, false);
    }

    /**
     * The exception element is always written, with an empty body when exception is null; the
     * context parts, flags and transition type are only written when present.
     */
    public String getXmlContentFromAttributeStacks(List<WorkflowTokenAttributeStack> attributes, String exception, ExceptionContext exceptionContext, TransitionType transitionType, boolean failFromException, boolean inDefaultErrorHandler) {
        StringBuffer buffer = new StringBuffer();

        buffer.append("<token>\n");


        //attributes
        buffer.append("<atts>\n");
        // A null stack inside the list is skipped by appendAttributeStack.
        for (WorkflowTokenAttributeStack stack : attributes) {
            appendAttributeStack("stack", buffer, stack);
        }

        buffer.append("</atts>\n");


        boolean encoded = UnicodeHelper.hasSpecialCharacters(exception);
        if (encoded) {
            exception = UnicodeHelper.encodeString(exception);
        }
        String exceptionAttribute = "";
        // Spring's hasText requires a non-whitespace character, so a blank item produces no
        // element attribute.
        if (exceptionContext != null && StringUtils.hasText(exceptionContext.item)) {
            exceptionAttribute = "element='" + escapeAttribute(exceptionContext.item) + "'";
        }
        buffer.append("<exception encoded='" + (encoded ? 'y' : 'n') + "' " + exceptionAttribute + ">");

        if (exception != null) {
            buffer.append("<![CDATA[");
            buffer.append(escapeCData(exception));
            buffer.append("]]>");
        }
        buffer.append("</exception>\n");

        if (exceptionContext != null) {
            if (exceptionContext.itemStack != null) {
                buffer.append("<exception-item-stack>");
                buffer.append("<![CDATA[");
                buffer.append(escapeCData(exceptionContext.itemStack));
                buffer.append("]]>");
                buffer.append("</exception-item-stack>\n");
            }
            // Exception stacks get their own atts wrapper with "exception-stack" tags, which the
            // reader routes into the exception context instead of the main stack list.
            if (exceptionContext.attributeStacks != null) {
                buffer.append("<atts>\n");
                for (WorkflowTokenAttributeStack stack : exceptionContext.attributeStacks) {
                    appendAttributeStack("exception-stack", buffer, stack);
                }
                buffer.append("</atts>\n");
            }
            if (exceptionContext.workflowIdStack != null) {
                buffer.append("<exception-workflow-stack>");
                buffer.append("<![CDATA[");
                buffer.append(escapeCData(exceptionContext.workflowIdStack));
                buffer.append("]]>");
                buffer.append("</exception-workflow-stack>\n");

            }
        }

        if (inDefaultErrorHandler) {
            buffer.append("<in-default-error-handler/>");
        }

        if (transitionType != null) {
            buffer.append("<transitionType value='" + transitionType.getValue() + "' />");
        }

        // Written only when failing, because the reader defaults resume-from-failure to true when
        // the element is absent.
        if (failFromException) {
            buffer.append("<resume-from-failure value='false'/>");
        }

        buffer.append("</token>");

        return buffer.toString();
    }


    private void appendAttributeStack(String tagName, StringBuffer buffer, WorkflowTokenAttributeStack stack) {
        if (stack != null) {
            buffer.append("<" + tagName + ">\n");
            Collection<WorkflowTokenAttribute> atts = stack.getWorkflowAttributes();
            for (WorkflowTokenAttribute att : atts) {
                appendAttribute(buffer, att);
            }
            buffer.append("</" + tagName + ">\n");
        }
    }

    /**
     * The special-character check runs on the value after encryption, so the e flag describes
     * exactly the text that goes into the CDATA section.
     */
    private void appendAttribute(StringBuffer buffer, WorkflowTokenAttribute att) {
        if (att != null) {
            String val = att.getValue();
            String type = att.getType();
            if (encryptSensitives) {
                try {
                    val = WorkflowTokenHelper.encryptSensitiveValues(type, val);
                } catch (ConvertorException e) {
                    throw new RuntimeException("cannot convert value of " + att.getName() + " to decrypt it", e);
                }
            }

            boolean encoded = UnicodeHelper.hasSpecialCharacters(val);

            // Scope LOCAL is written as "l" and any other scope as "g"; the reader maps "g" to
            // TOKEN and everything else to LOCAL.
            buffer.append("<att n='")
                    .append(escapeAttribute(att.getName()))
                    .append("' t='")
                    .append(escapeAttribute(type))
                    .append("' e='")
                    .append((encoded ? 'y' : 'n'))
                    .append(val == null ? "' isnull='true" : "")
                    .append("' s='").append(att.getScope().equals(IArgument.Scope.LOCAL) ? "l" : "g").append("'>");

            if (val != null) {
                buffer.append("<![CDATA[");
                if (encoded)
                    val = UnicodeHelper.encodeString(val);
                buffer.append(escapeCData(val));
                buffer.append("]]>");

            }
            buffer.append("</att>\n");
        }
    }

    /**
     * Replaces the five characters with predefined XML entities so values can sit inside quoted
     * attributes; a null input returns null.
     */
    private static String escapeAttribute(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '\'': sb.append("&apos;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * "]]>" cannot appear inside CDATA, so it is split across two sections: "a]]>b" becomes
     * "a]]]]><![CDATA[>b", which the parser reads back as "a]]>b".
     */
    private static String escapeCData(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("]]>", "]]]]><![CDATA[>");
    }

}
