/*
 * Serialises a PolicyGeneric into indented XML in the shape XmlPolicyContentReader parses back: a
 * dunes-policy root with name, type, api-version and optional id, version and allowed-operations,
 * then description, attributes, policy-level events and items, each item holding its own
 * description and events. Static helpers write top-down into one shared XMLStreamWriter, and each
 * XMLStreamException they meet is rethrown as XmlModelWriterException. Event scripts containing
 * special characters are Unicode-encoded and flagged so the reader decodes them. savePolicyGeneric
 * stores the generated text in the policy's content and sends it through the policy's factory.
 */
package ch.dunes.model.dunes.xml;

import ch.dunes.io.UnicodeHelper;
import ch.dunes.log.IgnoredException;
import ch.dunes.model.Attribute;
import ch.dunes.model.BaseXmlModelWriter;
import ch.dunes.model.NullSafeXmlStreamWriter;
import ch.dunes.model.ScriptingConstants;
import ch.dunes.model.XmlModelWriterException;
import ch.dunes.model.dunes.IDunesObjectFactory;
import ch.dunes.model.dunes.PolicyContent;
import ch.dunes.model.dunes.PolicyEventDescriptor;
import ch.dunes.model.dunes.PolicyGaugeEventDescriptor;
import ch.dunes.model.dunes.PolicyGeneric;
import ch.dunes.model.dunes.PolicyItem;
import ch.dunes.model.dunes.PolicyItemObject;
import ch.dunes.model.dunes.PolicyItemSchedule;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTriggerEventDescriptor;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.URI;
import ch.dunes.util.xml.XmlIndentFormatStreamWriter;

import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.Collection;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Policy export.
 */
public class XmlPolicyContentWriter extends BaseXmlModelWriter {

	protected static final Logger log = LoggerFactory.getLogger(XmlPolicyContentWriter.class);

	public static void main(String[] args) {
				
	}
	
	public String getXmlContentFromPolicyGeneric(PolicyGeneric policy, boolean saveUri) {
		// Keeps the id attribute.
		return getXmlContentFromPolicyGeneric(policy, saveUri, false);
	}

	public String getXmlContentFromPolicyGeneric(PolicyGeneric policy, boolean saveUri, boolean excludeId) {
		StringWriter bos = new StringWriter();
		try {
			// A null-safe writer wrapped in an indenting writer with a step of 2; the header goes
			// first, and the stream is flushed before the StringWriter is read.
			XMLStreamWriter xmlStremWriter = new XmlIndentFormatStreamWriter(
			        NullSafeXmlStreamWriter.newNullSafeXMLStreamWriter(bos),
			        2);

			appendXmlHeader(xmlStremWriter);

			appendXmlContentFromPolicyGeneric(xmlStremWriter, policy, saveUri, excludeId);
			
			xmlStremWriter.flush();
		} catch (XMLStreamException e) {
			throw new XmlModelWriterException("Error found while serializing object.", e);
		}
		return bos.toString();
	}

	@Override
	public XMLStreamWriter appendXmlContent(XMLStreamWriter xmlStremWriter, Object obj) {
		// Stream entry point: always writes URIs and keeps the id; the object must be a
		// PolicyGeneric.
		return appendXmlContentFromPolicyGeneric(xmlStremWriter, (PolicyGeneric) obj, true, false);
	}

	private XMLStreamWriter appendXmlContentFromPolicyGeneric(XMLStreamWriter xmlStremWriter, PolicyGeneric policy, boolean saveUri, boolean excludeId) {
		try {
			xmlStremWriter.writeStartElement("dunes-policy");
			xmlStremWriter.writeAttribute("name", policy.getName());
			xmlStremWriter.writeAttribute("type", Integer.toString(policy.getType()));
			// api-version is written, but the reader does not read it back.
			xmlStremWriter.writeAttribute("api-version", ScriptingConstants.getScriptingVersion());
			
			// excludeId true omits the id even when the policy has one; version and
			// allowed-operations are written only for templates with non-null values.
			if (policy.getId() != null && !excludeId) xmlStremWriter.writeAttribute("id", policy.getId());
			if (policy instanceof PolicyTemplate && ((PolicyTemplate) policy).getVersion() != null) xmlStremWriter.writeAttribute("version", ((PolicyTemplate) policy).getVersion());
			if (policy instanceof PolicyTemplate && ((PolicyTemplate) policy).getAllowedOperations() != null) xmlStremWriter.writeAttribute("allowed-operations", ((PolicyTemplate) policy).getAllowedOperations());

			XmlPolicyContentWriter.appendDescription(xmlStremWriter, policy.getDescription());

			for (Attribute attribute : policy.getAttributes()) {
				appendAttribute(xmlStremWriter, attribute);
			}

			// Policy-level events are written before any item element opens, so the reader, which
			// files an event by whether an item is open, puts them back into the policy's event
			// list.
			for (Object e : policy.getEvents()) {
				appendEvent(xmlStremWriter, (PolicyEventDescriptor) e);
			}
			for (PolicyItem item : policy.getPolicyItems()) {
				appendItem(xmlStremWriter, item, saveUri);
			}

			xmlStremWriter.writeEndElement();
		} catch (XMLStreamException e) {
			throw new XmlModelWriterException("Error found while serializing object.", e);
		}

		return xmlStremWriter;
	}

	private static void appendEvent(XMLStreamWriter xmlStreamWriter, PolicyEventDescriptor event) {
		// The event's name is written as its type; the reader passes type to the constructor and,
		// for gauges, also sets it as the name.
		String type = event.getName();
		boolean encoded;
		try {
			xmlStreamWriter.writeStartElement("event");
			xmlStreamWriter.writeAttribute("type", type);
			// Gauge events get kind "gauge" and their bounds via Double.toString, trigger events
			// get "trigger", and other subclasses get no kind, which the reader reads as trigger.
			if (event instanceof PolicyGaugeEventDescriptor) {
				PolicyGaugeEventDescriptor pged = (PolicyGaugeEventDescriptor) event;
				xmlStreamWriter.writeAttribute("kind", "gauge");
				if (pged.getMinValue() != null) {
					xmlStreamWriter.writeAttribute("min-value", Double.toString(pged.getMinValue().doubleValue()));
				}
				if (pged.getMaxValue() != null) {
					xmlStreamWriter.writeAttribute("max-value", Double.toString(pged.getMaxValue().doubleValue()));
				}
			} else if (event instanceof PolicyTriggerEventDescriptor) {
				xmlStreamWriter.writeAttribute("kind", "trigger");
			}
			xmlStreamWriter.writeAttribute("active", Boolean.toString(event.isActive()));

			// workflow part
			if (event.getWorkflowId() != null) {
				// The workflow element is written only when an id is set, and in-bindings sits
				// inside it, as the reader expects; an empty bindings collection still gives an
				// empty in-bindings element.
				xmlStreamWriter.writeStartElement("workflow");
				xmlStreamWriter.writeAttribute("id", event.getWorkflowId());

				// bindings part
				if (event.getBindings() != null) {
					xmlStreamWriter.writeStartElement("in-bindings");
					for (Object binding : event.getBindings()) {
						appendBindingElement(xmlStreamWriter, (BindingElement) binding);
					}
					xmlStreamWriter.writeEndElement();
				}
				xmlStreamWriter.writeEndElement();
			}
			// workflow part end

			if (event.getScript() != null) {
				String val = event.getScript();
				// Only scripts with special characters are encoded; the encoded flag is always
				// written, and the text goes out as CDATA.
				encoded = UnicodeHelper.hasSpecialCharacters(val);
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
	}

	private static void appendBindingElement(XMLStreamWriter xmlStreamWriter, BindingElement be) {
		try {
			xmlStreamWriter.writeStartElement("bind");
			// The binding's local name is written as name; explicitly-not-bound appears only when
			// true and export-name only when set, matching the reader's defaults.
			xmlStreamWriter.writeAttribute("name", be.getLocalName());
			xmlStreamWriter.writeAttribute("type", be.getType());
			if (be.isExplicitlyNotBound()) {
				xmlStreamWriter.writeAttribute("explicitly-not-bound", Boolean.toString(true));
			}
			if (be.getExportName() != null) {
				xmlStreamWriter.writeAttribute("export-name", be.getExportName());
			}

			xmlStreamWriter.writeEndElement();
		} catch (XMLStreamException e) {
			throw new XmlModelWriterException("Error found while serializing object.", e);
		}
	}

	private static void appendAttribute(XMLStreamWriter xmlStreamWriter, Attribute att) {
		// Attribute serialisation is delegated entirely to Attribute.toXmlElement.
		att.toXmlElement(xmlStreamWriter);
	}

	private static void appendItem(XMLStreamWriter xmlStreamWriter, PolicyItem item, boolean saveUri) {
		try {
			String tag = item.getTag();
			// Object items get tag, numeric type, sdkType with "Any" as the default, and a uri
			// element only when saveUri is true and a URI exists.
			if (item instanceof PolicyItemObject) {
				int type = ((PolicyItemObject) item).getType();
				String sdkType = ((PolicyItemObject) item).getSdkType();
				if (sdkType == null) {
					sdkType = "Any";
				}
				xmlStreamWriter.writeStartElement("item");
				xmlStreamWriter.writeAttribute("tag", tag);
				xmlStreamWriter.writeAttribute("type", Integer.toString(type));
				xmlStreamWriter.writeAttribute("sdkType", sdkType);

				URI uri = ((PolicyItemObject) item).getUri();
				if (uri != null && saveUri) {
					xmlStreamWriter.writeStartElement("uri");
					xmlStreamWriter.writeCData(uri.toString());
					xmlStreamWriter.writeEndElement();
				}
			} else if (item instanceof PolicyItemSchedule) {
				// Schedule items store their mode in periode and their pattern in when, and write
				// the time zone as "timezone" only when one is set.
				String type = ((PolicyItemSchedule) item).getModeForXml();
				String when = ((PolicyItemSchedule) item).getPattern();
				String tz = ((PolicyItemSchedule) item).getTimezoneID();

				xmlStreamWriter.writeStartElement("item");
				xmlStreamWriter.writeAttribute("tag", tag);
				xmlStreamWriter.writeAttribute("periode", type);
				xmlStreamWriter.writeAttribute("when", when);
				if (tz != null)
					xmlStreamWriter.writeAttribute("timezone", tz);
			}
			// Description and events are written inside the item element, after any uri, and only
			// the end tag below closes it.
			appendDescription(xmlStreamWriter, item.getDescription());
			Collection<PolicyEventDescriptor> events = item.getEvents();
			for (PolicyEventDescriptor e : events) {
				appendEvent(xmlStreamWriter, e);
			}

			xmlStreamWriter.writeEndElement();
		} catch (XMLStreamException e) {
			throw new XmlModelWriterException("Error found while serializing object.", e);
		}

	}

	/**
	 * The content is updated in memory before the remote update. Remote and server failures are
	 * reported to the caller as a RemoteException.
	 */
	public void savePolicyGeneric(PolicyGeneric policyGeneric) throws RemoteException {
		PolicyContent content = policyGeneric.getPolicyContent();
		// The XML always includes item URIs. A DunesServerException from the factory update is
		// wrapped as a RemoteException carrying its message and cause.
		String xml = getXmlContentFromPolicyGeneric(policyGeneric, true);
		content.setXmlContent(xml);
		try {
			((IDunesObjectFactory) policyGeneric.getFactory()).updatePolicyWithContent(policyGeneric, content);
		} catch (RemoteException e) {
			throw e;
		} catch (DunesServerException e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	private static void appendDescription(XMLStreamWriter xmlStreamWriter, String text) {
		// Null or empty text writes no element, matching the reader, which ignores an empty
		// description.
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

}
