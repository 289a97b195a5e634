package ch.dunes.vso.sdk.xml;

import ch.dunes.model.NullSafeXmlStreamWriter;
import ch.dunes.util.xml.XmlIndentFormatStreamWriter;
import ch.dunes.vso.sdk.SDKFinder;
import ch.dunes.vso.sdk.SDKFinderRelation;
import ch.dunes.vso.sdk.SDKModuleDescription;
import ch.dunes.vso.sdk.api.SDKFinderProperty;
import ch.dunes.vso.sdk.scripting.SDKConstructor;
import ch.dunes.vso.sdk.scripting.SDKMapping;
import ch.dunes.vso.sdk.scripting.SDKObjectDescription;
import ch.dunes.vso.sdk.scripting.SDKParameter;

import java.io.StringWriter;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the scripting API of a module, the documentation the clients get with the module's
 * information. Every scripting type is an element with a "script-name" attribute, and its members
 * (attributes and methods) are the elements inside it with a "script-name" attribute; nothing else
 * carries that attribute:
 *
 * <pre>
 * &lt;api module="test" display-name="Test" version="1.0"&gt;
 *   &lt;object script-name="TestItem" java-class="com.acme.Item" singleton-name="..." description="..."&gt;
 *     &lt;constructor description="..."&gt;&lt;parameter name="id" type="string" description="..."/&gt;&lt;/constructor&gt;
 *     &lt;attribute script-name="name" return-type="string" read-only="true" description="..."/&gt;
 *     &lt;method script-name="rename" return-type="void" description="..."&gt;&lt;parameter name="newName" type="string"/&gt;&lt;/method&gt;
 *   &lt;/object&gt;
 *   &lt;finder type="test:Item" display-name="Item" script-object="TestItem" description="..."&gt;
 *     &lt;property name="name" display-name="Name" description="..."/&gt;
 *     &lt;relation name="children" type="test:Item" display-name="Children"/&gt;
 *   &lt;/finder&gt;
 * &lt;/api&gt;
 * </pre>
 *
 * Members not shown in the API, hidden finders and hidden properties are left out.
 */
public class APIXmlWriter {

	private final SDKModuleDescription m_module;

	/**
	 * Whether the members not shown in the API and the hidden finders and properties are written.
	 */
	private final boolean m_allMembers;

	public APIXmlWriter(SDKModuleDescription module) {
		this(module, false);
	}

	protected APIXmlWriter(SDKModuleDescription module, boolean allMembers) {
		m_module = module;
		m_allMembers = allMembers;
	}

	/**
	 * @return the XML document
	 */
	public String generateXml() {
		StringWriter out = new StringWriter();
		try {
			XMLStreamWriter writer = new XmlIndentFormatStreamWriter(NullSafeXmlStreamWriter.newNullSafeXMLStreamWriter(out), 2);
			writer.writeStartDocument("UTF-8", "1.0");
			writer.writeStartElement("api");
			writer.writeAttribute("module", m_module.getModuleName());
			writer.writeAttribute("display-name", m_module.getDisplayName());
			writer.writeAttribute("version", m_module.getVersion());
			writer.writeAttribute("description", m_module.getDescription());
			for (Object o : m_module.getObjectDescrptions()) {
				writeObject(writer, (SDKObjectDescription) o);
			}
			for (Object o : m_module.getFindersDescrptions()) {
				SDKFinder finder = (SDKFinder) o;
				if (m_allMembers || !finder.isHidden()) {
					writeFinder(writer, finder);
				}
			}
			writer.writeEndElement();
			writer.writeEndDocument();
			writer.flush();
		} catch (XMLStreamException e) {
			throw new IllegalStateException("Unable to write the API of module '" + m_module.getModuleName() + "'", e);
		}
		return out.toString();
	}

	private void writeObject(XMLStreamWriter writer, SDKObjectDescription object) throws XMLStreamException {
		writer.writeStartElement("object");
		writer.writeAttribute("script-name", object.getScriptingName());
		writer.writeAttribute("java-class", object.getJavaClassName());
		writer.writeAttribute("singleton-name", object.getSingletonName());
		writer.writeAttribute("external-url", object.getExternalUrl());
		writer.writeAttribute("description", object.getDescription());
		for (SDKConstructor constructor : object.getConstructors()) {
			writer.writeStartElement("constructor");
			writer.writeAttribute("description", constructor.getDescription());
			writeParameters(writer, constructor.getSDKParameters());
			writer.writeEndElement();
		}
		for (Object o : object.getMapping()) {
			SDKMapping mapping = (SDKMapping) o;
			if (m_allMembers || mapping.isShowInApi()) {
				boolean attribute = mapping.getType() == SDKMapping.ATTRIBUTE;
				writer.writeStartElement(attribute ? "attribute" : "method");
				writer.writeAttribute("script-name", mapping.getScriptingName());
				writer.writeAttribute("return-type", mapping.getReturnType());
				if (attribute) {
					writer.writeAttribute("read-only", String.valueOf(mapping.isReadonly()));
				}
				writer.writeAttribute("description", mapping.getDescription());
				writeParameters(writer, mapping.getSDKParameters());
				writer.writeEndElement();
			}
		}
		writer.writeEndElement();
	}

	private static void writeParameters(XMLStreamWriter writer, List<SDKParameter> parameters) throws XMLStreamException {
		for (SDKParameter parameter : parameters) {
			writer.writeStartElement("parameter");
			writer.writeAttribute("name", parameter.getName());
			writer.writeAttribute("type", parameter.getType());
			writer.writeAttribute("description", parameter.getDescription());
			writer.writeEndElement();
		}
	}

	private void writeFinder(XMLStreamWriter writer, SDKFinder finder) throws XMLStreamException {
		writer.writeStartElement("finder");
		writer.writeAttribute("type", finder.getFullType());
		writer.writeAttribute("display-name", finder.getDisplayName());
		writer.writeAttribute("script-object", finder.getLinkedScriptClass());
		writer.writeAttribute("external-url", finder.getExternalUrl());
		writer.writeAttribute("description", finder.getDescription());
		for (SDKFinderProperty property : finder.getFinderProperties()) {
			if (m_allMembers || !property.isHidden()) {
				writer.writeStartElement("property");
				writer.writeAttribute("name", property.getAttributeName());
				writer.writeAttribute("display-name", property.getDisplayName());
				writer.writeAttribute("description", property.getDescription());
				writer.writeEndElement();
			}
		}
		for (SDKFinderRelation relation : finder.getFinderRelations()) {
			writer.writeStartElement("relation");
			writer.writeAttribute("name", relation.getName());
			writer.writeAttribute("type", m_module.getModuleName() + ":" + relation.getType());
			writer.writeAttribute("display-name", relation.getDisplayName());
			writer.writeEndElement();
		}
		writer.writeEndElement();
	}
}
