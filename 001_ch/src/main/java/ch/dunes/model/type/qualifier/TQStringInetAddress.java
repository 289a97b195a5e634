/*
 * Validates a string as a host name, an IP address, an IPv4 address or an IPv6 address, depending
 * on which of five labels the qualifier value holds. The same label constants feed the editor, as
 * an enumeration returned by getEditorQualifierValues, and the dispatch in validateObject, which
 * hands each check to IPHelper. Null, NULL_OBJECT and empty strings pass without a check. An
 * unknown label raises UnsupportedOperationException instead of a validation error. The default
 * label accepts either a host name or an IP address.
 */
package ch.dunes.model.type.qualifier;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IParameter;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierValidationException;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.Localizator;
import ch.dunes.util.network.IPHelper;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Applies on scalar Strings.
 *
 */
public class TQStringInetAddress implements TypeQualifier {


    /** Name of the type qualifier. */
    public final static String TQ_NAME = "inetAddress";

    /** Needed for localization. */
    private final static Localizator _LOCALIZATOR = new Localizator(
            TQStringInetAddress.class.getClassLoader(),
            "ch.dunes.model.type.qualifier.TypeQualifiers");
    
    // Constants for IP address.
    private static final String TYPE_HOSTNAME_OR_IP = "Host name or IP address";
    /**
     * These labels also serve as the stored qualifier content, so changing a text here changes
     * which saved values validateObject recognises.
     */
    private static final String  TYPE_HOSTNAME = "Host name";
    private static final String  TYPE_IPADDRESS = "IP address";
    private static final String TYPE_IPV4ADDRESS = "IPv4 address";
    private static final String TYPE_IPV6ADDRESS = "IPv6 address";
    
    /** The possible types as a type qualifier value. */
    private final static TypeQualifierValue[] QUALIFIERS = {
            TypeQualifierValue.createStaticTypeQualifierValue(
                new TQGenericEnumeration(), new String[]{TYPE_HOSTNAME_OR_IP, TYPE_HOSTNAME, TYPE_IPADDRESS, TYPE_IPV4ADDRESS, TYPE_IPV6ADDRESS})
            };

    
    public String getDisplayName() {
        return _LOCALIZATOR.getResourceString("TQStringInetAddress.display");
    }

    
    public String getName() {
        return TQ_NAME;
    }

    
    public String getDescription() {
        return _LOCALIZATOR.getResourceString("TQStringInetAddress.description");
    }

    
    public boolean isValidator() {
        return true;
    }
    
    /**
     * {@inheritDoc} Always returns String.
     */
    
    public String getEditorType(String baseType) {
        return "String";
    }

    /** Returns an array of types. */
    
    public TypeQualifierValue[] getEditorQualifierValues() {
        // Holds a single static value built on TQGenericEnumeration, whose content is the array of
        // the five labels that are the choices for this qualifier's value.
        return QUALIFIERS;
    }

    
    public void validateObject(final TypeQualifierValue value, 
                                IParameter param,
                               final Object enteredValue, 
                               final IObjectFactory factory, 
                               final Map<String, ?> ognlMap) throws TypeQualifierValidationException {
        // Null and NULL_OBJECT pass before any type is read, as does an empty string just below.
        if (enteredValue == null || TypeConverter.NULL_OBJECT.equals(enteredValue)) {
            return;
        }
        
        // toString lets any object be checked through its text form.
        final String strValue = enteredValue.toString();
        if (StringUtils.isEmpty(strValue)) {
            return;
        }
        
        // The label is compared with equals, so it must match exactly: "IPv4 address" selects the
        // IPv4 check, while "ipv4 address" falls through to the final else.
        final String type = value.getContentValue();
        if (TYPE_HOSTNAME_OR_IP.equals(type)) {
            // When the IPHelper check fails, each branch throws a validation exception with a
            // short English text, a long English text and the parameter's name.
            if (!IPHelper.isHostnameOrIPAddress(strValue)) {
                // The value is not a valid hostname or IP
                throw new TypeQualifierValidationException("Enter a hostname or IP address.", 
                        "You can enter only a valid hostname or IP address in this field.", 
                        param.getName());
            }
        } else if (TYPE_HOSTNAME.equals(type)) {
            if (!IPHelper.isHostname(strValue)) {
                // The value is not a valid hostname
                throw new TypeQualifierValidationException("Enter a hostname.", 
                        "You can enter only a valid hostname in this field.", 
                        param.getName());
            }
        } else if (TYPE_IPADDRESS.equals(type)) {
            if (!IPHelper.isIPAddress(strValue)) {
                // The value is not a valid IP address
                throw new TypeQualifierValidationException("Enter an IP address.", 
                        "You can enter only a valid IP address in this field.", 
                        param.getName());
            }
            
        } else if (TYPE_IPV4ADDRESS.equals(type)) {
            if (!IPHelper.isIpV4Address(strValue)) {
                // The value is not a valid IPv4 address
                throw new TypeQualifierValidationException("Enter an IPv4 address.", 
                        "You can enter only a valid IPv4 address in this field.", 
                        param.getName());
            }            
        } else if (TYPE_IPV6ADDRESS.equals(type)) {
            if (!IPHelper.isIpV6Address(strValue)) {
                // The value is not a valid IPv6 address
                throw new TypeQualifierValidationException("Enter an IPv6 address.", 
                        "You can enter only a valid IPv6 address in this field.", 
                        param.getName());
            }            
        } else {
            // Reached for content that is none of the five labels, including null; this is an
            // unchecked exception, not a TypeQualifierValidationException.
            throw new UnsupportedOperationException("Unsupported type content " + type);
        }
    }

    
    public boolean isValidInArray() {
        return false;
    }

    
    public int getEditionModeMask() {
        return 3;
    }

    
    public TypeQualifierValue createDefaultValue() {
        // The default label accepts both host names and IP addresses.
        return TypeQualifierValue.createStaticTypeQualifierValue(this, TYPE_HOSTNAME_OR_IP);
    }
}
