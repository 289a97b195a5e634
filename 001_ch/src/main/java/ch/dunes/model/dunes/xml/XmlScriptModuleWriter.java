/*
 * Serializes a ScriptModule as indented XML through a StAX writer, in the layout that
 * XmlScriptModuleReader parses. getXmlString wraps a StringWriter in a null-safe writer indented
 * by 2, then writes the header and the module element. writeScriptModuleToFile saves that string
 * to a path, and appendXmlContent serves callers that supply their own stream. Stream errors are
 * wrapped in XmlModelWriterException.
 */
package ch.dunes.model.dunes.xml;

import ch.dunes.io.UnicodeHelper;
import ch.dunes.model.BaseXmlModelWriter;
import ch.dunes.model.NullSafeXmlStreamWriter;
import ch.dunes.model.ScriptingConstants;
import ch.dunes.model.XmlModelWriterException;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.util.xml.XmlIndentFormatStreamWriter;

import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * XML serialize for {@link ScriptModule}
 * 
 */
public class XmlScriptModuleWriter extends BaseXmlModelWriter {

    /**
     * The whole string is built before the file is opened, so a serialization error leaves the
     * file untouched; the finally closes the writer even when writing fails.
     */
    public void writeScriptModuleToFile(ScriptModule sm, String path) throws IOException {
        String content = getXmlString(sm);
        FileWriter writer = new FileWriter(path);
        try {
            writer.write(content);
            writer.flush();
        } finally {
            writer.close();
        }
    }

    @Override
    public XMLStreamWriter appendXmlContent(XMLStreamWriter xmlStreamWriter, Object obj) {
        ScriptModule sm = (ScriptModule) obj;
        return appendXmlContent(xmlStreamWriter, sm, false);
    }

    public static String getXmlString(ScriptModule sm) {
        return getXmlString(sm, false);
    }

    /**
     * With includeCategoryName true the root also gets category-name, which the reader keeps as
     * the category name.
     */
    public static String getXmlString(ScriptModule sm, boolean includeCategoryName) {
        StringWriter bos = new StringWriter();
        try {
            XMLStreamWriter xmlStremWriter = new XmlIndentFormatStreamWriter(
                    NullSafeXmlStreamWriter.newNullSafeXMLStreamWriter(bos), 2);
            appendXmlHeader(xmlStremWriter);
            appendXmlContent(xmlStremWriter, sm, includeCategoryName);
            xmlStremWriter.flush();
        } catch (XMLStreamException e) {
            throw new XmlModelWriterException("Error found while serializing object.", e);
        }
        return bos.toString();
    }

    private static XMLStreamWriter appendXmlContent(XMLStreamWriter xmlStreamWriter, ScriptModule sm,
            boolean includeCategoryName) {
        try {
            xmlStreamWriter.writeStartElement("dunes-script-module");
            xmlStreamWriter.writeAttribute("name", sm.getName());
            xmlStreamWriter.writeAttribute("result-type", sm.getResultType());
            // api-version is written, but XmlScriptModuleReader does not read it.
            xmlStreamWriter.writeAttribute("api-version", ScriptingConstants.getScriptingVersion());
            // id, version and allowed-operations are written only when non-null; a missing version
            // reads back as "0.0.0".
            if (sm.getId() != null) {
                xmlStreamWriter.writeAttribute("id", sm.getId());
            }

            if (sm.getVersion() != null) {
                xmlStreamWriter.writeAttribute("version", sm.getVersion());
            }

            if (sm.getAllowedOperations() != null) {
                xmlStreamWriter.writeAttribute("allowed-operations", sm.getAllowedOperations());
            }

            if (includeCategoryName) {
                xmlStreamWriter.writeAttribute("category-name", sm.getScriptModuleCategoryName());
            }

            // An empty description is left out, so it reads back as null rather than an empty
            // string.
            if (sm.getDescription() != null && sm.getDescription().length() > 0) {
                xmlStreamWriter.writeStartElement("description");
                xmlStreamWriter.writeCData(sm.getDescription());
                xmlStreamWriter.writeEndElement();
            }

            for (ScriptModuleParameter param : sm.getParameters()) {
                xmlStreamWriter.writeStartElement("param");
                xmlStreamWriter.writeAttribute("n", param.getName());
                xmlStreamWriter.writeAttribute("t", param.getType());
                // Parameter descriptions go as CDATA directly inside param, with no description
                // element; the reader takes them from the param's own buffer.
                if (param.getDescription() != null) {
                    xmlStreamWriter.writeCData(param.getDescription());
                }
                xmlStreamWriter.writeEndElement();
            }

            // A null or empty script produces no script element at all.
            if (sm.getScriptModuleContent().getScript() != null
                    && sm.getScriptModuleContent().getScript().length() > 0) {
                String val = sm.getScriptModuleContent().getScript();
                // A script with special characters is encoded as a whole and flagged
                // encoded="true" so the reader decodes it; otherwise it is written as is, flagged
                // "false".
                boolean encoded = UnicodeHelper.hasSpecialCharacters(val);
                if (encoded) {
                    val = UnicodeHelper.encodeString(val);
                }
                xmlStreamWriter.writeStartElement("script");
                xmlStreamWriter.writeAttribute("encoded", encoded ? "true" : "false");
                xmlStreamWriter.writeCData(val);
                xmlStreamWriter.writeEndElement();
            }

            xmlStreamWriter.writeEndElement();
        } catch (XMLStreamException e) {
            throw new XmlModelWriterException("Error found while serializing object.", e);
        }
        return xmlStreamWriter;
    }
}
