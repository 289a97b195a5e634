/*
 * Holds a named value as text together with a type name, and converts it to an object on demand
 * through the shared TypeConverter, caching the result. setValue stores an object and its text
 * form, while setValueAsString stores text and drops the cache so the next getValue converts
 * again. When a configuration element id is set, reads are delegated to the attribute under the
 * stored key in that element, and setValue is refused. Instances are built from SAX attributes and
 * written out through a StAX writer, and clone carries the cache across.
 */
package ch.dunes.model;

import ch.dunes.io.UnicodeHelper;
import ch.dunes.log.IgnoredException;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.IConfigurationElementFactory;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.NotFoundObject;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.util.DunesServerException;

import java.io.Serializable;
import java.io.StringWriter;
import java.rmi.RemoteException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;

/**
 * An attribute encapsulates a qualified string that is bound to a type
 * definition (string name of the type such as a class name).
 */
public class Attribute implements Serializable, IParameter, Cloneable {

    private static final long serialVersionUID = 0x0002L;

    public static final String TYPE_STRING = "string";

    public static final String TYPE_DATE = "Date";

    public static final String TYPE_NUMBER = "number";

    public static final String TYPE_BOOLEAN = "boolean";

    public static final String TYPE_SECURE_STRING = "SecureString";

    public static final String TYPE_ENCRYPTED_STRING = "EncryptedString";

    public static final String TYPE_ARRAY = "Array";

    public static final String TYPE_ARRAY2 = "Array/";

    public static final String TYPE_PATH = "path";

    public static final String TYPE_ANY = "Any";

    public static final String Type_POJO = "pojo";

    public static final String TYPE_TEXT = "Text";

    public static final String TYPE_REGEXP = "Regexp";

    public static final String TYPE_PROPERTIES = "Properties";

    public static final String TYPE_LDAP_GROUP = "LdapGroup";

    public static final String TYPE_LDAP_USER = "LdapUser";

    public static final String TYPE_MODULE_INFO = "ModuleInfo";

    public static final String TYPE_CREDENTIAL = "Credential";

    public static final String TYPE_RECURRENCE_PATTERN = "RecurrencePattern";

    public static final String TYPE_FINDER_RESULT = "FinderResult";

    public static final String TYPE_MIME_ATTACHMENT = "MimeAttachment";

    public static final String TYPE_VOID = "void";

    public static final String TYPE_TRIGGER_TYPE_NAME = "Trigger";

    private String name;

    /**
     * Text form of the value. It is what toXmlElement writes, and it is what getValue and
     * fetchValue convert when no cached object applies.
     */
    private String stringValue;

    private String type;

    private String description;

    /**
     * Only stored here, read from the read-only XML attribute and written back by toXmlElement.
     */
    private boolean readOnly;

    /**
     * When non-null, the value comes from the configuration element with this id. The key selects
     * which of its attributes to read. The factory passed to getValue and fetchValue must then
     * implement IConfigurationElementFactory.
     */
    private String configurationElementId;

    private String configurationElementKey;

    /**
     * Both cache fields are transient, so after deserialization loaded is false and cachedValue is
     * null. The first getValue then converts from stringValue again.
     */
    private transient boolean loaded;

    private transient Object cachedValue;

    private static final Logger log = LoggerFactory.getLogger(Attribute.class);

    /**
     * Used only by clone, which fills the fields through setters afterwards.
     */
    private Attribute() {
    }

    /**
     * Starts with the converter's default text for the type; for example, newFromXmlAttributes
     * replaces it when str-val is present.
     */
    public Attribute(String name, String type) {
        this(name, type, TypeConverter.getSharedConverter().getDefaultValueAsString(type));
    }

    public Attribute(String name, String type, String value) {

        if (!TypeConverter.getSharedConverter().hasType(type)) {
        }

        this.name = name;
        this.type = type;
        stringValue = value;
    }

    /**
     * The object is cached and marked loaded before conversion. If the type is unsupported, the
     * exception is swallowed: the object stays cached and stringValue keeps its previous text.
     */
    public synchronized void setValue(Object val) throws ConvertorException {
        if (configurationElementId != null) {
            throw new ConvertorException("Configuration value cannot be set");
        }
        try {
            cachedValue = val;
            loaded = true;
            
            StringBuffer buff = new StringBuffer();
            TypeConverter.getSharedConverter().toString(buff, type, val, new ConvertorContext());
            stringValue = buff.toString();
        } catch (UnsupportedTypeException e) {
            IgnoredException.ignore(e);
        }
    }

    /**
     * Clearing loaded and the cache forces the next getValue to convert the new text. It does not
     * check or clear a configuration reference.
     */
    public synchronized void setValueAsString(String val) {
        loaded = false;
        cachedValue = null;
        stringValue = val;
    }

    /**
     * Passes false for useTypeDefault. Only the delegation path inside the private overload passes
     * true, asking the referenced attribute's context to use the type default for null.
     */
    public synchronized Object getValue(IObjectFactory factory) throws ConvertorException {
        return getValue(factory, false);
    }

    /**
     * Returns the cached object when loaded, otherwise converts stringValue and caches it. With a
     * configuration reference, it looks the value up again on every call.
     */
    private Object getValue(IObjectFactory factory, boolean useTypeDefault) throws ConvertorException {

        // This branch ignores loaded, so a changed configuration value is seen on the next call.
        // RMI and server errors are rethrown as ConvertorException.
        if (configurationElementId != null) {

            try {
                ConfigurationElement ce = 
                        ((IConfigurationElementFactory) factory).getConfigurationElementForId(configurationElementId);

                if (ce == null) {
                    throw new ConvertorException("Configuration element missing in the system");
                }

                Attribute att = ce.getAttributeWithKey(configurationElementKey);

                if (att == null) {
                    throw new ConvertorException("Key '" + configurationElementKey + "' missing in the Configuration element : " + ce.getName());
                }

                // Delegate to the real attribute
                cachedValue = att.getValue(factory, true);

            } catch (RemoteException ex) {
                throw new ConvertorException("Unable to get value from configuration, RMI error ", ex);
            } catch (DunesServerException ex) {
                throw new ConvertorException(
                        "Unable to get value from configuration, Dunes server error : ", ex);
            }
        } else {


            // An object stored by setValue is returned as is, without going through the converter.
            if (!loaded) {
                try {
                    ConvertorContext context = new ConvertorContext();
                    context.setUseDefaultValueForNull(useTypeDefault);
                    cachedValue = TypeConverter.getSharedConverter().toObject(
                            type, stringValue, factory, context);
                } catch (UnsupportedTypeException e) {
                    // Encapsulate this value
                    cachedValue = new NotFoundObject(type, stringValue);
                } catch (ConvertorException e) {
                    // A failed conversion caches null and still marks the value loaded. Later
                    // calls therefore return null without retrying until setValueAsString or a
                    // configuration change resets the cache.
                    log.info("Cannot convert strong to object " + stringValue, e);
                    cachedValue = null;
                } catch (Exception e) {
                    throw new ConvertorException("Error getting attribute value ", e);
                }
                // The converter's null sentinel is turned into a real null before caching.
                if (cachedValue == TypeConverter.NULL_OBJECT) {
                    cachedValue = null;
                }
            }
        }
        // Set in both branches, so the configuration branch also leaves the attribute marked
        // loaded.
        loaded = true;
        return cachedValue;
    }

    public String getTypeAsString() {
        return type;
    }

    @Override
    public String getType() {
        return getTypeAsString();
    }

    @Override
    public synchronized void setType(String t) {
        setTypeAsString(t);
    }

    public synchronized void setTypeAsString(String string) {
        type = string;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String string) {
        description = string;
    }

    /**
     * Builds an attribute from the SAX attributes name, type, str-val, conf-id, conf-key and
     * read-only. Any of these that is absent leaves the constructor's default in place.
     */
    public static Attribute newFromXmlAttributes(Attributes att) throws UnsupportedTypeException {
        String key = att.getValue("name");
        String type = att.getValue("type");
        String val = att.getValue("str-val");

        String confId = att.getValue("conf-id");
        String confKey = att.getValue("conf-key");
        String readOnlyString = att.getValue("read-only");

        Attribute attrib = new Attribute(key, type);
        if (val != null) {
            attrib.setValueAsString(val);
        }

        if (confId != null) {
            attrib.setConfigurationReferenceId(confId, confKey);
        }

        if (readOnlyString != null) {
            try {
                // Boolean.parseBoolean returns true only for "true", ignoring case. For example,
                // "yes" or "1" yields false.
                attrib.setReadOnly(Boolean.parseBoolean(readOnlyString));
            } catch (Exception ex) {
                // Ignore
                attrib.setReadOnly(false);
            }
        }

        return attrib;
    }

    /**
     * flush must run before the buffer is read, or buffered output could be missing from the
     * returned string.
     */
    public String toXmlElement() {

        StringWriter bos = new StringWriter();
        try {
            XMLStreamWriter xmlStremWriter = NullSafeXmlStreamWriter.newNullSafeXMLStreamWriter(bos);
            toXmlElement(xmlStremWriter);
            xmlStremWriter.flush();
        } catch (XMLStreamException e) {
            throw new XmlModelWriterException("Error found while serializing attribute.", e);
        }

        return bos.toString();
    }

    /**
     * Writes an attribute element with type, name and read-only attributes, adding conf-id and
     * conf-key when a reference is set. It then writes optional description and value child
     * elements, each holding CDATA.
     */
    public void toXmlElement(XMLStreamWriter writer) {
        try {
            writer.writeStartElement("attribute");

            writer.writeAttribute("type", type);
            writer.writeAttribute("name", name);
            writer.writeAttribute("read-only", Boolean.toString(isReadOnly()));
            if (configurationElementId != null) {
                writer.writeAttribute("conf-id", configurationElementId);
                writer.writeAttribute("conf-key", configurationElementKey);
            }

            // An empty or null description writes no element at all.
            if (description != null && description.length() > 0) {
                writer.writeStartElement("description");
                writer.writeCData(getDescription());
                writer.writeEndElement();
            }

            // Skipped when the text is null or the literal "null". Text with special characters is
            // encoded by UnicodeHelper, and the encoded flag records which form was written.
            if (stringValue != null && !stringValue.equals("null")) {
                String val = getStringValue();
                boolean encoded = UnicodeHelper.hasSpecialCharacters(val);
                if (encoded) {
                    val = UnicodeHelper.encodeString(val);
                }
                writer.writeStartElement("value");
                writer.writeAttribute("encoded", encoded ? "y" : "n");
                writer.writeCData(val);
                writer.writeEndElement();
            }
            writer.writeEndElement();
        } catch (XMLStreamException e) {
            throw new XmlModelWriterException("Error found while serializing attribute.", e);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String string) {
        name = string;
    }

    public String getStringValue() {
        return stringValue;
    }

    /**
     * Copies name, type, text, description and configuration reference. The cached object is
     * shared with the original, not converted again.
     */
    @Override
    public Object clone() {
        Attribute clone = null;
        clone = new Attribute();

        clone.setName(getName());
        clone.setTypeAsString(getTypeAsString());
        clone.setValueAsString(getStringValue());
        clone.setDescription(getDescription());
        clone.setConfigurationReferenceId(getConfigurationElementId(), getConfigurationElementKey());

        // Must come after the setters above, because setValueAsString and
        // setConfigurationReferenceId both reset loaded and cachedValue.
        clone.loaded = loaded;
        clone.cachedValue = cachedValue;
        return clone;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isUsingConfigurationElement() {
        return configurationElementId != null;
    }

    /**
     * Refuses a key that the given element does not contain, so a stored reference was valid when
     * set. A null config removes the reference, and reads fall back to stringValue.
     */
    public synchronized void setConfigurationReference(ConfigurationElement config, String key) throws InvalidConfigurationException {

        if (config != null) {
            Attribute configAttribute = config.getAttributeWithKey(key);

            if (configAttribute == null) {
                throw new InvalidConfigurationException("Key '" + key + "' not found");
            }

            this.configurationElementId = config.getId();
            this.configurationElementKey = key;
            loaded = false;
            cachedValue = null;

        } else {
            this.configurationElementId = null;
            this.configurationElementKey = null;
            loaded = false;
            cachedValue = null;
        }
    }

    /**
     * Does no validation. A missing element or key only shows up later, as a ConvertorException
     * from getValue or fetchValue.
     */
    public synchronized void setConfigurationReferenceId(String confId, String confKey) {
        this.configurationElementId = confId;
        this.configurationElementKey = confKey;
        loaded = false;
        cachedValue = null;
    }

    public String getConfigurationElementId() {
        return configurationElementId;
    }

    public String getConfigurationElementKey() {
        return configurationElementKey;
    }

    @Override
    public String toString() {
        // For example, name "x", type "string" and text "a" give <Attribute @name='x'
        // @type='string' @stringValue='a'>.
        return String.format("<Attribute @name='%s' @type='%s' @stringValue='%s'>", getName(), getType(), getStringValue());
    }

    /**
     * Unlike getValue, this never reads or writes the cache and uses the caller's context for each
     * conversion. The converter's result, including TypeConverter.NULL_OBJECT, is returned
     * unchanged, and a ConvertorException from conversion is wrapped rather than turned into null.
     */
    public synchronized Object fetchValue(IObjectFactory factory, ConvertorContext context) throws ConvertorException {

        // If the attribute is mapped as configuration value delegate to the real attribute
        if (configurationElementId != null) {

            try {
                ConfigurationElement ce = 
                        ((IConfigurationElementFactory) factory).getConfigurationElementForId(configurationElementId);

                if (ce == null) {
                    throw new ConvertorException("Configuration element missing in the system");
                }

                Attribute att = ce.getAttributeWithKey(configurationElementKey);

                if (att == null) {
                    throw new ConvertorException("Key '" + configurationElementKey + "' missing in the Configuration element : " + ce.getName());
                }

                // Delegate to the real attribute
                return att.fetchValue(factory, context);

            } catch (RemoteException ex) {
               throw new ConvertorException("Unable to get value from configuration, RMI error ", ex);
            } catch (DunesServerException ex) {
               throw new ConvertorException(
                        "Unable to get value from configuration, Dunes server error", ex);
            }
        } else {
            try {
                Object attrVal = TypeConverter.getSharedConverter().toObject(type, stringValue, factory, context);
                return attrVal;
            } catch (UnsupportedTypeException e) {
                // Encapsulate this value
                IgnoredException.ignore("Chained exception", e);
                // Wrapping the type name and raw text in NotFoundObject keeps the value instead of
                // failing when the type is unknown.
                return new NotFoundObject(type, stringValue);
            } catch (Exception e) {
                throw new ConvertorException("Error getting attribute value", e);
            }
        }
    }
}
