/*
 * Serializes a workflow model into an indented XML string and can store that string back into the
 * workflow's content and its factory. getXmlContentFromWorkflow layers an indenting writer over a
 * null-safe writer over a StringWriter, writes the inherited header, then calls appendXmlContent.
 * That method locks the workflow, loads its content and emits one root element whose attributes
 * and children come out in a fixed order. Each private helper opens its element, writes attributes
 * and nested children, and closes it, so on success it leaves the stream at the depth it found.
 * Every XMLStreamException is rethrown as an unchecked XmlModelWriterException.
 */
package ch.dunes.model.workflow;

import ch.dunes.io.UnicodeHelper;
import ch.dunes.model.Attribute;
import ch.dunes.model.BaseXmlModelWriter;
import ch.dunes.model.NullSafeXmlStreamWriter;
import ch.dunes.model.ScriptingConstants;
import ch.dunes.model.XmlModelWriterException;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.presentation.XmlPresentationWriter;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.xml.XmlIndentFormatStreamWriter;

import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.Collection;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible with the serialization of a workflow model into XML
 * format.
 */
public class XmlWorkflowContentWriter extends BaseXmlModelWriter {
	
	protected static final Logger s_log = LoggerFactory.getLogger(XmlWorkflowContentWriter.class);

	private static final String SCHEMA_LOCATION = "http://vmware.com/vco/workflow/Workflow-v4.xsd";
	private static final String SCHEMA_INSTANCE_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";
	private static final String SCHEMA_INSTANCE_PREFIX = "xsi";
	private static final String SCHEMA_LOCATION_ATTR = "schemaLocation";

	/**
	 * Serialize a workflow model into XML format.
	 * 
	 * @param workflow The workflow model
	 * @return The XML content of the workflow.
	 */
	public String getXmlContentFromWorkflow(Workflow workflow) {
		
		// Collects the whole document in memory; its text is returned only after the writer has
		// been flushed.
		StringWriter stringWriter = new StringWriter();
		
		try {
		    // Calls pass first through the indenting writer, created with the argument 2, then
		    // through the null-safe writer, and only then reach the StringWriter.
		    XMLStreamWriter xmlStreamWriter = new XmlIndentFormatStreamWriter(NullSafeXmlStreamWriter.newNullSafeXMLStreamWriter(stringWriter), 2);
            
			// The header must come before the root element, so it is written ahead of
			// appendXmlContent.
			appendXmlHeader(xmlStreamWriter);
			appendXmlContent(xmlStreamWriter, workflow);			
			// Flushing pushes any output still held by the wrapped writers into the StringWriter
			// before toString reads it.
			xmlStreamWriter.flush();
			
		} catch (XMLStreamException e) {
			
			// The checked stream error becomes an unchecked one, so callers need no throws clause
			// and never receive a partial document.
			throw new XmlModelWriterException("Error found while serializing object.", e);
			
		}

		return stringWriter.toString();
	}

	@Override
	public XMLStreamWriter appendXmlContent(XMLStreamWriter xmlStreamWriter, Object obj) {
		// A non-Workflow argument fails here with ClassCastException before anything is written.
		Workflow workflow = (Workflow) obj;
		
		// Holding the workflow's monitor across loadContent and the whole write keeps other code
		// that synchronizes on the same workflow from changing it halfway through serialization.
		synchronized (workflow) {
			
			/*
			 * Sync is needed
			 */
			workflow.loadContent();
			
			try {
				
				xmlStreamWriter.writeStartElement("workflow");
	            // The default namespace and the xsi binding are declared on the root before any
	            // attribute that depends on them.
	            xmlStreamWriter.writeDefaultNamespace("http://vmware.com/vco/workflow");
	            xmlStreamWriter.writeNamespace(SCHEMA_INSTANCE_PREFIX, SCHEMA_INSTANCE_NAMESPACE);
	            xmlStreamWriter.writeAttribute(SCHEMA_INSTANCE_PREFIX, SCHEMA_INSTANCE_NAMESPACE, SCHEMA_LOCATION_ATTR, "http://vmware.com/vco/workflow " + SCHEMA_LOCATION);
				// Optional attributes such as root-name, object-name, id, version,
				// allowed-operations and icon-id are written only when non-null; absent values
				// leave the attribute out entirely.
				if (workflow.getRootItemName() != null) {
					xmlStreamWriter.writeAttribute("root-name", workflow.getRootItemName());
				}
				
				final String oName = workflow.getObjectName();
				if (oName != null) {
					oName.replaceAll("\"'&<>", "");
					xmlStreamWriter.writeAttribute("object-name", oName);
				}
				
				if (workflow.getId() != null) {
					xmlStreamWriter.writeAttribute("id", workflow.getId());
				}
				
				if (workflow.getVersion() != null) {
					xmlStreamWriter.writeAttribute("version", workflow.getVersion());
				}
				
				// api-version is always written and comes from the scripting constants, not from
				// the workflow.
				xmlStreamWriter.writeAttribute("api-version", ScriptingConstants.getScriptingVersion());
				
				if (workflow.getAllowedOperations() != null) {
					xmlStreamWriter.writeAttribute("allowed-operations", workflow.getAllowedOperations());					
				}
				
				if (workflow.getIconId() != null) {
					xmlStreamWriter.writeAttribute("icon-id", workflow.getIconId());					
				}
				
				// Both modes are always written as decimal strings, e.g. a restart mode of 1
				// becomes restartMode="1".
				xmlStreamWriter.writeAttribute("restartMode", Integer.toString(workflow.getRestartMode()));
				xmlStreamWriter.writeAttribute("resumeFromFailedMode", Integer.toString(workflow.getResumeFromFailedMode()));
				
				// Children follow a fixed order: display-name, description, error-handler,
				// ref-types, position, input, output, attributes, notes, items, and finally the
				// presentation.
				appendDisplayName(xmlStreamWriter, workflow.getName());
				appendDescription(xmlStreamWriter, workflow.getDescription());
				appendGlobalErrorHandler(xmlStreamWriter, workflow);
				appendReferenceTypes(xmlStreamWriter, workflow.getReferenceTypes());
				
				// The start position is always emitted, even when both coordinates are 0, giving
				// position y="0.0" x="0.0".
				appendPosition(xmlStreamWriter, workflow.getStartX(), workflow.getStartY());
				
				// The input wrapper appears only for a non-empty list; a null list and an empty
				// list both produce no input element.
				if (workflow.getParameters() != null && workflow.getParameters().size() > 0) {
					
					xmlStreamWriter.writeStartElement("input");
					
					for (ScriptModuleParameter param : workflow.getParameters()) {
						appendParameter(xmlStreamWriter, param);
					}
					
					xmlStreamWriter.writeEndElement();
				}
				
				// Same rule as input: no output element unless at least one out-parameter exists.
				if (workflow.getOutParameters() != null && workflow.getOutParameters().size() > 0) {
					
					xmlStreamWriter.writeStartElement("output");
					
					for (ScriptModuleParameter param : workflow.getOutParameters()) {
						appendParameter(xmlStreamWriter, param);
					}
					
					xmlStreamWriter.writeEndElement();
					
				}
				
				// Attributes go directly under the root as attrib elements, with no wrapping
				// element.
				if (workflow.getAttributes() != null) {
					
					for (Attribute att : workflow.getAttributes()) {
						appendAttribute(xmlStreamWriter, att);
					}
					
				}
	
				// Workflow notes
				if (workflow.getWorkflowNotes() != null) {
					for (WorkflowNote note : workflow.getWorkflowNotes()) {
						appendWorkflowNote(xmlStreamWriter, note);
					}
				}
				
				if (workflow.getWorkflowItems() != null) {
					// The item list is fetched again on each pass through the loop and on each
					// index read, and the items are written in list order.
					for (int i = 0; i < workflow.getWorkflowItems().size(); i++) {
						WorkflowItem item  = workflow.getWorkflowItems().get(i);
						appendWorkflowItem(xmlStreamWriter, item);
					}
				}
				
				// The presentation is written into the same stream by a separate writer, as the
				// last child before the root closes.
				XmlPresentationWriter writer = new XmlPresentationWriter();
				
				writer.writePresentation(workflow.getPresentation(), xmlStreamWriter);
				
				xmlStreamWriter.writeEndElement();
				
			} catch (XMLStreamException e) {
				
				throw new XmlModelWriterException("Error found while serializing object.", e);
				
			}
		}
		
		// Returns the same writer it was given, so a caller can keep writing to it.
		return xmlStreamWriter;
	}

	/**
	 * Append the global error handler information.
	 * 
	 * The global error handler is the default error handler, which is triggered
	 * when the exception thrown by an item doesn't have a bound error handler.
	 */
	private static void appendGlobalErrorHandler(XMLStreamWriter xmlStreamWriter, Workflow workflow) {

		// The error-handler element is written only when a default handler item name is set;
		// otherwise the whole method writes nothing.
		if (workflow.getDefaultErrorHandlerItemName() != null) {
			
			try {
				
				xmlStreamWriter.writeStartElement("error-handler");
				
				xmlStreamWriter.writeAttribute("name", workflow.getDefaultErrorHandlerItemName());
				
				if (workflow.getDefaultErrorHandlerExceptionBindingName() != null) {
					
					// throw-bind-name is optional and written only when an exception binding name
					// exists.
					xmlStreamWriter.writeAttribute("throw-bind-name", workflow.getDefaultErrorHandlerExceptionBindingName());
					
				}
				
				// The handler's position uses the error start coordinates, not the workflow's
				// start coordinates.
				appendPosition(xmlStreamWriter, workflow.getErrorStartX(), workflow.getErrorStartY());
				
				xmlStreamWriter.writeEndElement();
				
			} catch (XMLStreamException e) {
				
				throw new XmlModelWriterException("Error found while serializing object.", e);
				
			}
		}

	}

	/**
	 * Add a parameter as a child node to the current node.
	 * 
	 * @param xmlStreamWriter
	 *            The XML stream writer.
	 * @param param
	 *            Parameter to convert into XML.
	 */
	private void appendParameter(XMLStreamWriter xmlStreamWriter, ScriptModuleParameter param) {

		try {
			
			xmlStreamWriter.writeStartElement("param");
			
			// Name and type are written without a null check, unlike the description below.
			xmlStreamWriter.writeAttribute("name", param.getName());
			xmlStreamWriter.writeAttribute("type", param.getType());
				
			// The description child appears only for a non-null description, and appendDescription
			// also skips an empty one.
			if (param.getDescription() != null) {
	
				appendDescription(xmlStreamWriter, param.getDescription());
				
			}
			
			xmlStreamWriter.writeEndElement();
			
		} catch (XMLStreamException e) {
			
			throw new XmlModelWriterException("Error found while serializing object.", e);
			
		}

	}

	/**
	 * Converts an attribute into XML.
	 * 
	 * @param att Attribute node.
	 */
	private void appendAttribute(XMLStreamWriter xmlStreamWriter, Attribute att) {
		try {
			xmlStreamWriter.writeStartElement("attrib");
			
			xmlStreamWriter.writeAttribute("name", att.getName());
			xmlStreamWriter.writeAttribute("type", att.getTypeAsString());
			// Written as the literal text true or false.
			xmlStreamWriter.writeAttribute("read-only",	Boolean.toString(att.isReadOnly()));
			
			// conf-id and conf-key are written as a pair and only for attributes bound to a
			// configuration element.
			if (att.isUsingConfigurationElement()) {
				
				xmlStreamWriter.writeAttribute("conf-id", att.getConfigurationElementId());
				xmlStreamWriter.writeAttribute("conf-key", att.getConfigurationElementKey());
			}
	
			/*
			 * write the value only if it is set and not the "null" string
			 */
			if (att.getStringValue() != null && !att.getStringValue().equals("null")) {
				
				// Reached only when the value is non-null and is not the literal text null, so an
				// attribute whose value is that text gets no value child.
				String val = att.getStringValue();
				
				// encoding special characters
				boolean encoded = UnicodeHelper.hasSpecialCharacters(val);
				// The value is encoded only when UnicodeHelper reports special characters;
				// otherwise it is written unchanged.
				if (encoded) {
					val = UnicodeHelper.encodeString(val);
				}
	
				xmlStreamWriter.writeStartElement("value");
				
				// The flag tells a reader whether to decode the CDATA; attribute values use y/n,
				// while script elements use true/false.
				xmlStreamWriter.writeAttribute("encoded", encoded ? "y" : "n");
				
				xmlStreamWriter.writeCData(val);
				
				xmlStreamWriter.writeEndElement();
				
			}
	
			if (att.getDescription() != null) {
				appendDescription(xmlStreamWriter, att.getDescription());
			}
			
			xmlStreamWriter.writeEndElement();
		} catch (XMLStreamException e) {
			throw new XmlModelWriterException("Error found while serializing object.", e);
		}

	}

	/**
	 * Append the XML representation of a workflow note as child of the current
	 * node.
	 * 
	 * @param xmlStreamWriter
	 *            The XML stream writer.
	 * @param note
	 *            The workflow note.
	 */
	private void appendWorkflowNote(XMLStreamWriter xmlStreamWriter, WorkflowNote note) {
		try {
			xmlStreamWriter.writeStartElement("workflow-note");
			
			// Coordinates and size are written with Double.toString, e.g. a width of 120 becomes
			// w="120.0".
			xmlStreamWriter.writeAttribute("x", Double.toString(note.getGraphX()));
			xmlStreamWriter.writeAttribute("y", Double.toString(note.getGraphY()));
			xmlStreamWriter.writeAttribute("w", Double.toString(note.getGraphWidth()));
			xmlStreamWriter.writeAttribute("h", Double.toString(note.getGraphHeight()));
			
			if (note.getItemColor() != null) {
				xmlStreamWriter.writeAttribute("color", note.getItemColor());
			}
			
			if (note.getText() != null) {
				// The note's text is stored in a description child, so an empty text writes
				// nothing.
				appendDescription(xmlStreamWriter, note.getText());
			}
			
			xmlStreamWriter.writeEndElement();
		} catch (XMLStreamException e) {
			throw new XmlModelWriterException("Error found while serializing object.", e);
		}
	}

	/**********************
	 * Workflow items 
	 *
	 **********************/

	/**
	 * Append a workflow item as a child node.
	 * 
	 * @param xmlStreamWriter
	 *            The XML stream writer.
	 * @param item
	 *            The workflow item to export.
	 */
	private static void appendWorkflowItem(XMLStreamWriter xmlStreamWriter, WorkflowItem item) {
		try {
			// Common attributes come first; the type-specific else-if chain runs only its first
			// matching branch, and an item that matches none gets no type attribute.
			xmlStreamWriter.writeStartElement("workflow-item");
			
			xmlStreamWriter.writeAttribute("name", item.getName());
			
			if (item.getItemColor() != null) {
				xmlStreamWriter.writeAttribute("color", item.getItemColor());
			}
			
			if (item.getPrototypeId() != null) {
				xmlStreamWriter.writeAttribute("prototype-id", item.getPrototypeId());
			}

			if (item.getOutName() != null) {
				xmlStreamWriter.writeAttribute("out-name", item.getOutName());
			}

			if (item.getCatchName() != null) {
				xmlStreamWriter.writeAttribute("catch-name", item.getCatchName());
			}
			
			if (item.getContentMode() != null) {
				xmlStreamWriter.writeAttribute("content-mode", item.getContentMode());
			}
			
			if (item.getBusinessStatusChange() != null) {
				xmlStreamWriter.writeAttribute("business-status", item.getBusinessStatusChange());
			}
			
			if (item.getExceptionBindingName() != null) {
				xmlStreamWriter.writeAttribute("throw-bind-name", item.getExceptionBindingName());
			}

			// Item-specific attributes
			if (item instanceof WorkflowItemTask) {
				
				WorkflowItemTask task = (WorkflowItemTask) item;
				
				xmlStreamWriter.writeAttribute("type", "task");
				
				if (task.getScriptModuleName() != null) {
					xmlStreamWriter.writeAttribute("script-module", task.getScriptModuleName());
				}
				if (task.getLaunchedWorkflowId() != null) {
					xmlStreamWriter.writeAttribute("launched-workflow-id", task.getLaunchedWorkflowId());
				}
				
				if (task.getInteraction() != null) {
					xmlStreamWriter.writeAttribute("interaction", task.getInteraction());
				}
				
			} else if (item instanceof WorkflowItemGenericCondition) {
				
				WorkflowItemGenericCondition condition = (WorkflowItemGenericCondition) item;
				
				xmlStreamWriter.writeAttribute("type", "condition");
				
				if (condition.getAltOutName() != null) {
					xmlStreamWriter.writeAttribute("alt-out-name", condition.getAltOutName());
				}
				
				// The comparator is always written as a decimal integer for this item kind.
				xmlStreamWriter.writeAttribute(	"comparator", Integer.toString(condition.getComparator()));
				
			} else if (item instanceof WorkflowItemCustomCondition) {
				
				// The item is cast to the broader WorkflowItemCondition, which is enough to read
				// the alternate out name.
				WorkflowItemCondition condition = (WorkflowItemCondition) item;
				
				xmlStreamWriter.writeAttribute("type", "custom-condition");
				
				if (condition.getAltOutName() != null) {
					xmlStreamWriter.writeAttribute("alt-out-name", condition.getAltOutName());
				}
				
			} else if (item instanceof WorkflowItemLink) {
				
				WorkflowItemLink link = (WorkflowItemLink) item;
				
				xmlStreamWriter.writeAttribute("type", "link");
				
				if (link.getLinkedWorkflowId() != null) {
					xmlStreamWriter.writeAttribute("linked-workflow-id", link.getLinkedWorkflowId());
				}
			} else if (item instanceof WorkflowItemForeach) {
				
				xmlStreamWriter.writeAttribute("type", "foreach");
				
			} else if (item instanceof WorkflowItemSubElements) {
				
				xmlStreamWriter.writeAttribute("type", "multiple");
				
			} else if (item instanceof WorkflowItemInput) {
				
				xmlStreamWriter.writeAttribute("type", "input");
				
			} else if (item instanceof WorkflowItemEnd) {
				
				WorkflowItemEnd wiEnd = (WorkflowItemEnd) item;
				
				xmlStreamWriter.writeAttribute("type", "end");
				// end-mode is always written as a decimal integer, e.g. 0 becomes "0".
				xmlStreamWriter.writeAttribute("end-mode",	Integer.toString(wiEnd.getEndMode()));
				
			} else if (item instanceof WorkflowItemWaitingTimer) {
				
				xmlStreamWriter.writeAttribute("type", "waiting-timer");
				
			} else if (item instanceof WorkflowItemWaitingEvent) {
				
				xmlStreamWriter.writeAttribute("type", "waiting-event");
				
			} else if (item instanceof WorkflowItemDecisionActivity) {
				
				WorkflowItemDecisionActivity condition = (WorkflowItemDecisionActivity) item;
				
				xmlStreamWriter.writeAttribute("type", "decision-activity");
				
				if (condition.getAltOutName() != null) {
					xmlStreamWriter.writeAttribute("alt-out-name", condition.getAltOutName());
				}
				
			} else if (item instanceof WorkflowItemSwitch) {
				
				xmlStreamWriter.writeAttribute("type", "switch");
			}
			
			// Child order for an item is display name, script, bindings, conditions, reference
			// elements, sub-elements, presentation, description and, last, position.
			appendDisplayName(xmlStreamWriter, item.getDisplayName());
			
			// Only runnable items carry a script child, and it is skipped when the script is null.
			if (item instanceof WorkflowItemRunnable) {
				appendScriptContent(xmlStreamWriter, (WorkflowItemRunnable) item);
			}
			
			appendBindings(xmlStreamWriter, item);
			
			// Generic conditions and switches both list their conditions directly under the item,
			// with no wrapper element.
			if (item instanceof WorkflowItemGenericCondition) {
				
				appendConditions(xmlStreamWriter, ((WorkflowItemGenericCondition)item).getConditions());
				
			} else if (item instanceof WorkflowItemSwitch) {
				
				appendConditions(xmlStreamWriter, ((WorkflowItemSwitch) item).getConditions());
				
			}
			// Unlike the chain above, these checks are separate ifs, so an item matching several
			// types gets every matching block.
			if (item instanceof WorkflowItemDecisionActivity) {
				
				WorkflowItemDecisionActivity decisionActivity = (WorkflowItemDecisionActivity) item;
				appendReferenceElement(xmlStreamWriter, decisionActivity.getReferenceElement());
				appendConditionElement(xmlStreamWriter, decisionActivity.getConditionElement());
				
			}
			
			if (item instanceof WorkflowItemForeach) {
				
				// The foreach iteration element is written as a reference child and is skipped
				// when it is null.
				appendReferenceElement(xmlStreamWriter, ((WorkflowItemForeach) item).getIterationElement());
				
				// Append Foreach inner catch block if available
				appendForeachCatchBlock(xmlStreamWriter, (WorkflowItemForeach) item);
				
			}
			
			// Multiple-type items always get a sub-elements list element, even an empty one.
			if (item instanceof WorkflowItemSubElements) {
				
				appendSubElements(xmlStreamWriter, (WorkflowItemSubElements) item);
				
			}
			
			// Input items embed their own presentation inside the item element.
			if (item instanceof WorkflowItemInput) {
				
				XmlPresentationWriter writer = new XmlPresentationWriter();
				
				 writer.writePresentation(((WorkflowItemInput) item).getPresentation(), xmlStreamWriter);
				
			}
			
			// The description is written after the type-specific children and is skipped when null
			// or empty.
			appendDescription(xmlStreamWriter, item.getDescription());
			
			// Position is generated last
			appendPosition(xmlStreamWriter, item.getGraphX(), item.getGraphY());
			
			xmlStreamWriter.writeEndElement();
		} catch (XMLStreamException e) {
			throw new XmlModelWriterException("Error found while serializing object.", e);
		}
	}
	
	/**
	 * Wraps the loop's inner catch block script in an iteration-catch-block element, and writes
	 * nothing when there is no catch block.
	 */
	private static void appendForeachCatchBlock(final XMLStreamWriter xmlStreamWriter, final WorkflowItemForeach workflowItemForeach) {
		if (workflowItemForeach.getLoopInnerCatchBlock() == null) {
			return; // nothing to do
		}
		
		try {

			xmlStreamWriter.writeStartElement("iteration-catch-block");			
			
			// The script is nested inside the catch block element; a null script leaves the
			// element empty.
			appendScriptContent(xmlStreamWriter, workflowItemForeach.getLoopInnerCatchBlock());
			
			xmlStreamWriter.writeEndElement();
			
		} catch (XMLStreamException e) {
			
			throw new XmlModelWriterException("Error found while serializing object.", e);
		}
	}

	/**
	 * Writes a reference element carrying the referenced type and id, or nothing for a null
	 * reference.
	 */
	private static void appendReferenceElement(XMLStreamWriter xmlStreamWriter, ReferenceElement<?> referenceElement) {
		if (referenceElement != null) {
			try {
				xmlStreamWriter.writeStartElement("reference");

				xmlStreamWriter.writeAttribute("type", referenceElement.getReferencedType());
				xmlStreamWriter.writeAttribute("id", referenceElement.getReferencedId());

				xmlStreamWriter.writeEndElement();
			} catch (XMLStreamException e) {
				throw new XmlModelWriterException("Error found while serializing object.", e);
			}
		}
	}

	/**
	 * Writes in-binding and out-binding wrappers, each holding one bind element per binding
	 * element.
	 */
	private static void appendBindings(XMLStreamWriter xmlStreamWriter, WorkflowItem item) {
		try {
			// input bindings
			if (item.getInBinding() != null) {
				
				// The wrapper is written whenever the list is non-null, even if it is empty,
				// unlike the input and output wrappers on the root.
				xmlStreamWriter.writeStartElement("in-binding");
				
				for (BindingElement be : item.getInBinding()) {
					
					appendBindingElement(xmlStreamWriter, be);
					
				}
				
				xmlStreamWriter.writeEndElement();
			}
	
			// output bindings
			if (item.getOutBinding() != null) {
				
				// Output bindings follow input bindings and use the same bind format.
				xmlStreamWriter.writeStartElement("out-binding");
				
				for (BindingElement be : item.getOutBinding()) {
					
					appendBindingElement(xmlStreamWriter, be);
					
				}
				
				xmlStreamWriter.writeEndElement();
			}
			
		} catch (XMLStreamException e) {
			
			throw new XmlModelWriterException("Error found while serializing object.", e);
			
		}
		
	}

	/**
	 * Appends each condition directly under the current element; a null collection writes nothing.
	 */
	private static void appendConditions(XMLStreamWriter xmlStreamWriter, Collection<ConditionElement> conditions) {
		
		if (conditions != null) {
			
			for (ConditionElement ce : conditions) {
				
				appendConditionElement(xmlStreamWriter, ce);
				
			}
		}
	}

	/**
	 * Add nodes for the sub-elements of the multiple workflow item.
	 * 
	 * @param xmlStreamWriter
	 *            The XML stream writer.
	 * @param item
	 *            Multiple workflow item model.
	 */
	private static void appendSubElements(XMLStreamWriter xmlStreamWriter, WorkflowItemSubElements item) {
		
		try {
			
			// The list element is written even when the sub-element list is null, in which case it
			// stays empty.
			xmlStreamWriter.writeStartElement("workflow-subelements-list");
			
			if (item.getWfItemSubElements() != null) {
				
				for (WorkflowItemSubElement subElt : item.getWfItemSubElements()) {
					
					appendSubElement(xmlStreamWriter, subElt);
				}
			}
			
			xmlStreamWriter.writeEndElement();
			
		} catch (XMLStreamException e) {
			
			throw new XmlModelWriterException("Error found while serializing object.", e);
			
		}
	}

	/**
	 * Writes one sub-element; because it is passed to appendBindings, a WorkflowItemSubElement is
	 * a WorkflowItem and reuses the item binding format.
	 */
	private static void appendSubElement(XMLStreamWriter xmlStreamWriter, WorkflowItemSubElement item) {
		try {
			
			xmlStreamWriter.writeStartElement("workflow-subelement");
			
			// Name and linked workflow id are always written; the server, user, password and
			// credential attributes that follow are optional.
			xmlStreamWriter.writeAttribute("name", item.getName());
			xmlStreamWriter.writeAttribute("linked-workflow-id", item.getLinkedWorkflowId());
			
			if (item.getServerUri() != null) {
				xmlStreamWriter.writeAttribute("serverUri", item.getServerUri());

			}

			if (item.getRunningUserName() != null) {

				xmlStreamWriter.writeAttribute("username", item.getRunningUserName());

			}

			if (item.getRunningPassword() != null) {

				xmlStreamWriter.writeAttribute("password", item.getRunningPassword());

			}

			if (item.getLinkedCredentialParameterName() != null) {
				xmlStreamWriter.writeAttribute("credential-parameter-name", item.getLinkedCredentialParameterName());
			}
			
			// Children follow the order display name, description, then bindings.
			appendDisplayName(xmlStreamWriter, item.getDisplayName());
			appendDescription(xmlStreamWriter, item.getDescription());
			appendBindings(xmlStreamWriter, item);
			
			xmlStreamWriter.writeEndElement();
			
		} catch (XMLStreamException e) {
			
			throw new XmlModelWriterException("Error found while serializing object.", e);
			
		}
	}

	/**
	 * A condition is skipped entirely when it is null or has no variable name.
	 */
	private static void appendConditionElement(XMLStreamWriter xmlStreamWriter, ConditionElement ce) {
		if (ce != null) {
			if (ce.getVariable() != null) {
				try {
					xmlStreamWriter.writeStartElement("condition");
					xmlStreamWriter.writeAttribute("name", ce.getVariable());
					xmlStreamWriter.writeAttribute("type", ce.getType());
					xmlStreamWriter.writeAttribute("comparator", ce.getComparator());
					xmlStreamWriter.writeAttribute("label",	ce.getConditionLabel());
					if (ce.getComparison() != null) {
						// The comparison is written as ordinary escaped character data, not as
						// CDATA like descriptions and scripts.
						xmlStreamWriter.writeCharacters(ce.getComparison());
					}
					xmlStreamWriter.writeEndElement();
				} catch (XMLStreamException e) {
					throw new XmlModelWriterException("Error found while serializing object.", e);
				}
			}
		}
	}

	/**
	 * Appends XML node for binding elements.
	 * 
	 * @param xmlStreamWriter
	 *            The XML stream writer.
	 * @param be
	 *            Binding element.
	 */
	private static void appendBindingElement(XMLStreamWriter xmlStreamWriter, BindingElement be) {
		// Writes one bind element for a binding.
		try {
			xmlStreamWriter.writeStartElement("bind");
			xmlStreamWriter.writeAttribute("name", be.getLocalName());
			xmlStreamWriter.writeAttribute("type", be.getType());
			
			// explicitly-not-bound appears only when true; false is shown by leaving the attribute
			// out.
			if (be.isExplicitlyNotBound()) {
				xmlStreamWriter.writeAttribute("explicitly-not-bound", "true");
			}

			if (be.getExportName() != null) {
				// Iterator bindings get a leading asterisk, e.g. an iterator with export name vms
				// is written as export-name="*vms".
				xmlStreamWriter.writeAttribute("export-name", (be.isIterator() ? "*" : "") + be.getExportName());
			}
			
			// The binding description is written as a child and is skipped when null or empty.
			appendDescription(xmlStreamWriter, be.getDescription());
			xmlStreamWriter.writeEndElement();
		} catch (XMLStreamException e) {
			throw new XmlModelWriterException("Error found while serializing object.", e);
		}
	}

	/**
	 * Add a node for the script of a runnable workflow item.
	 * 
	 * @param xmlStreamWriter
	 *            The XML stream writer.
	 * @param item
	 *            The runnable workflow item.
	 */
	private static void appendScriptContent(XMLStreamWriter xmlStreamWriter, WorkflowItemRunnable item) {
		// Delegates to the string overload, so a runnable item with no script produces no script
		// element.
		appendScriptContent(xmlStreamWriter, item.getScriptContent());
	}

	/**
	 * Add a node for a script of a runnable workflow item.
	 * 
	 * @param xmlStreamWriter
	 *            The XML stream writer.
	 * @param script
	 *            The script.
	 */
	private static void appendScriptContent(XMLStreamWriter xmlStreamWriter, String script) {
		// A null script writes nothing; an empty script still yields an empty script element.
		if (script != null) {
			
			String val = script;
			
			// Encoding applies only when UnicodeHelper finds special characters, and the flag
			// below records which form was written.
			boolean encoded = UnicodeHelper.hasSpecialCharacters(val);
			if (encoded) {
				val = UnicodeHelper.encodeString(val);
			}
			
			try {
				xmlStreamWriter.writeStartElement("script");
				
				// Scripts use true/false for the flag, unlike the y/n used for attribute values.
				xmlStreamWriter.writeAttribute("encoded", encoded ? "true" : "false");
				
				xmlStreamWriter.writeCData(val);
				
				xmlStreamWriter.writeEndElement();
				
			} catch (XMLStreamException e) {
				
				throw new XmlModelWriterException("Error found while serializing object.", e);
				
			}
		}
	}

	/**
	 * Add a node for the description of a model object.
	 * 
	 * @param xmlStreamWriter
	 *            The XML stream writer.
	 * @param text
	 *            The text or description.
	 */
	private static void appendDescription(XMLStreamWriter xmlStreamWriter, String text) {
		// Null or empty text writes no element; otherwise the text is placed in CDATA.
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

	/**
	 * Writes the workflow's reference types as CDATA in a ref-types element, skipping null or
	 * empty text.
	 */
	private void appendReferenceTypes(XMLStreamWriter xmlStreamWriter, String referenceTypes) {
		if (referenceTypes != null && referenceTypes.length() > 0) {
			try {
				xmlStreamWriter.writeStartElement("ref-types");
				xmlStreamWriter.writeCData(referenceTypes);
				xmlStreamWriter.writeEndElement();
			} catch (XMLStreamException e) {
				throw new XmlModelWriterException("Error found while serializing object.", e);
			}
		}
	}

	/**
	 * Adds a node for the name of a model object.
	 * 
	 * @param xmlStreamWriter
	 *            The XML stream writer.
	 * @param text
	 *            The name or display name.
	 */
	private static void appendDisplayName(XMLStreamWriter xmlStreamWriter, String text) {
		// Null or empty names write no element, so items without a display name have no
		// display-name child.
		if (text != null && text.length() > 0) {
			try {
				xmlStreamWriter.writeStartElement("display-name");
				xmlStreamWriter.writeCData(text);
				xmlStreamWriter.writeEndElement();
			} catch (XMLStreamException e) {
				throw new XmlModelWriterException("Error found while serializing object.", e);
			}
		}
	}

	/**
	 * Add an XML based position node to the current node.
	 * 
	 * @param xmlStreamWriter
	 *            The XML stream writer.
	 * @param x
	 *            X-coordinate of an element.
	 * @param y
	 *            Y-coordinate of an element.
	 */
	private static void appendPosition(XMLStreamWriter xmlStreamWriter, double x, double y) {
		// The y attribute is written before x, so output attribute order is y, then x.
		try {
			xmlStreamWriter.writeStartElement("position");
			xmlStreamWriter.writeAttribute("y", Double.toString(y));
			xmlStreamWriter.writeAttribute("x", Double.toString(x));
			xmlStreamWriter.writeEndElement();
		} catch (XMLStreamException e) {
			throw new XmlModelWriterException("Error found while serializing object.", e);
		}
	}

	/**
	 * Store the XML content of the workflow in its content and update it
	 * through the workflow factory, if any.
	 * 
	 */
	public void saveWorkflow(Workflow workflow) throws RemoteException, DunesServerException {
		
		// The content object is captured before the XML is built; the same object is then updated
		// and passed to the factory.
		final WorkflowContent wfContent = workflow.getWorkflowContent();
		
		// Building the XML locks the workflow and loads its content, and an
		// XmlModelWriterException here leaves the stored content unchanged.
		final String xml = getXmlContentFromWorkflow(workflow);

		/*
		 * update model
		 */
		workflow.getWorkflowContent().setXmlContent(xml);
		// Without a factory, only the local model is updated. Remote and server failures reach the
		// caller; the local XML content stays updated even when the server update fails.
		/*
		 * update data on server
		 */
		if (workflow.getFactory() != null) {
			((IWorkflowFactory) workflow.getFactory()).updateWorkflowWithContent(workflow, wfContent);
		}

	}

}
