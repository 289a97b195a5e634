/*
 * Turns policy XML into policy objects through SAX callbacks. processStartElement creates the
 * current attribute, item, event or binding and opens a text buffer. characters appends text to
 * whichever buffer is open. processEndElement files each finished object into its parent or into
 * the policy-level lists. Nesting is tracked only through the current-object fields, so an event
 * closed while an item is open belongs to that item, and otherwise to the policy. After a parse,
 * fillPolicy copies the collected name, type, description, items, events and attributes into a
 * PolicyGeneric, and readFromXml does both steps on a new PolicyTemplate.
 */
package ch.dunes.model.dunes.xml;

import ch.dunes.io.UnicodeHelper;
import ch.dunes.log.IgnoredException;
import ch.dunes.model.Attribute;
import ch.dunes.model.XmlModelReader;
import ch.dunes.model.dunes.PolicyEventDescriptor;
import ch.dunes.model.dunes.PolicyGaugeEventDescriptor;
import ch.dunes.model.dunes.PolicyGeneric;
import ch.dunes.model.dunes.PolicyItem;
import ch.dunes.model.dunes.PolicyItemObject;
import ch.dunes.model.dunes.PolicyItemSchedule;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTriggerEventDescriptor;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.util.URI;
import ch.dunes.util.xml.BasicXmlReader;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Build a policy object from a XML String !
 */
public class XmlPolicyContentReader extends BasicXmlReader implements XmlModelReader {

    // current object reference for read events / items
    private PolicyItem m_currentItem = null;
    /**
     * Event opened by the last event start tag and cleared at its end tag; script, workflow and
     * in-bindings end tags apply to it only while it is non-null.
     */
    private PolicyEventDescriptor m_currentEvent = null;
    /**
     * Text buffer that characters appends to while it is non-null. Each uri, script, description
     * or value start tag replaces it and no end tag resets it to null, so stray text between
     * elements is dropped when the next reading element begins.
     */
    private StringBuffer m_readingBuffer = null;
    private String m_currentSessionDescription = null;
    /**
     * Tag of the item being read, copied from the item start tag before the item object is built.
     */
    private String m_currentTag = null;
    /**
     * Attribute being read; while it is non-null a description goes to it rather than to the item
     * or policy, and a value end tag sets its value.
     */
    private Attribute m_currentAttribute = null;
    // policy object
    private Vector m_policyAttributes = new Vector();
    /**
     * Items in document order; events nested in an item are held by the item, not listed here.
     */
    private Vector<PolicyItem> m_policyItems = new Vector<PolicyItem>();
    /**
     * Events whose end tag came while no item was open.
     */
    private Vector m_policyEvents = new Vector();
    private String m_policyDescription = null;
    /**
     * Stays 0 when the root element has no type attribute.
     */
    private int m_policyType = 0;
    private String m_policyName = null;
    /**
     * Bindings collected between in-bindings start and end tags; null outside them, so a bind
     * element outside in-bindings is dropped at its end tag.
     */
    private Vector m_inBindings = null;
    private BindingElement m_currentBindingElement;
    private String m_workflowId;

    // version infos
    private String m_policyId;
    private String m_policyVersion;

    private String m_basePath = null;

    /**
     * URI parsed from the current item's uri element; it is reset at each item start and end, and
     * applied to the item at its end tag.
     */
    private URI currentUri;
    private String m_allowedOperations;
    /**
     * Whether the current script or value text is Unicode-encoded; set at each script or value
     * start tag and read at the matching end tag.
     */
    private boolean m_bufferEncoded;

    protected static final Logger log = LoggerFactory.getLogger(XmlPolicyContentReader.class);

    /**
     * Strict constructor
     *
     * @param path
     */
    public XmlPolicyContentReader(String path) {
        m_basePath = path;
    }

    public XmlPolicyContentReader() {
        this("");
    }

    /**
     * A SAXException thrown inside this method (a missing tag, an attribute type not supported)
     * is logged below and stops the parse. Any other exception is caught and only logged, leaving
     * the previous current item or event in place, and parsing goes on.
     */
    protected void processStartElement(String elm, Attributes att) throws SAXException {
        try {
            if (elm.equals("dunes-policy")) {
                String name = att.getValue("name");
                m_policyName = name;
                String iType = att.getValue("type");
                // A missing type gives 0. A non-numeric type throws NumberFormatException, which
                // the generic catch below only logs; id, version and allowed-operations are read
                // after it, so they are then left unset.
                if (iType == null) {
                    m_policyType = 0;
                } else {
                    m_policyType = Integer.parseInt(iType);
                }
                m_policyId = att.getValue("id");
                m_policyVersion = att.getValue("version");
                m_allowedOperations = att.getValue("allowed-operations");

            } else if (elm.equals("attribute")) {
                try {
                    // An unsupported attribute type becomes a SAXException so that it aborts the
                    // parse instead of being swallowed by the generic catch.
                    m_currentAttribute = Attribute.newFromXmlAttributes(att);
                } catch (UnsupportedTypeException e) {
                    IgnoredException.ignore("Chained exception", e);
                    throw new SAXException("Attribute type not supported : " + att.getValue("type"));
                }
            } else if (elm.equals("uri")) {
                // The uri text is parsed into a URI only at the end tag.
                m_readingBuffer = new StringBuffer();
            } else if (elm.equals("item")) {
                String tag = att.getValue("tag");
                String periode = att.getValue("periode");
                String when = att.getValue("when");
                String tz = att.getValue("time-zone");
                // the writer stores the time zone as "timezone"
                if (tz == null) {
                    tz = att.getValue("timezone");
                }
                String typeString = att.getValue("type");
                String sdkType = att.getValue("sdkType");
                if (sdkType == null) {
                    sdkType = "any";
                }
                currentUri = null;
                m_currentTag = tag;
                // The check comes after currentUri and m_currentTag are reset, and its
                // SAXException is rethrown below, so an item without a tag stops the parse.
                if (tag == null) {
                    throw new SAXException("Missing 'tag' for item !!");
                }
                // A periode attribute makes a schedule item; otherwise an object item is built
                // with numeric type, default 0, and sdkType, default "any". For example, tag="vm"
                // type="3" with no periode gives a PolicyItemObject of type 3 with sdkType "any".
                if (periode != null) {
                    m_currentItem = new PolicyItemSchedule(m_currentTag, periode, when, tz);
                } else {
                    int type = 0;
                    if (typeString != null) {
                        type = Integer.parseInt(typeString);
                    }
                    m_currentItem = new PolicyItemObject(m_currentTag, null);
                    ((PolicyItemObject) m_currentItem).setType(type);
                    ((PolicyItemObject) m_currentItem).setSdkType(sdkType);
                }
            } else if (elm.equals("event")) {
                String type = att.getValue("type");
                att.getValue("path");
                att.getValue("script");
                String isActiveString = att.getValue("active");
                String kind = att.getValue("kind");
                String minValue = att.getValue("min-value");
                String maxValue = att.getValue("max-value");
                att.getValue("threshold-key");
                // Active defaults to true when the attribute is absent; Boolean.valueOf is true
                // only for "true" in any case, so a value such as "yes" makes the event inactive.
                boolean active = true;
                if (isActiveString != null) {
                    active = Boolean.valueOf(isActiveString).booleanValue();
                }

                // A missing kind or "trigger" makes a trigger event. Any other kind, such as the
                // writer's "gauge", makes a gauge event named after its type, with min and max
                // parsed as doubles when present.
                if ((kind == null) || kind.equals("trigger")) {
                    m_currentEvent = new PolicyTriggerEventDescriptor(type);
                } else {
                    m_currentEvent = new PolicyGaugeEventDescriptor(type);
                    m_currentEvent.setName(type);
                    if (minValue != null) {
                        Double d = new Double(minValue);
                        ((PolicyGaugeEventDescriptor) m_currentEvent).setMinValue(d);
                    }
                    if (maxValue != null) {
                        Double d = new Double(maxValue);
                        ((PolicyGaugeEventDescriptor) m_currentEvent).setMaxValue(d);
                    }
                }
                m_currentEvent.setActive(active);
            } else if (elm.equals("script")) {
                // Only "true", in any case, marks a script as encoded; every script start tag sets
                // the flag afresh.
                String encoded = att.getValue("encoded");
                if (encoded != null && encoded.equalsIgnoreCase("true")) {
                    m_bufferEncoded = true;
                } else {
                    m_bufferEncoded = false;
                }
                m_readingBuffer = new StringBuffer();
            } else if (elm.equals("description")) {
                m_readingBuffer = new StringBuffer("");
            } else if (elm.equals("value")) {
                String encoded = att.getValue("encoded");
                // Attribute.toXmlElement marks encoded values with "y"
                if (encoded != null && (encoded.equalsIgnoreCase("true") || encoded.equalsIgnoreCase("y"))) {
                    m_bufferEncoded = true;
                } else {
                    m_bufferEncoded = false;
                }
                m_readingBuffer = new StringBuffer();
            } else if (elm.equals("workflow")) {
                // The id is applied to the current event only at the workflow end tag.
                m_workflowId = att.getValue("id");
            } else if (elm.equals("in-bindings")) {
                // A fresh list for each in-bindings element; it is handed to the event at the end
                // tag.
                m_inBindings = new Vector();
            } else if (elm.equals("bind")) {
                String type = att.getValue("type");
                String name = att.getValue("name");
                String exportName = att.getValue("export-name");
                String explicitlyNotBound = att.getValue("explicitly-not-bound");
                m_currentBindingElement = new BindingElement(name, exportName, type);
                if (explicitlyNotBound != null) {
                    // The Boolean constructor is true only for "true" in any case.
                    m_currentBindingElement.setExplicitlyNotBound(new Boolean(explicitlyNotBound));
                }
            }
        } catch (SAXException ex) {
            log.error("Error while parsing", ex);
            throw ex;
        } catch (Exception ex) {
            log.error("Error while parsing", ex);
        }
    }

    protected void processEndElement(String elm) throws SAXException {
        // A finished event goes into the open item, with a back reference to that item, or into
        // the policy-level list when no item is open.
        if (elm.equals("event")) {
            if (m_currentItem != null) {
                m_currentItem.addEvent(m_currentEvent);
                m_currentEvent.setItemHolder(m_currentItem); // attach the item to the event !
            } else {
                m_policyEvents.add(m_currentEvent);
            }
            m_currentEvent = null;
        } else if (elm.equals("script")) {
            // Empty script text leaves the event's script untouched. Encoded text is decoded with
            // UnicodeHelper, and a decoding failure aborts the parse.
            if (m_readingBuffer != null && m_readingBuffer.length() > 0) {
                String currentScript = m_readingBuffer.toString();
                if (m_bufferEncoded) { // special unicode decoding
                    try {
                        currentScript = UnicodeHelper.decodeString(currentScript);
                    } catch (IOException e) {
                        throw new SAXException("Unable to decode script", e);
                    }
                }
                if (m_currentEvent != null) {
                    m_currentEvent.setScript(currentScript);
                }
            }
        } else if (elm.equals("item")) {
            // The item is listed before its URI is set; the list holds the same object, so the URI
            // still reaches the listed item.
            m_policyItems.add(m_currentItem);
            if (currentUri != null) {
                ((PolicyItemObject) m_currentItem).setUri(currentUri);
            }
            currentUri = null;
            m_currentItem = null;
        } else if (elm.equals("attribute")) {
            // The attribute is listed at its end tag, after any value and description inside it
            // have been applied.
            m_policyAttributes.add(m_currentAttribute);
            m_currentAttribute = null;
        } else if (elm.equals("description")) {
            if (m_readingBuffer != null && m_readingBuffer.length() > 0) {
                String desc = m_readingBuffer.toString();
                setCurrentElementDescription(desc);
            }
        } else if (elm.equals("value")) {
            // Unlike script, an empty value is still applied, so the attribute's value becomes the
            // empty string; encoded text is decoded first.
            if (m_readingBuffer != null && m_currentAttribute != null) {
                String value = m_readingBuffer.toString();
                if (m_bufferEncoded) { // special unicode decoding
                    try {
                        value = UnicodeHelper.decodeString(value);
                    } catch (IOException e) {
                        IgnoredException.ignore("Chained exception", e);
                        throw new SAXException("Unable to decode script , reason : " + e.getMessage());
                    }
                }
                m_currentAttribute.setValueAsString(value);
            }
        } else if (elm.equals("uri")) {
            // Empty uri text leaves currentUri null, so the item keeps no URI.
            if (m_readingBuffer != null && m_readingBuffer.length() > 0) {
                try {
                    // A URI that does not parse aborts the whole parse, as a missing tag does.
                    // Other bad content is only logged.
                    currentUri = new URI(m_readingBuffer.toString());
                } catch (Exception e) {
                    currentUri = null;
                    IgnoredException.ignore("Chained exception", e);
                    throw new SAXException("Bad uri in policy content !");
                }
            }
        } else if (elm.equals("workflow")) {
            // The workflow id is applied only when a workflow element sits inside an open event.
            if (m_currentEvent != null) {
                if (m_workflowId != null) {
                    m_currentEvent.setWorkflowId(m_workflowId);
                }
            }
        } else if (elm.equals("in-bindings")) {
            // add all in bindings to the event
            if (m_currentEvent != null && m_inBindings != null) {
                // Once handed over, the list is detached below, so later bind elements outside
                // in-bindings are dropped.
                m_currentEvent.setBindings(m_inBindings);
            }

            m_inBindings = null;
        } else if (elm.equals("bind")) {
            if (m_inBindings != null) {
                // A finished binding is kept only inside an open in-bindings list.
                m_inBindings.add(m_currentBindingElement);
            }

            m_currentBindingElement = null;
        }
    }

    /**
     * Routes a description by priority: attribute, then item, then policy. A description inside an
     * attribute inside an item goes to the attribute; one directly under the item, after the
     * attribute has closed, goes to the item.
     */
    private void setCurrentElementDescription(String desc) {
        if (m_currentAttribute != null) {
            m_currentAttribute.setDescription(desc);
        } else {
            if (m_currentItem != null) {
                m_currentItem.setDescription(desc);
            } else {
                m_policyDescription = desc;
            }
        }
    }

    protected void postProcessDocument() throws SAXException {
        // do nothing
    }

    protected void preProcessDocument() throws SAXException {
        // do nothing
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        // Text is kept only while a buffer is open, so whitespace before the first reading element
        // is ignored.
        if (m_readingBuffer != null) {
            m_readingBuffer.append(ch, start, length);
        }
    }

    public static void main(String[] args) {
        XmlPolicyContentReader reader = new XmlPolicyContentReader();
        try {
            reader.parseWithPath("C:/temp/TEST_POL_01.policy");
        } catch (Exception ex) {
            ex.printStackTrace();

        }
        System.out.println("FINISH : " + reader);
    }

    /**
     * Each getter returns the reader's own vector, not a copy.
     */
    public Vector getPolicyAttributes() {
        return m_policyAttributes;
    }

    public Vector getPolicyItems() {
        return m_policyItems;
    }

    public Vector getPolicyEvents() {
        return m_policyEvents;
    }

    public String getPolicyName() {
        return m_policyName;
    }

    public int getPolicyType() {
        return m_policyType;
    }

    public String getPolicyDescription() {
        return m_policyDescription;
    }

    /**
     * Missing content is logged and initialised first. Null or empty XML skips parsing, so
     * fillPolicy then copies whatever the reader already holds, which is empty lists for a new
     * reader. With database true the policy keeps its own name, description and type.
     */
    public void loadAndFillPolicyGeneric(PolicyGeneric policyGeneric,
                                         boolean database) {
        if (policyGeneric.getPolicyContent() == null) {
            log.error("Policy found without any content ! Check DB consistency !");
            policyGeneric.initPolicyContent();
        }
        String xml = policyGeneric.getPolicyContent().getXmlContent();
        if (xml != null && xml.length() > 0) {
            parseWithContent(xml);
        }
        fillPolicy(policyGeneric, database);
    }

    public void loadPolicyFromFile(PolicyGeneric policyGeneric, String path) {
        parseWithPath(path);
        fillPolicy(policyGeneric, false);
    }

    public void loadPolicyFromContent(PolicyGeneric policyGeneric, String content) {
        parseWithContent(content);
        fillPolicy(policyGeneric, false);
    }

    /**
     * Copies the parse results into the policy; when database is false, name, description and type
     * are overwritten too, with null description if none was read.
     */
    private void fillPolicy(PolicyGeneric policyGeneric, boolean database) {
        if (!(database)) {
            policyGeneric.setName(getPolicyName());
            policyGeneric.setDescription(getPolicyDescription());
            policyGeneric.setType(getPolicyType());
        }
        // Items and events are added one by one into fresh vectors through the policy's add
        // methods, while the attribute vector itself is passed to setAttributes.
        policyGeneric.setPolicyItems(new Vector());
        Iterator iter = getPolicyItems().iterator();
        while (iter.hasNext()) {
            PolicyItem pi = (PolicyItem) iter.next();
            policyGeneric.addPolicyItem(pi);
        }
        policyGeneric.setEvents(new Vector());
        Iterator iter2 = getPolicyEvents().iterator();
        while (iter2.hasNext()) {
            PolicyEventDescriptor ped = (PolicyEventDescriptor) iter2.next();
            policyGeneric.addEvent(ped);

        }
        policyGeneric.setAttributes(getPolicyAttributes());
        // Allowed operations from the root element are applied only to templates.
        if (policyGeneric instanceof PolicyTemplate) {
            ((PolicyTemplate) policyGeneric).setAllowedOperations(m_allowedOperations);
        }
    }

    @Override
    public String getExportedId() {
        return m_policyId;
    }

    @Override
    public String getExportedVersion() {
        return m_policyVersion;
    }

    @Override
    public Object readFromXml(String xml) {
        // Builds a template whose stored content is the given XML, parses it, and takes id and
        // allowed operations from the root, so each is null when absent. A missing version becomes
        // "0.0.0".
        PolicyTemplate template = new PolicyTemplate(null, null);
        template.initPolicyContent();
        template.getPolicyContent().setXmlContent(xml);
        loadPolicyFromContent(template, xml);
        // set version if it provided with xml
        if (m_policyVersion != null) template.setVersion(m_policyVersion);
        else template.setVersion("0.0.0");
        template.setId(m_policyId);
        template.setAllowedOperations(m_allowedOperations);
        return template;
    }

}
