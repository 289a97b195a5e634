/*
 * Classifies workflow token states and rewrites the sensitive parts of typed attribute values.
 * Every attribute and string wrapper routes into processSensitiveValue with a ReplaceType mode.
 * That method recurses through Any values, arrays, Properties and composite types, and acts only
 * on SecureString and EncryptedString leaves; other scalar types come back unchanged. The debug
 * checks read the token's state, debug location and current workflow item.
 */
package ch.dunes.model.workflow;

import ch.dunes.model.type.ArrayConvertor;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.PropertiesConvertor;
import ch.dunes.model.type.SecureStringConvertor;
import ch.dunes.model.type.Type;
import ch.dunes.model.type.TypeConverter;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for checking and other things related to work with {@link WorkflowToken}.
 * 
 */
public class WorkflowTokenHelper {

  private static Logger log = LoggerFactory.getLogger(WorkflowTokenHelper.class);

  /**
   * Contains types of {@link WorkflowItemSubElement} and {@link WorkflowItemSubElements}.
   */
  private static final Set<Class<? extends WorkflowItem>> NESTED_WORKFLOW_ELEMENTS = new HashSet<Class<? extends WorkflowItem>>() {
    private static final long serialVersionUID = 1L;

    {
      add(WorkflowItemSubElement.class);
      add(WorkflowItemSubElements.class);
    }
  };

  /**
   * Return true if given token is running, false otherwise.
   *
   * @param token
   * @return True if given token is running, false otherwise.
   */
  public static boolean isRunning( WorkflowToken token ) {
    // Unlike isStateRunning, this calls equals on the state itself, so a token whose global state
    // is null throws NullPointerException instead of returning false.
    if ((token.getGlobalState().equals("running"))
        || (token.getGlobalState().equals("waiting"))
        || (token.getGlobalState().equals("waiting-signal"))) {
      return true;
    }
      return false;
  }

  /**
   * Returns true when the status indicates that a workflow has terminated.
   * 
   * @param state
   *          can be read from the WorkflowToken via WorkflowToken.getGlobalState()
   * @return boolean
   */
  public static boolean isStateFinished(String state) {
    // Comparing constant-first means a null state simply returns false.
    if ("completed".equals(state) || "failed".equals(state)
        || "canceled".equals(state))
      return true;
    return false;
  }

  /**
   * Returns true when the status indicates that a workflow is currently being processed.
   * 
   * @param state
   *          can be read from the WorkflowToken via WorkflowToken.getGlobalState()
   * @return boolean
   */
  public static boolean isStateRunning(String state) {
    if ("running".equals(state) || "waiting".equals(state)
        || "waiting-signal".equals(state))
      return true;
    return false;
  }

  public static void cleanSensitiveValues(WorkflowTokenAttribute attr) throws ConvertorException {
    // Sensitive leaves are replaced by a marker string, in place on the attribute; the rest of the
    // value is kept.
    attr.setValue(processSensitiveValue(attr.getType(), attr.getValue(), ReplaceType.TO_NULL));
  }

  public static void encodeSensitiveValues(WorkflowTokenAttribute attr) throws ConvertorException {
    attr.setValue(encodeSensitiveValues(attr.getType(), attr.getValue()));
  }

  public static void decodeSensitiveValues(WorkflowTokenAttribute attr) throws ConvertorException {
    attr.setValue(decodeSensitiveValues(attr.getType(), attr.getValue()));
  }

  public static void encryptSensitiveValues(WorkflowTokenAttribute attr) throws ConvertorException {
    attr.setValue(encryptSensitiveValues(attr.getType(), attr.getValue()));
  }

  public static void decryptSensitiveValues(WorkflowTokenAttribute attr) throws ConvertorException {
    attr.setValue(decryptSensitiveValues(attr.getType(), attr.getValue()));
  }

  public static String encodeSensitiveValues(String type, String value) throws ConvertorException {
    return processSensitiveValue(type, value, ReplaceType.ENCODE);
  }

  public static String decodeSensitiveValues(String type, String value) throws ConvertorException {
    return processSensitiveValue(type, value, ReplaceType.DECODE);
  }

  public static String encryptSensitiveValues(String type, String value) throws ConvertorException {
    return processSensitiveValue(type, value, ReplaceType.ENCRYPT);
  }

  public static String decryptSensitiveValues(String type, String value) throws ConvertorException {
    return processSensitiveValue(type, value, ReplaceType.DECRYPT);
  }

  /**
   * Selects what processSensitiveValue does to a SecureString or EncryptedString leaf: TO_NULL
   * substitutes a marker, and the other four call the matching SecureStringConvertor method.
   */
  enum ReplaceType {
    TO_NULL,
    ENCODE,
    ENCRYPT,
    DECRYPT,
    DECODE
  }

  private static String processSensitiveValue(String type, String value,
      ReplaceType replaceType) throws ConvertorException {
    // Null, and values TypeConverter treats as null, are returned unchanged before any type
    // dispatch, so no parsing is attempted on them.
    if ((value != null) && !(TypeConverter.isNull(value))) {
      if (Type.isAny(type)) {
        // determine real type of the value
        Type.TypeValueHolder typeValue = Type.fromTypedStringRepresentation(value);
        if (typeValue == null) {
          log.debug("Can't determine real type for value of type Any. "
              + "No sensitive value escaping will be made!");
          return value;
        }
        String cleanValue = processSensitiveValue(typeValue.type, typeValue.value,
            replaceType);
        return Type.toTypedStringRepresentation(typeValue.type, cleanValue);

      } else if (Type.isArray(type)) {
        return processArraySensitiveValue(value, replaceType);

      } else if ("Properties".equals(type) || Type.isCompositeType(type)) {
        return processMapSensitiveValue(type, value, replaceType);

      } else if (("SecureString".equals(type) || "EncryptedString"
          .equals(type))) {
        // Only these two type names are treated as secrets; any other scalar type falls through to
        // the final return unchanged.
        switch (replaceType) {
        case TO_NULL:
          return "__NULL__";
        case ENCODE:
          return SecureStringConvertor.encodeString(value);
        case DECODE:
          return SecureStringConvertor.decodeString(value);
        case ENCRYPT:
          return SecureStringConvertor.encryptSecureString(value);
        case DECRYPT:
          return SecureStringConvertor.decryptSecureString(value);
        default:
          throw new IllegalArgumentException("not implemented " + replaceType);
        }
      }
    }
    return value;
  }

  private static String processMapSensitiveValue(String type, String value,
      ReplaceType replaceType) throws ConvertorException {
    // An empty string is returned as is rather than handed to the convertor.
    if (value.length() == 0)
      return value;

    // NotConvertingObjectConvertor is expected to leave each entry as a TypeValueHolder of type
    // name and raw string, which the cast below assumes and the recursion needs.
    PropertiesConvertor propsConvertor = new PropertiesConvertor(
        new TypeConverter.NotConvertingObjectConvertor());
    @SuppressWarnings("unchecked")
    Map<String, Type.TypeValueHolder> props = (Map<String, Type.TypeValueHolder>) propsConvertor
        .toObject(value, null, null);

    // Each entry gets a new holder with the same type and a processed value, so nested Properties
    // or composites are handled by recursion. For example, under TO_NULL a map with a string entry
    // and a SecureString entry keeps the string and gets the marker for the other. setValue does
    // not change the map's structure, so replacing during iteration is allowed.
    for (Map.Entry<String, Type.TypeValueHolder> entry : props.entrySet()) {
      String valueType = entry.getValue().type;
      Type.TypeValueHolder newEntryValue = new Type.TypeValueHolder(valueType,
          processSensitiveValue(valueType, entry.getValue().value, replaceType));
      entry.setValue(newEntryValue);
    }

    StringBuffer result = new StringBuffer();
    propsConvertor.toString(result, props, new ConvertorContext());
    return result.toString();
  }

  private static String processArraySensitiveValue(String value,
      ReplaceType replaceType) throws ConvertorException {
    if (value.length() == 0)
      return value;

    ArrayConvertor arrConvertor = new ArrayConvertor(
        new TypeConverter.NotConvertingObjectConvertor(), null);
    Object[] arrayElements = (Object[]) arrConvertor.toObject(value, null,
        null);
    // A null parse result is reported as a ConvertorException instead of being passed through
    // unchanged.
    if (arrayElements == null) {
      throw new ConvertorException("Array value has invalid format");
    }
    for (int i = 0; i < arrayElements.length; i++) {
      Type.TypeValueHolder arrayElement = (Type.TypeValueHolder) arrayElements[i];
      // Null slots stay null; every other element is processed under its own type, so an array of
      // SecureString is handled element by element.
      if (arrayElement != null) {
        arrayElements[i] = new Type.TypeValueHolder(arrayElement.type,
            processSensitiveValue(arrayElement.type, arrayElement.value, replaceType));
      }
    }

    StringBuffer result = new StringBuffer();
    arrConvertor.toString(result, arrayElements, new ConvertorContext());
    return result.toString();
  }
 
  /**
   * Checks that the given token has a debug location and is suspended.
   *
   * @param token - the check target
   * @return true if given token is suspended in debug, false otherwise.
   */
  public static boolean isSuspendedInDebug(WorkflowToken token) {
      // A debug location alone does not count; the global state must also be "suspended".
      return (token.getDebugLocation() != null) 
          && ("suspended".equals(token.getGlobalState()));
  }

  /**
   * Checks that the given workflow token is suspended on one of
   * the elements: (see {@link WorkflowTokenHelper#NESTED_WORKFLOW_ELEMENTS} )
   * <li>{@link WorkflowItemSubElements}</li>
   * <li>{@link WorkflowItemSubElement}</li>
   * 
   * @param token
   * @return true if current item is one of defined in {@link WorkflowTokenHelper#NESTED_WORKFLOW_ELEMENTS},
   * otherwise false.
   */
  public static boolean isSuspendeOnNestedWorkflowElements(WorkflowToken token) {
    Workflow workflow;
    // Any exception while resolving the current workflow counts as not suspended on a nested
    // element, as does a null workflow.
    try {
      workflow = token.getCurrentWorkflow();
    } catch (Exception e) {
      return false;
    }
    if (workflow == null) {
      return false;
    }
    // The item is found by the token's current item name and tested by exact runtime class, so
    // subclasses of the two nested types do not match.
    final WorkflowItem currentItem = workflow.findItemWithName(token.getCurrentItemName());
    return NESTED_WORKFLOW_ELEMENTS.contains(currentItem.getClass());
  }
}
