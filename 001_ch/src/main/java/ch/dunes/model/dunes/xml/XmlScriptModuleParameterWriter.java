package ch.dunes.model.dunes.xml;

import ch.dunes.model.XmlModelWriter;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.util.xml.XmlEncodingHelper;

/**
 * XML Serializer for {@link ScriptModuleParameter}
 * 
 */
public class XmlScriptModuleParameterWriter implements XmlModelWriter {

    public XmlScriptModuleParameterWriter() {
        //nothing to do
    }

    /**
     * Serializes a given {@link ScriptModuleParameter} to it's corresponding XML representation
     * 
     * @param obj a {@link ScriptModuleParameter}
     * @return A String representing the given {@link ScriptModuleParameter}
     */
    @Override
    public String writeAsXml(Object obj) {
        // The cast throws ClassCastException for anything other than a ScriptModuleParameter.
        ScriptModuleParameter p = (ScriptModuleParameter) obj;
        StringBuilder builder = new StringBuilder();
        // Name and type are concatenated without escaping, so a quote or ampersand in either ends
        // up verbatim in the attribute.
        builder.append("<param n=\"" + p.getName() + "\" t=\"" + p.getType() + "\">");
        builder.append("<description>");
        // An empty description element is always written, even when the description is null.
        if (p.getDescription() != null) {
            XmlEncodingHelper.appendValidCDATA(builder, p.getDescription());
        }
        builder.append("</description>");
        builder.append("</param>");
        return builder.toString();
    }
}
