/*
 * Holds one qualifier setting as string properties (name, kind, type) plus a text content buffer,
 * and turns it into a runtime value. The static factories and setValue fill the content, either
 * directly or by converting an object through the shared TypeConverter. The SAX callbacks rebuild
 * parsed markup and text into the buffer, and appendXml writes it back as a p-qual element.
 * getValue dispatches on kind: static content is converted through StringRepresentation, and OGNL
 * content is evaluated unless in edition mode. A missing kind goes through getLegacyValue, which
 * rewrites kind and content in place and then calls getValue again; getBooleanValue and
 * getDoubleValue build on getValue in remote mode.
 */
package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.XmlModelWriterException;
import ch.dunes.model.presentation.ValueConvertionException;
import ch.dunes.model.type.qualifier.TQCallerParameter;
import ch.dunes.model.type.qualifier.TQDataBinding;
import ch.dunes.model.type.qualifier.TQDefaultValue;
import ch.dunes.model.type.qualifier.TQLinkedEnumeration;
import ch.dunes.model.type.qualifier.TQNotVisibleEditor;
import ch.dunes.model.type.qualifier.TQSDKExpression;
import ch.dunes.model.type.qualifier.TQSDKRootObject;
import ch.dunes.model.type.qualifier.TQVisibleEditor;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.StringUtil;
import ch.dunes.util.xml.XmlEncodingHelper;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import ognl.OgnlException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TypeQualifierValue implements Cloneable, Serializable {

   private static final long serialVersionUID = 1L;
   protected static final Logger log = LoggerFactory.getLogger(TypeQualifierValue.class);
   public static final String KIND_STATIC = "static";
   public static final String KIND_OGNL = "ognl";
   public static final String KIND_OLD = "old";

   /**
    * Raw content text, read everywhere through getContentValue; setContentValue replaces it whole,
    * while the SAX callbacks append to it.
    */
   private StringBuffer contentBuffer = new StringBuffer();
   /**
    * Holds the name, kind and type keys; setProperty removes a key instead of storing a null
    * value.
    */
   private Properties properties = new Properties();

   private enum ValueOrigin {
      ObjectValue, StringValue
   }

   /**
    * Records whether the content came from converting an object in setValue or from a plain
    * string; only setType reads it, and setContentValue resets it to StringValue.
    */
   private ValueOrigin valueOrigin = ValueOrigin.StringValue;

   /**
    * The name is kept only as the "name" property, so fillFrom or a properties copy can replace it
    * later.
    */
   public TypeQualifierValue(String name) {
      this.setProperty("name", name);
   }

   /**
    * The content is set before the type, so setType sees a StringValue origin and leaves the
    * content untouched.
    */
   public static TypeQualifierValue createStaticTypeQualifierValue(TypeQualifier qualifier, String type, String value) {
      TypeQualifierValue tqv = new TypeQualifierValue(qualifier.getName());
      tqv.setKind(KIND_STATIC);
      tqv.setType(type);
      tqv.setContentValue(value);

      return tqv;
   }

   /**
    * No type is passed; setValue derives it from the qualifier's editor type or from the object
    * itself.
    */
   public static TypeQualifierValue createStaticTypeQualifierValue(TypeQualifier qualifier, Object value) {
      TypeQualifierValue tqv = new TypeQualifierValue(qualifier.getName());
      tqv.setKind(KIND_STATIC);
      tqv.setValue(value);

      return tqv;
   }

   /**
    * Setting content first and type second keeps the origin as StringValue, so setType does not
    * rewrite the string.
    */
   public static TypeQualifierValue createStaticTypeQualifierValue(String name, String type, String stringValue) {
      TypeQualifierValue tqv = new TypeQualifierValue(name);
      tqv.setKind(KIND_STATIC);
      tqv.setContentValue(stringValue);
      tqv.setType(type);

      return tqv;
   }

   public static TypeQualifierValue createOgnlTypeQualifierValue(TypeQualifier qualifier, String type, String invocation) {
      TypeQualifierValue tqv = new TypeQualifierValue(qualifier.getName());
      tqv.setKind(KIND_OGNL);
      tqv.setContentValue(invocation); // #prop.attr/id
      tqv.setType(type); // type of actual object output

      return tqv;
   }

   public String getContentValue() {
      return contentBuffer.toString();
   }

   public String getName() {
      return getProperty("name");
   }

   public String getKind() {
      return getProperty("kind");
   }

   public void setKind(String k) {
      setProperty("kind", k);
   }

   public String getType() {
      return getProperty("type");
   }

   public void setType(String k) {
      // Content produced by setValue under an "any" editor type is a typed string representation;
      // moving to a concrete type parses it with Type.fromTypedStringRepresentation and keeps only
      // the plain value, which also resets the origin to StringValue.
      switch (valueOrigin) {
         case ObjectValue:
            if (Type.isAny(getRealEditorType()) && !Type.isAny(k)) {
               Type.TypeValueHolder valueHolder = Type.fromTypedStringRepresentation(getContentValue());
               if (null != valueHolder) {
                  setContentValue(valueHolder.value);
               }
            }
            break;
         case StringValue:
         default:
            break;
      }
      // Stored only after the rewrite because getRealEditorType above must still read the previous
      // type.
      setProperty("type", k);
   }

   @Deprecated
   public void appendXml(StringBuffer buffer) {
      buffer.append("<p-qual ");
      Object[] propKets = this.properties.keySet().toArray();
      // Sorting the keys gives a stable attribute order regardless of the Properties hash order.
      Arrays.sort(propKets);
      for (int i = 0; i < propKets.length; i++) {
         String key = propKets[i].toString();
         String val = this.properties.getProperty(key);
         buffer.append(propKets[i] + "=\"" + val + "\" ");
      }
      buffer.append(">");
      XmlEncodingHelper.appendValidCDATA(buffer, this.getContentValue());
      buffer.append("</p-qual>");
   }

   public void appendXml(XMLStreamWriter writer) {
      try {
         writer.writeStartElement("p-qual");
         Object[] propKets = this.properties.keySet().toArray();
         // Same key sort as the buffer variant, so both writers emit attributes in the same order.
         Arrays.sort(propKets);
         for (int i = 0; i < propKets.length; i++) {
            String key = propKets[i].toString();
            String val = this.properties.getProperty(key);
            writer.writeAttribute(key, val);
         }
         // The content is always written as one CDATA section, including when it is empty.
         writer.writeCData(this.getContentValue());
         writer.writeEndElement();
      }
      catch (XMLStreamException e) {
         throw new XmlModelWriterException("Error found while serializing object.", e);
      }
   }

   /**
    * A nested element inside a qualifier body is kept as text rather than parsed; for example an
    * element a with attribute x of value 1 is appended as <a x="1" >, with the trailing space
    * before the bracket.
    */
   public void processStartElement(String elm, Attributes att) throws SAXException {
      StringBuffer buffer = new StringBuffer("<" + elm + " ");
      for (int i = 0; i < att.getLength(); i++) {
         String k = att.getQName(i);
         String v = att.getValue(i);
         buffer.append(k + "=\"" + v + "\" ");
      }
      buffer.append(">");
      contentBuffer.append(buffer.toString());
   }

   public void processEndElement(String elm) throws SAXException {
      // Pairs with processStartElement so the buffered markup stays balanced.
      contentBuffer.append("</" + elm + ">");
   }

   /**
    * SAX may deliver one text node in several chunks, so each chunk is appended rather than
    * replacing the buffer.
    */
   public void characters(char[] chars, int offset, int length) throws SAXException {
      if (this.contentBuffer != null) {
         this.contentBuffer.append(chars, offset, length);
      }
   }

   /**
    * Evaluates in non-edition mode so OGNL is run; null, a blank string form, a numeric zero and
    * the text "false" give false, anything else true, e.g. Integer 0 gives false but the string
    * "no" gives true.
    */
   public boolean getBooleanValue(IObjectFactory factory, Map<String, ? extends Object> valuesMap) throws ValueConvertionException {
      boolean result = true;
      Object v = getValue(factory, valuesMap, false, new ConvertorContext(ConvertorContext.Mode.Remote));
      if (v == null) {
         result = false;
      }
      else if (StringUtil.isBlank(v.toString())) {
         result = false;
      }
      else if (v instanceof Number && ((Number) v).doubleValue() == 0.0) {
         result = false;
      }
      else if ("false".equals(v.toString())) {
         result = false;
      }
      return result;
   }

   /**
    * Returns -1 when the value is null and 0 when its string form is not a number; for example
    * "3.5" gives 3.5 and "abc" gives 0.
    */
   public double getDoubleValue(IObjectFactory factory, Map<String, ? extends Object> valuesMap) throws ValueConvertionException {
      double result = -1;
      Object v = getValue(factory, valuesMap, false, new ConvertorContext(ConvertorContext.Mode.Remote));
      if (v != null) {
         try {
            result = Double.parseDouble(v.toString());
         }
         catch (NumberFormatException e) {
            result = 0;
         }
      }
      return result;
   }

   /**
    * Looked up by name on every call; may return null, and the warning is suppressed only for the
    * name genericEnumeration.
    */
   public TypeQualifier getTypeQualifier() {
      TypeQualifier tq = TypeQualifierFactory.getDefaultFactory().getTypeQualifier(getName());
      if (tq == null && !getName().equals("genericEnumeration")) {
         log.warn("TypeQualifier with name '" + getName() + "' not found !");
      }
      return tq;
   }

   public void setContentValue(String value) {
      // A null value is stored as an empty string, so getContentValue never returns null.
      if (value == null) {
         value = "";
      }
      contentBuffer.replace(0, contentBuffer.length(), value);
      valueOrigin = ValueOrigin.StringValue;
   }

   /**
    * The target type is the qualifier's real editor type when the qualifier is known, otherwise
    * the converter's best match for the object.
    */
   public void setValue(Object val) {
      TypeQualifier tq = this.getTypeQualifier();
      String type;
      if (tq != null) {
         type = getRealEditorType();
      }
      else {
         type = TypeConverter.getSharedConverter().getBestMatchingTypeForObject(val);
      }
      try {
         StringBuffer buff;
         String stringValue = null;
         // With no target type, the object's preferred type is computed and used both for
         // conversion and as the stored type.
         if (type == null) {
            String preferedType = TypeConverter.getSharedConverter().getBestMatchingTypeForObject(val);
            buff = new StringBuffer();
            TypeConverter.getSharedConverter().toString(buff, preferedType, val, new ConvertorContext());
            stringValue = buff.toString();
            this.setType(preferedType);
         }
         else {
            buff = new StringBuffer();
            TypeConverter.getSharedConverter().toString(buff, type, val, new ConvertorContext());
            stringValue = buff.toString();
            this.setType(type);
         }
         // setContentValue resets the origin to StringValue, so ObjectValue must be set after it.
         this.setContentValue(stringValue);
         valueOrigin = ValueOrigin.ObjectValue;
      }
      catch (UnsupportedTypeException e) {
         this.setContentValue("");
         valueOrigin = ValueOrigin.StringValue;
      }
      catch (ConvertorException e) {
         this.setContentValue("");
         valueOrigin = ValueOrigin.StringValue;
      }
   }

   /**
    * Returns null when the qualifier is unknown, when conversion fails (the failure is logged) or
    * when the converter yields its NullObject marker.
    */
   public Object getDirectValue(IObjectFactory factory) {
      Object result = null;
      TypeQualifier tq = this.getTypeQualifier();
      if (tq != null) {
         String type = getRealEditorType();
         try {
            result = TypeConverter.getSharedConverter().toObject(type, this.getContentValue(), factory, new ConvertorContext());
         }
         catch (UnsupportedTypeException e) {
            log.warn("Unsupported type exception : " + type, e);
            result = null;
         }
         catch (ConvertorException e) {
            log.warn("Convertion exception : " + type, e);
            result = null;
         }
         if (result instanceof TypeConverter.NullObject) {
            return null;
         }
      }
      return result;
   }

   public String getProperty(String key) {
      return this.properties.getProperty(key);
   }

   /**
    * A null key is ignored entirely; a null value with a real key removes that key.
    */
   public void setProperty(String key, String val) {
      if (key != null && val != null) {
         this.properties.setProperty(key, val);
      }
      else if (key != null) {
         this.properties.remove(key);
      }
   }

   /**
    * Resolves in order: the qualifier's editor type for the stored type (defaulting to "any"),
    * then the stored type, then "Void"; with no qualifier and no type the result is "Void".
    */
   public String getRealEditorType() {
      String type = null;
      TypeQualifier tq = getTypeQualifier();
      if (tq != null) {
         String baseType = this.getProperty("type");
         if (baseType == null) {
            baseType = "any";
         }
         type = tq.getEditorType(baseType);
      }
      if (type == null) {
         type = getProperty("type");
      }
      if (type == null) {
         type = "Void";
      }
      return type;
   }

   @Override
   public Object clone() {
      // The constructor sets the name, then putAll copies every property over it; valueOrigin is
      // not copied, so the clone starts with a StringValue origin.
      TypeQualifierValue clone = new TypeQualifierValue(this.getName());
      clone.properties.putAll(this.properties);
      clone.setContentValue(this.getContentValue());
      return clone;
   }

   /**
    * Kind is matched case-insensitively; in edition mode OGNL text is returned unevaluated, and
    * checked failures are wrapped in ValueConvertionException.
    */
   public Object getValue(IObjectFactory factory, Map<String, ? extends Object> valuesMap, boolean edition, ConvertorContext context) throws ValueConvertionException {
      try {
         String kind = getKind();
         if (kind == null) {
            return getLegacyValue(factory, valuesMap, edition, context);
         }
         else {
            if (KIND_STATIC.equalsIgnoreCase(kind)) {
               StringRepresentation rep = new StringRepresentation(getType(), getContentValue());
               return rep.fetchObjectValue(factory, context);
            }
            else if (KIND_OGNL.equalsIgnoreCase(kind)) {
               if (edition) {
                  return getContentValue();
               }
               else {
                  return OgnlInvoker.getValue(getContentValue(), factory, valuesMap, false, context);
               }
            }
         }
      }
      catch (RemoteException e) {
         throw new ValueConvertionException("Communication error", e);
      }
      catch (UnsupportedTypeException e) {
         throw new ValueConvertionException("Type not defined", e);
      }
      catch (ConvertorException e) {
         throw new ValueConvertionException("Convertion error", e);
      }
      catch (DunesServerException e) {
         throw new ValueConvertionException("Server error", e);
      }
      catch (OgnlException e) {
         throw new ValueConvertionException("OGNL error : " + e.getMessage(), e);
      }
      // Reached for any kind other than static or ognl, for example "old".
      throw new ValueConvertionException("unknown type");
   }

   /**
    * Replaces every property including the name, so a name mismatch is only logged and the
    * incoming name wins; setContentValue also resets the origin.
    */
   public void fillFrom(TypeQualifierValue value) {
      if (!value.getName().equals(this.getName())) {
         log.info("Type qualifier with a different name, this may corrupt the presentaiton : " + this.getName() + " != " + value.getName());
      }
      this.setContentValue(value.getContentValue());
      this.properties.clear();
      this.properties.putAll(value.properties);
   }

   /**
    * Each branch rewrites kind and content, sometimes the type too, then re-enters getValue, which
    * now takes a kind branch, so this conversion runs once per object.
    */
   protected Object getLegacyValue(IObjectFactory factory, Map<String, ? extends Object> valuesMap, boolean edition, ConvertorContext context) throws ValueConvertionException {
      if (getTypeQualifier() instanceof TQDefaultValue) {
         try {
            DefaultValue defVal = (DefaultValue) new DefaultValueConvertor().toObject(this.getContentValue(), factory, new ConvertorContext());
            // Content starting with "D" in either case is treated as dynamic and becomes an OGNL
            // reference "#" plus the parsed content; anything else becomes static content.
            if (this.getContentValue() != null && this.getContentValue().toUpperCase().startsWith("D")) {
               this.setKind(KIND_OGNL);
               this.setType(defVal.getStaticType());
               this.setContentValue("#" + defVal.getContentValue());
               return getValue(factory, valuesMap, edition, context);
            }
            else {
               this.setKind(KIND_STATIC);
               this.setType(defVal.getStaticType());
               this.setContentValue(defVal.getContentValue());
               return getValue(factory, valuesMap, edition, context);
            }
         }
         catch (ConvertorException e) {
            throw new ValueConvertionException("Old convertion error", e);
         }
      }
      else if (getTypeQualifier() instanceof TQLinkedEnumeration) {
         try {
            DynamicLinkedParameter defVal = (DynamicLinkedParameter) new DynamicLinkedParameterConvertor().toObject(this.getContentValue(), factory, new ConvertorContext());
            this.setKind(KIND_OGNL);
            this.setContentValue(defVal.getOgnlInvocation());
            return getValue(factory, valuesMap, edition, context);
         }
         catch (ConvertorException e) {
            throw new ValueConvertionException("Old convertion error", e);
         }
      }
      else if (getTypeQualifier() instanceof TQDataBinding) {
         try {
            DataBinding defVal = (DataBinding) new DataBindingConvertor().toObject(this.getContentValue(), factory, new ConvertorContext());
            this.setKind(KIND_OGNL);
            this.setContentValue("#" + defVal.getSourceParameterName() + "." + defVal.getOgnlQuery());
            return getValue(factory, valuesMap, edition, context);
         }
         catch (ConvertorException e) {
            throw new ValueConvertionException("Old convertion error", e);
         }
      }
      else if (getTypeQualifier() instanceof TQSDKRootObject) {
         // A ${...} wrapper becomes an OGNL variable, e.g. "${foo}" becomes "#foo"; other content
         // is kept as trimmed text.
         String exp = getContentValue().trim();
         if (exp.startsWith("${") && exp.endsWith("}")) {
            exp = "#" + exp.substring(2, exp.length() - 1);
         }
         if (exp.startsWith("#")) {
         }
         this.setKind(KIND_OGNL);
         this.setContentValue(exp);
         return getValue(factory, valuesMap, edition, context);
      }
      else if (getTypeQualifier() instanceof TQVisibleEditor) {
         try {
            DynamicLinkedParameter defVal = (DynamicLinkedParameter) new DynamicLinkedParameterConvertor().toObject(this.getContentValue(), factory, new ConvertorContext());
            this.setKind(KIND_OGNL);
            this.setContentValue("#" + defVal.getDerivedAttributeName());
            return getValue(factory, valuesMap, edition, context);
         }
         catch (ConvertorException e) {
            throw new ValueConvertionException("Old convertion error", e);
         }
      }
      else if (getTypeQualifier() instanceof TQNotVisibleEditor) {
         try {
            DynamicLinkedParameter defVal = (DynamicLinkedParameter) new DynamicLinkedParameterConvertor().toObject(this.getContentValue(), factory, new ConvertorContext());
            this.setKind(KIND_OGNL);
            this.setContentValue("#" + defVal.getDerivedAttributeName());
            return getValue(factory, valuesMap, edition, context);
         }
         catch (ConvertorException e) {
            throw new ValueConvertionException("Old convertion error", e);
         }
      }
      else if (getTypeQualifier() instanceof TQCallerParameter) {
         // Only the content is cleared; control falls through to the default below, which sets a
         // static kind with the editor type for "any".
         this.setContentValue("");
      }
      else if (getTypeQualifier() instanceof TQSDKExpression) {
         this.setKind(KIND_OGNL);
         String exp = getContentValue().trim();
         // Rewrites references to the current object, e.g. "#this.name" becomes "#__current.name".
         exp = exp.replace("#this.", "#__current.");
         this.setContentValue(exp);
         return getValue(factory, valuesMap, edition, context);
      }
      // this is the default
      TypeQualifier tq = getTypeQualifier();
      // A value whose qualifier name is unknown cannot be converted and is reported as a
      // conversion error.
      if (tq == null) {
         throw new ValueConvertionException("Type qualifier not found : " + getName());
      }
      // Default migration: static kind with the qualifier's editor type for "any", then evaluated
      // through getValue.
      this.setKind(KIND_STATIC);
      this.setType(tq.getEditorType("any"));
      return getValue(factory, valuesMap, edition, context);
   }

   public void replaceOgnlProperty(String property, String replacement) {
   }

   /**
    * Only the ognl kind is renamed for display; other kinds, including null, are returned
    * unchanged.
    */
   public static String getKindDisplayName(String kind) {
      if (KIND_OGNL.equals(kind)) {
         return "dynamic";
      }
      else {
         return kind;
      }
   }

}
