package ch.dunes.model.type;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/*
 * Handy methods about dunes types.
 */

public class Type {
    /**
     * Conversion states for from one type to another.
     */
    public static enum Conversion {
        /**
         * Conversion is not supported
         */
        NotSupported,
        /**
         * Conversion is safe and can be done at anytime
         */
        Safe,
        /**
         * Conversion should be explicitly asked to be done
         */
        UnSafe,
    }

    private static final char NAMESPACE_TYPE_SEPARATOR = ':';

    /* Types of system plugin's objects. */

    private static final String[] SYSTYPES_VALUES = new String[]{
        "Action",
        "ConfigurationElement",
        "ConfigurationElementCategory",
        "Module",
        "Package",
        "ResourceElement",
        "ResourceElementCategory",
        "Task",
        "Workflow",
        "WorkflowCategory",
        "WorkflowInput",
        "WorkflowToken",
    };
    public static final Set<String> SYSTEM_TYPES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(SYSTYPES_VALUES)));

    /**
     * Returns <code>Conversion.Safe</code> if <code>source</code> is assignable
     * to <code>target</code> without any loss (even if the assignment requires
     * a cast), <code>Conversion.UnSafe</code> if it could be assignable but it
     * may generate loss and <code>Conversion.NotSupported</code> when it is not
     * assignable.
     *
     * @param source
     * @param target
     */

    public static Conversion checkAssignability(String source, String target) {
        return checkAssignability(source, target, false);
    }

    /**
     * Returns <code>Conversion.Safe</code> if <code>source</code> is assignable
     * to <code>target</code> without any loss (even if the assignment requires
     * a cast), <code>Conversion.UnSafe</code> if it could be assignable but it
     * may generate loss and <code>Conversion.NotSupported</code> when it is not
     * assignable.
     *
     * @param source
     * @param target
     * @param isTargetIterator
     */

    public static Conversion checkAssignability(String source, String target, boolean isTargetIterator) {
        if (target == null) {
            return Conversion.UnSafe;
        }
        if (target.equalsIgnoreCase(source)) {
            return Conversion.Safe;
        }
        if (isAny(target)) {
            return Conversion.Safe;
        }
        if (isArray(source) && isArray(target)) {
            return checkAssignability(getElementType(source), getElementType(target), isTargetIterator);
        }
        if (isArray(target) && isTargetIterator) {
            return checkAssignability(source, getElementType(target), false);
        }
        if (isCompositeType(source) && isCompositeType(target)) {
            return (isEquivalent(source, target) ? Conversion.Safe : Conversion.NotSupported);
        }
        if ((isEquivalent("Properties", source) && isCompositeType(target)) || (isCompositeType(source) && isEquivalent("Properties", target))) {
            return Conversion.UnSafe;
        }
        if (isAny(source)) {
            return Conversion.UnSafe;
        }
        return Conversion.NotSupported;
    }

    /**
     * Returns <code>true</code> if <code>source</code> is assignable
     * to <code>target</code>. It may be safely or not.
     *
     * @param source
     * @param target
     * @param isTargetIterator
     */

    public static boolean isAssignableFrom(String source, String target, boolean isTargetIterator) {
        Conversion result = checkAssignability(source, target, isTargetIterator);
        if (result == Conversion.Safe || result == Conversion.UnSafe) {
            return true;
        }
        return false;
    }

    /**
     * Returns <code>true</code> if <code>source</code> is assignable
     * to <code>target</code>. It may be safely or not.
     *
     * @param source
     * @param target
     */

    public static boolean isAssignableFrom(String source, String target) {
        return isAssignableFrom(source, target, false);
    }

    /**
     * Returns <code>true</code> if specified <code>fieldName</code> has the form
     * 'varName.fieldName'.
     *
     * @param fieldName
     */
    public static boolean isCompositeTypeFieldReference(String fieldName) {
        return fieldName != null && fieldName.contains(".");
    }

    /**
     * Returns only the name of variable from specified <code>fieldReference</code>
     *
     * @param fieldReference <code>varName.fieldName</code> full reference.
     *
     * @exception IllegalArgumentException if <code>fieldReference</code> is not a
     * composite type reference.
     *
     * @see #isCompositeTypeFieldReference(String)
     */
    public static String varReferenceFromCompositeTypeFieldReference(String fieldReference) {
        int endIndex = fieldReference.indexOf(".");
        if (endIndex > 0) {
            return (fieldReference.substring(0, endIndex));
        }
        throw new IllegalArgumentException(fieldReference + " is not composite type field reference.");
    }

    /**
     * Returns full variable reference name from specified <code>varName</code>.
     *
     */
    public static String toVarReference(String varName) {
        return (varName + ".");
    }

    /**
     * Returns full reference name from specified <code>varName</code> and
     * <code>field</code>.
     *
     */
    public static String toFieldReference(String varName, String field) {
        return (varName + "." + field);
    }

    /**
     * Returns only the name of field from specified <code>fieldReference</code>
     *
     * @param fieldReference <code>varName.fieldName</code> full reference.
     *
     * @exception IllegalArgumentException if <code>fieldReference</code> is not a
     * composite type reference.
     *
     * @see #isCompositeTypeFieldReference(String)
     */
    public static String fieldNameFromCompositeTypeFieldReference(String fieldReference) {
        int endIndex = fieldReference.indexOf(".");
        if (endIndex > 0) {
            return (fieldReference.substring(endIndex + 1, fieldReference.length()));
        }
        throw new IllegalArgumentException(fieldReference + " is not composite type field reference.");
    }

    /**
     * Checks if the two types are equivalent or not.
     *
     * @param type the first type to be compared to.
     * @param otherType the second type to be compared to.
     */
    public static boolean isEquivalent(String type, String otherType) {
        if (type == null || otherType == null) {
            return false;
        }
        if (isArray(type)) {
            if (isArray(otherType)) {
                return isEquivalent(getElementType(type), getElementType(otherType));
            }
            return false;
        }
        if (isCompositeType(type) != isCompositeType(otherType)) {
            return false;
        }
        if (isCompositeType(type)) {
            try {
                CompositeTypeDefinition typeDefinition = CompositeTypeDefinition.newInstance(type);
                return typeDefinition.isEquivalentType(otherType);
            } catch (IllegalArgumentException e) {
                return false;
            }
        }

        if (type.toLowerCase().equals(otherType.toLowerCase())) {
            return true;
        }
        return false;
    }

    /**
     * Checks if the type is Any.
     *
     * @param type the type to check.
     */
    public static boolean isAny(String type) {
        if (type != null && type.toLowerCase().equals("Any".toLowerCase())) {
            return true;
        }
        return false;
    }

    /**
     * Returns <code>true</code> if the specified type name represents an array type (ignoring case).
     */
    public static boolean isArray(String type) {
        if (type == null) {
            return false;
        }
        return type.toLowerCase().startsWith("Array/".toLowerCase()) || type.toLowerCase().equals("Array".toLowerCase());
    }

    /**
     * Returns <code>true</code> if the specified type name represents a container type (ignoring case).
     */
    public static boolean isContainer(String type) {
        return isArray(type) || isEquivalent(type, "Properties") || isCompositeType(type);

    }

    /**
     * Returns element type for specified array type. Returns <code>null</code>
     * is specified type is not an array type.
     *
     * If the array type has no
     * real element type, "Any"
     * is returned.
     *
     * @param type
     */
    public static String getElementType(String type) {
        if (isArray(type)) {
            if (type.toLowerCase().startsWith("Array/".toLowerCase())) {
                return type.substring("Array/".length());
            } else {
                return "Any";
            }
        }
        return null;
    }

    /**
     * Creates a typed array with the specified element type.
     *
     * @param type
     */
    public static String createArrayType(String type) {
        if (isArray(type)) {
            return "Array/".concat("Array");
        }
        if (isAny(type)) {
            return "Array";
        }
        return "Array/".concat(type);
    }

    /**
     * Checks if this type is a <code>CompositeType</code>
     */
    public static boolean isCompositeType(String type) {
        return (type != null && type.startsWith("CompositeType"));
    }

    /**
     * Extracts composite type name if any.
     *
     * @return the name of composite type handled by specified <code>type</code> argument
     * or <code>null</code> if there is none.
     */
    public static String extractCompositeType(String type) {
        if (isCompositeType(type)) {
            return type;
        }
        if (isArray(type)) {
            String elementType = getElementType(type);
            if (isCompositeType(elementType)) {
                return elementType;
            }
        }
        return null;
    }

    /**
     * Returns <code>true</code> if this type is defined in a plug-in.
     *
     * @param type Type.
     */
    public static boolean isPluginType(String type) {
        if (isArray(type)) {
            return false;
        }
        if (isCompositeType(type)) {
            return false;
        }
        if (type.indexOf(NAMESPACE_TYPE_SEPARATOR) == -1) {
            return false;
        }
        return true;
    }

    /**
     * Extracts the namespace name of specified plug-in type.
     *
     * @param type Type (must be a plug-in type).
     * @see #isPluginType(java.lang.String)
     */
    public static String getPluginNamespace(String type) {
        int namespaceSeparator = type.indexOf(NAMESPACE_TYPE_SEPARATOR);
        if (namespaceSeparator > 0) {
            return type.substring(0, namespaceSeparator);
        }
        return "";
    }

    /**
     * Extracts the simple type name of specified plug-in type.
     *
     * @param type Type (must be a plug-in type).
     * @see #isPluginType(java.lang.String)
     */
    public static String getSimplePluginType(String type) {
        int namespaceSeparator = type.indexOf(NAMESPACE_TYPE_SEPARATOR);
        if (namespaceSeparator > 0) {
            return type.substring(namespaceSeparator + 1);
        }
        return "";
    }

    /**
     * Returns  whether or not the specified type belongs to system types.
     *
     * @param type Type.
     */
    public static boolean isSystemType(String type) {
        return SYSTEM_TYPES.contains(type);

    }

    /**
     * Transforms the pair of specified values into a single type string representation.
     *
     * @param type  type (must not contain "#"). Example : Number.
     * @param value value. Example : 1.00000
     * @return single string representation (via '#" separator) of type/value : i.e. "Number#1.000000"
     */
    public static String toTypedStringRepresentation(String type, String value) {
        return type + TYPESEP + value;
    }

    /**
     * Returns type and value held together.
     *
     * @param val typed value as returned by <code>toTypedStringRepresentation()</code>
     * @return holder of type and value, or <code>null</code> if no separator is found
     */
    public static TypeValueHolder fromTypedStringRepresentation(String val) {
        if (null == val) {
            return null;
        }
        int index = val.indexOf(TYPESEP, 0);
        if (index == -1) {
            return null;
        }
        String type = val.substring(0, index);
        String value = val.substring(index + 1);
        return new TypeValueHolder(type, value);
    }

    /**
     * Holder for a type and a value of this type.
     */
    public static class TypeValueHolder {

        public final String type;
        public final String value;

        public TypeValueHolder(String type, String value) {
            this.type = type;
            this.value = value;
        }
    }
    private static final String TYPESEP = "#";
}
