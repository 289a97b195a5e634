/*
 * Maps type names to Convertor objects that turn values into strings and back, and maps Java
 * classes to type names so the type of a given object can be found. The constructor registers the
 * built-in convertors and class mappings, then loads qualifier descriptions from an XML classpath
 * resource into qualifierDescriptionTable. Callers usually reach the converter through
 * getSharedConverter. Type-name lookups are case-insensitive, and getConvertor resolves a name
 * through array, composite, registered, dynamic SDK and pojo fallbacks in that order. Null values
 * are written as the NULL_VALUE marker and read back as NULL_OBJECT. Qualifier, derived-list and
 * derived-attribute queries all read the description table, which registerSDKQualifiers can extend
 * at run time.
 */
package ch.dunes.model.type;

import ch.dunes.log.IgnoredException;
import ch.dunes.login.ldap.LdapGroup;
import ch.dunes.login.ldap.LdapUser;
import ch.dunes.model.IObjectConvertor;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.dunes.EncryptedString;
import ch.dunes.model.fileattachment.MimeAttachment;
import ch.dunes.model.fileattachment.MimeAttachmentConverter;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.sdk.SDKTypeDescription;
import ch.dunes.model.sdk.SDKTypeRelation;
import ch.dunes.model.type.Type.TypeValueHolder;
import ch.dunes.model.type.qualifier.TQAutostart;
import ch.dunes.model.type.qualifier.TQNotVisibleEditor;
import ch.dunes.model.type.qualifier.TQVisibleEditor;
import ch.dunes.model.type.qualifier.TQWebRendering;
import ch.dunes.util.IPropertyBean;
import ch.dunes.util.RecurrencePattern;
import ch.dunes.util.UserToken;
import ch.dunes.vso.sdk.api.PluginTrigger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TypeConverter {

	/**
	 * Created on the first call to getSharedConverter or replaced by setTypeConverter;
	 * SharedObjectConvertor looks it up on each call, so a replacement takes effect immediately
	 * for that adapter.
	 */
	private static TypeConverter _sharedConverter;
	private static final Logger log = LoggerFactory
			.getLogger(TypeConverter.class);

	/**
	 * Marker written in place of a null value; isNull recognises it, and toObject turns it into
	 * NULL_OBJECT for every type except boolean.
	 */
	public static final String NULL_VALUE = "__NULL__";
	/**
	 * One shared marker instance, though NullObject.equals treats any NullObject as equal, so
	 * comparisons do not depend on identity.
	 */
	public static final NullObject NULL_OBJECT = new NullObject();

	/**
	 * Text that toDisplayValue returns for null objects and for the null marker.
	 */
	public static final String NOT_SET_VALUE = "Not set";

	public static final String TRIGGER_TYPE_NAME = "Trigger";

	/**
	 * Adapts the IObjectConvertor interface to whichever converter getSharedConverter returns when
	 * each method is called.
	 */
	public static class SharedObjectConvertor implements IObjectConvertor {

		public String toTypedString(Object obj, ConvertorContext cxt)
				throws ConvertorException, UnsupportedTypeException {
			TypeConverter converter = getSharedConverter();
			// An object whose class has no mapping is typed as "Any", so every object gets a type
			// prefix and is then formatted by the Any convertor.
			String type = converter.getBestMatchingTypeForObjectSafe(obj);
			return Type.toTypedStringRepresentation(type,
					toString(type, obj, cxt));
		}

		public String toString(String type, Object obj, ConvertorContext cxt)
				throws UnsupportedTypeException, ConvertorException {
			TypeConverter converter = getSharedConverter();
			return converter.toString(type, obj, cxt);
		}

		public Object toObject(String type, String value, IObjectFactory factory,
				ConvertorContext cxt) throws ConvertorException,
				NumberFormatException, UnsupportedTypeException {
			return getSharedConverter().toObject(type, value, factory, cxt);

		}
	}
	
	/**
	 * Parses typed strings without converting them, so each value stays a TypeValueHolder holding
	 * its declared type and raw string; filterCompositeValue relies on this to pick fields out of
	 * composites whose field types it does not know.
	 */
	public static class NotConvertingObjectConvertor implements IObjectConvertor {

		@Override
		public String toTypedString(Object obj, ConvertorContext cxt) throws ConvertorException, UnsupportedTypeException {
			// A null obj casts to null without error and is written as the Any type with the null
			// marker.
			TypeValueHolder h = (TypeValueHolder)obj;
			if( obj != null ) {
				return Type.toTypedStringRepresentation(h.type, h.value);
			}
			return Type.toTypedStringRepresentation("Any", NULL_VALUE);
		}

		@Override
		public String toString(String type, Object value, ConvertorContext cxt) throws ConvertorException, UnsupportedTypeException {
			throw new UnsupportedOperationException();
		}

		@Override
		public Object toObject(String type, String value, IObjectFactory factory, ConvertorContext cxt)
				throws ConvertorException, NumberFormatException, UnsupportedTypeException {
			// The factory and context are ignored; toTypedString can later rebuild the typed
			// string from the stored type and value.
			return new TypeValueHolder(type, value);
		}
		
		
	}

	/**
	 * Pairs a type name with an optional script class name; when several Finders are registered
	 * for one Java class, getBestMatchingTypeForClass picks the one whose linkedScriptClass equals
	 * the class name.
	 */
	public static final class Finder {
		private String type;
		private String linkedScriptClass;

		public Finder(String type) {
			this.type = type;
		}

		public Finder(String type, String linkedScriptClass) {
			this.type = type;
			this.linkedScriptClass = linkedScriptClass;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getLinkedScriptClass() {
			return linkedScriptClass;
		}

		public void setLinkedScriptClass(String linkedScriptClass) {
			this.linkedScriptClass = linkedScriptClass;
		}
	}

	/**
	 * Static parsers shared by all instances and used only by filterCompositeValue and
	 * doFilterCompositeValue; because they wrap NotConvertingObjectConvertor, elements and fields
	 * come back as TypeValueHolder objects.
	 */
	private static final ArrayConvertor parsingArrayConvertor = new ArrayConvertor(new NotConvertingObjectConvertor(), null);
	private static final PropertiesConvertor parsingPropertiesConvertor = new PropertiesConvertor(new NotConvertingObjectConvertor());
	
	/**
	 * Keyed by the lower-cased type name, which makes lookups case-insensitive; m_types keeps the
	 * spelling used at registration for listings.
	 */
	private Hashtable<String, Convertor> m_typeConvertorTable = new Hashtable<String, Convertor>();

	/**
	 * Type names in registration order, spelled as registered; duplicates are checked with an
	 * exact-case contains.
	 */
	private Vector<String> m_types = new Vector<String>();

	/**
	 * Each Java class maps to a list of Finders, so one class can carry several candidate types.
	 */
	private Hashtable<Class, List<Finder>> m_classMap = new Hashtable<Class, List<Finder>>();

	/**
	 * Keyed by lower-cased type name; loadBaseTypeDescription replaces the whole table and
	 * registerSDKQualifiers adds or replaces single entries.
	 */
	private Hashtable<String, TypeQualifierDescription> qualifierDescriptionTable = new Hashtable<String, TypeQualifierDescription>();

	/**
	 * Creates the instance on the first call; later calls return that same instance until
	 * setTypeConverter replaces it.
	 */
	public static TypeConverter getSharedConverter() {
		if (_sharedConverter == null) {
			_sharedConverter = new TypeConverter();
		}
		return _sharedConverter;
	}

	public static void setTypeConverter(TypeConverter converter) {
		_sharedConverter = converter;
	}

	/**
	 * Gives a separate instance with the same built-in registrations; it is not stored as the
	 * shared converter.
	 */
	public static TypeConverter newConverter() {
		return new TypeConverter();
	}

	private TypeConverter() {
		// Any registration failure is logged and skips the registrations after it, but
		// loadBaseTypeDescription still runs.
		try {
			registerConvertor("string", StringConvertor.class);
			registerTypeMapping(new Finder("string"), String.class);
			registerTypeMapping(new Finder("string"), Character.class);
			registerConvertor("boolean", BooleanConvertor.class);
			registerTypeMapping(new Finder("boolean"), Boolean.class);
			registerConvertor("number", NumberConvertor.class);
			registerTypeMapping(new Finder("number"), Number.class);
			registerConvertor("SecureString", SecureStringConvertor.class);
			registerConvertor("EncryptedString",
					EncryptedStringConvertor.class);
			registerTypeMapping(new Finder("EncryptedString"),
					EncryptedString.class);
			registerConvertor("Text", TextConvertor.class);
			// Regexp reuses the string convertor but gets no class mapping, so a String object is
			// always typed as "string".
			registerConvertor("Regexp", StringConvertor.class);
			registerConvertor("path", PathConvertor.class);
			registerConvertor("Date", DateConvertor.class);
			registerTypeMapping(new Finder("Date"), Date.class);
			registerConvertor("Array", ArrayConvertor.class);
			// Subclasses of Vector also resolve to Array through the assignability scan in
			// getBestMatchingTypeForClass.
			registerTypeMapping(new Finder("Array"), Object[].class);
			registerTypeMapping(new Finder("Array"), Vector.class);
			registerConvertor("Properties", PropertiesConvertor.class);
			// Other Map implementations get the Properties type only if they extend HashMap or
			// Hashtable.
			registerTypeMapping(new Finder("Properties"), HashMap.class);
			registerTypeMapping(new Finder("Properties"), Hashtable.class);
			registerConvertor("LdapGroup", LdapGroupConvertor.class);
			registerTypeMapping(new Finder("LdapGroup"), LdapGroup.class);
			registerConvertor("LdapUser", LdapUserConvertor.class);
			registerTypeMapping(new Finder("LdapUser"), LdapUser.class);
			registerConvertor("ModuleInfo", ModuleInfoConvertor.class);
			registerTypeMapping(new Finder("ModuleInfo"), ModuleInfo.class);
			registerConvertor("Credential", CredentialConverter.class);
			registerTypeMapping(new Finder("Credential"), UserToken.class);
			registerConvertor("RecurrencePattern",
					RecurrencePatternConvertor.class);
			registerTypeMapping(new Finder("RecurrencePattern"),
					RecurrencePattern.class);
			// getBestMatchingTypeForObject reads the type from a FinderResult instance directly,
			// so this mapping applies only to lookups by class.
			registerConvertor("FinderResult", URIConvertor.class);
			registerTypeMapping(new Finder("FinderResult"), FinderResult.class);
			registerConvertor("MimeAttachment", MimeAttachmentConverter.class);
			registerTypeMapping(new Finder("MimeAttachment"), MimeAttachment.class);
			// Any and void have convertors but no class mapping, so no object is ever resolved to
			// them by class.
			registerConvertor("Any", AnyConvertor.class);
			registerConvertor("void", VoidConvertor.class);

			registerConvertor(TRIGGER_TYPE_NAME, TriggerConvertor.class);
			registerTypeMapping(new Finder(TRIGGER_TYPE_NAME),
					PluginTrigger.class);

		} catch (Exception e) {
			log.error("Cannot register Type convertor ", e);
		}
		loadBaseTypeDescription();

	}

	private void loadBaseTypeDescription() {
		XmlTypeQualifierDescriptionReader reader = new XmlTypeQualifierDescriptionReader();
		// The path is absolute, so it is resolved from the classpath root rather than relative to
		// this package.
		reader.parseWithResource("/ch/dunes/model/type/TypeQualifierDescription.xml");

		qualifierDescriptionTable = reader.getQualifierDescriptionTable();

	}

	/**
	 * The three presentation pseudo-types get fixed qualifier lists, and composite types share the
	 * "compositetype" description. For "Array/Sdk:Thing" the search type becomes "array" and the
	 * element type becomes "sdk:thing", so the array's qualifiers are returned plus the element's
	 * array-valid qualifiers.
	 */
	public TypeQualifier[] getAvailableTypeQualifierForType(String type) {
		Vector<TypeQualifier> result = new Vector<TypeQualifier>();

		// Lower-cased to match the keys of qualifierDescriptionTable; the composite check below
		// still receives the original spelling.
		String searchType = type.toLowerCase();
		if (searchType.equals("__presentationgroup")) {
			result.add(new TQNotVisibleEditor());
			result.add(new TQVisibleEditor());
		} else if (searchType.equals("__presentationstep")) {
			result.add(new TQNotVisibleEditor());
			result.add(new TQVisibleEditor());
		} else if (searchType.equals("__presentationroot")) {
			result.add(new TQAutostart());
			result.add(new TQWebRendering());
		} else if (Type.isCompositeType(type)) {
			appendTypeQualifierForType(result, "compositetype", false);
		} else {
			String subType = null;
			if (searchType.startsWith("Array/".toLowerCase())) {
				// A bare "Array/" leaves subType null, so only the array qualifiers are returned.
				if (searchType.length() > "Array/".length()) {
					subType = searchType.substring("Array/".length());
				}
				searchType = "Array".toLowerCase();
			}
			appendTypeQualifierForType(result, searchType, false);
			// Only element types containing ':' add their own qualifiers; for example
			// "Array/string" yields just the array qualifiers.
			if (subType != null && subType.indexOf(':') != -1) {
				appendTypeQualifierForType(result, subType, true);
			}
		}
		TypeQualifier[] ret = new TypeQualifier[result.size()];
		result.toArray(ret);
		return ret;
	}

	/**
	 * Looks up the description by searchType exactly, so callers pass a lower-cased name; an
	 * unknown type adds nothing. Qualifiers already present, compared with TypeQualifier.equals,
	 * are not added twice. For element types only qualifiers valid in arrays are kept, and unknown
	 * qualifier names are logged and skipped.
	 */
	private void appendTypeQualifierForType(Vector<TypeQualifier> result,
			String searchType, boolean isArray) {
		TypeQualifierDescription tqd = qualifierDescriptionTable
				.get(searchType);
		if (tqd != null) {
			Collection<String> names = tqd.getQualifierNames();
			for (String n : names) {
				TypeQualifier qual = TypeQualifierFactory.getDefaultFactory().getTypeQualifier(n);
				if (qual != null) {
					boolean valid = true;
					if (isArray) {
						valid = qual.isValidInArray();
					}
					if (!result.contains(qual) && valid) {
						result.add(qual);
					}
				} else {
					log.warn("Missing TypeQualifier : " + n);
				}
			}
		}
	}

	/**
	 * With a null arrayType every derived list is returned. Otherwise a list is kept if its type
	 * is "Array" or "[any", or if it equals arrayType ignoring case; for arrayType "string", lists
	 * of type Array and string are kept and a list of type number is dropped.
	 */
	public TypeDerivedList[] getAvailableDerivedListForType(String type,
			String arrayType) {
		Vector<TypeDerivedList> result = new Vector<TypeDerivedList>();
		TypeQualifierDescription tqd = qualifierDescriptionTable
				.get(type.toLowerCase());
		if (tqd != null) {
			Collection<TypeDerivedList> derivedList = tqd.getTypeDerivedLists();
			for (TypeDerivedList derived : derivedList) {
				String aType = derived.getType();
				if (arrayType == null) {
					result.add(derived);
				} else if (aType.equalsIgnoreCase("Array")
						|| aType.equalsIgnoreCase("[any")) {
					result.add(derived);
				} else if (arrayType.equalsIgnoreCase(aType)) {
					result.add(derived);
				}

			}
		}
		TypeDerivedList[] ret = new TypeDerivedList[result.size()];
		result.toArray(ret);
		return ret;
	}

	/**
	 * Filtering by desiredType is left to the description; an unknown type gives an empty array.
	 */
	public TypeDerivedAttribute[] getAvailableDerivedAttributeForType(
			String type, String desiredType) {
		Vector<TypeDerivedAttribute> result = new Vector<TypeDerivedAttribute>();
		TypeQualifierDescription tqd = qualifierDescriptionTable
				.get(type.toLowerCase());
		if (tqd != null) {
			Collection<TypeDerivedAttribute> derivedList = tqd
					.getTypeDerivedAttributeWithType(desiredType);
			result.addAll(derivedList);
		}
		TypeDerivedAttribute[] ret = new TypeDerivedAttribute[result.size()];
		result.toArray(ret);
		return ret;
	}

	public boolean hasType(String type) {
		// A null type yields false instead of the NullPointerException getConvertor throws. The
		// pojo fallback is off, so only real resolutions count; any array type counts, since
		// getConvertor always builds an ArrayConvertor for it.
		return type != null ? getConvertor(type, false) != null : false;
	}

	/**
	 * Builds the convertor through the class's no-arg constructor. Any failure, including a class
	 * that is not a Convertor, is wrapped in IllegalArgumentException. Registering an existing
	 * name replaces the earlier convertor and logs it at debug level.
	 */
	public void registerConvertor(String type, Class clazz)
			throws IllegalArgumentException {
		try {
			Convertor convertor = (Convertor) clazz.newInstance();
			if (getConvertor(type, false) != null) {
				log.debug("Convertor Re registration of type : " + type);
			}
			m_typeConvertorTable.put(type.toLowerCase(), convertor);
			if (!m_types.contains(type)) {
				m_types.add(type);
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(
					"Cannot register convertor class : '" + clazz
							+ "' reason : " + e + " - " + e.getMessage(), e);

		}
	}

	/**
	 * Stores the given instance itself, so every lookup of this type shares that one convertor
	 * object.
	 */
	public void registerConvertor(String type, Convertor convertor)
			throws IllegalArgumentException {
		try {
			if (getConvertor(type, false) != null) {
				log.debug("Convertor Re registration of type : " + type);
			}
			m_typeConvertorTable.put(type.toLowerCase(), convertor);
			if (!m_types.contains(type)) {
				m_types.add(type);
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(
					"Cannot register convertor object : '" + convertor
							+ "' reason : " + e + " - " + e.getMessage(), e);

		}
	}

	/**
	 * The old name is stored as a normal table entry holding a LegayConverter built from this
	 * converter and newType, so it also shows up in the type listings.
	 */
	public void registerLegacyType(String oldType, String newType) {
		if (getConvertor(oldType, false) != null) {
			log.debug("Convertor Re registration of type : " + oldType);
		}
		LegayConverter convertor = new LegayConverter(this, newType);
		m_typeConvertorTable.put(oldType.toLowerCase(), convertor);
		if (!m_types.contains(oldType)) {
			m_types.add(oldType);
		}
	}

	/**
	 * Appends without checking for duplicates; once a class has two Finders, lookup stops using
	 * the single-entry shortcut and needs a matching linkedScriptClass.
	 */
	public void registerTypeMapping(Finder finder, Class clazz) {
		List<Finder> finders = m_classMap.get(clazz);
		if (finders == null) {
			finders = new Vector<Finder>();
			m_classMap.put(clazz, finders);
		}
		finders.add(finder);
	}

	/**
	 * A registration failure is ignored, and the class mapping is then skipped because the
	 * exception is thrown before it.
	 */
	public void registerForURIConversion(String type, Class clazz) {
		try {
			registerConvertor(type, URIConvertor.class);
			registerTypeMapping(new Finder(type), clazz);
		} catch (IllegalArgumentException e) {
			IgnoredException.ignore(e);
		}

	}

	/**
	 * Array types get a new ArrayConvertor on every call, either untyped ("Array/Any") or bound to
	 * the element type ("Array/string"). Other names try a composite convertor, then the table by
	 * lower-cased name, then the SDK type of a dynamic TypeResolver. The pojo convertor is the
	 * last resort, and only when usePojo is set.
	 */
	protected Convertor getConvertor(String type, boolean usePojo) {
		Convertor found = null;
		if (type == null) {
			throw new NullPointerException("type Cannot be null");
		}
		if (Type.isArray(type)) {
			String elementType = Type.getElementType(type);
			if (Type.isAny(elementType)) {
				found = new ArrayConvertor();
			} else {
				found = new ArrayConvertor(elementType);
			}
		} else {
			if (Type.isCompositeType(type)) {
				try {
					found = new CompositeTypeConvertor(type);
				}
				catch(IllegalArgumentException e) {
					// An invalid composite definition is only logged, so the lookup can continue.
					log.warn(String.format("Invalid composite type definition encountered: %s", type), e);
				}
			}
			// An invalid composite definition falls back to the registered convertors
			if (found == null) {
				found = m_typeConvertorTable.get(type.toLowerCase());
			}
		}
		if (found == null) {
			TypeResolver resolver = new TypeResolver(type);
			if (resolver.isDynamic()) {
				// The recursion keeps usePojo, so a dynamic type that cannot be resolved may still
				// end in the pojo convertor.
				found = getConvertor(resolver.getSdkType(), usePojo);
			}
		}
		// Skipping "pojo" itself and passing false keeps the fallback from recursing.
		if (found == null && !type.equalsIgnoreCase("pojo") && usePojo) {
			found = getConvertor("pojo", false);
		}
		return found;
	}

	public Object toObject(String type, String value, IObjectFactory factory)
			throws UnsupportedTypeException, ConvertorException {
		return toObject(type, value, factory, new ConvertorContext());
	}

	/**
	 * Resolves without the pojo fallback, so an unknown type throws UnsupportedTypeException. For
	 * non-boolean types a null result from the convertor becomes NULL_OBJECT.
	 */
	public Object toObject(String type, String value, IObjectFactory factory,
			ConvertorContext context) throws UnsupportedTypeException,
			ConvertorException, NumberFormatException {
		if ("boolean".equalsIgnoreCase(type)) {
			// Boolean runs before the null-marker check, so its convertor receives NULL_VALUE
			// itself and its result is returned unchanged, even if that result is null.
			return getConvertor(type, false).toObject(value, factory, context);
		}
		if (isNull(value)) {
			return NULL_OBJECT;
		}

		Convertor convertor = getConvertor(type, false);
		if (convertor != null) {
			Object convertedValue = convertor
					.toObject(value, factory, context);
			if (null == convertedValue) {
				return NULL_OBJECT;
			}
			return convertedValue;
		}
		throw new UnsupportedTypeException(type);
	}

	public static boolean isNull(String value) {
		// Only the exact marker counts; a Java null string gives false.
		return value != null && value.equals(NULL_VALUE);
	}

	@Deprecated
	public String toString(String type, Object object)
			throws UnsupportedTypeException, ConvertorException {
		return toString(type, object, new ConvertorContext());
	}

	@Deprecated
	public String toString(String type, Object object, ConvertorContext context)
			throws UnsupportedTypeException, ConvertorException {
		StringBuffer buffer = new StringBuffer();
		toString(buffer, type, object, context);
		return buffer.toString();
	}

	/**
	 * Appends the string representation of the object. For a null object the
	 * type Any is embedded when the type is Any, like
	 * Type.toTypedStringRepresentation.
	 */
	public void toString(StringBuffer buffer, String type, Object object,
			ConvertorContext context) throws UnsupportedTypeException,
			ConvertorException {
		// Java null and NullObject are written the same way: with type Any the result is
		// "Any#__NULL__", and with type string it is just "__NULL__".
		if (object == null) {
			if (Type.isAny(type)) {
				buffer.append("Any").append('#');
			}
			buffer.append(NULL_VALUE);
			return;
		}
		if (object instanceof NullObject) {
			if (Type.isAny(type)) {
				buffer.append("Any").append('#');
			}
			buffer.append(NULL_VALUE);
			return;
		}
		// The pojo fallback is on here, so a type with no convertor of its own may still be
		// written before UnsupportedTypeException is considered.
		Convertor convertor = getConvertor(type, true);
		if (convertor instanceof BooleanConvertor) {
			convertor.toString(buffer, object, context);
		} else if (convertor != null) {
			convertor.toString(buffer, object, context);
		} else {
			throw new UnsupportedTypeException(type);
		}
	}

	/**
	 * The null marker becomes "Not set"; otherwise a Displayable convertor formats the value, and
	 * a type without one returns the string unchanged.
	 */
	public String toDisplayValue(String type, String value) {
		Object convertor = getConvertor(type, false);
		if (value.equals(NULL_VALUE)) {
			return NOT_SET_VALUE;
		} else if (convertor instanceof Displayable) {
			return ((Displayable) convertor).toDisplayValue(value);
		}
		return value;
	}

	public String toDisplayValue(Object obj) {
		if (obj == null) {
			return NOT_SET_VALUE;
		} else if (obj.equals(NULL_VALUE)) {
			return NOT_SET_VALUE;
		} else if (obj instanceof NotFoundObject) {
			return "NOT FOUND";
		} else {
			// The type is inferred from the object; when none is found, plain toString is used.
			String type = getBestMatchingTypeForObject(obj);
			if (type == null) {
				return obj.toString();
			}
			Object convertor = getConvertor(type, true);
			if (convertor instanceof Displayable) {
				return ((Displayable) convertor).toDisplayValue(obj);
			}
			return obj.toString();
		}
	}

	/**
	 * Only convertors implementing DefaultValueProvider supply a default; every other type, and an
	 * unresolved one, gives null.
	 */
	public String getDefaultValueAsString(String type) {
		Object convertor = getConvertor(type, true);
		if (convertor instanceof DefaultValueProvider) {
			return ((DefaultValueProvider) convertor)
					.getDefaultValueAsString();
		}
		return null;
	}

	/**
	 * Does not consult any convertor: types equivalent to string default to the empty string and
	 * all others to null.
	 */
	public Object getDefaultValue(String typeString) {
		if (Type.isEquivalent(typeString, "string")) {
			return "";
		}
		return null;
	}

	public String getBestMatchingTypeForObjectSafe(Object o) {
		String type = getBestMatchingTypeForObject(o);
		if (type != null) {
			return type;
		} else {
			return "Any";
		}
	}

	/**
	 * Objects that carry their own type name report it directly; any other object is typed by its
	 * class, and null gives null.
	 */
	public String getBestMatchingTypeForObject(Object o) {
		if (o instanceof NotFoundObject) {
			return ((NotFoundObject) o).getOriginalType();
		} else if (o instanceof IPropertyBean) {
			return ((IPropertyBean) o).getType();
		} else if (o instanceof FinderResult) {
			return ((FinderResult) o).getType();
		} else {
			String type = null;
			if (o != null) {
				type = getBestMatchingTypeForClass(o.getClass());
			}
			return type;
		}
	}

	/**
	 * An exact class entry with one Finder returns its type whatever its linkedScriptClass. With
	 * several Finders, the one linked to this class name wins. Otherwise every registered class
	 * that is a supertype is tried. For example Integer has no entry of its own, but Number.class
	 * is assignable, so it resolves to "number".
	 */
	public String getBestMatchingTypeForClass(Class scriptingClass) {
		String type = null;
		List<Finder> finders = m_classMap.get(scriptingClass);
		if (finders != null) {
			if (finders.size() == 1) {
				return finders.get(0).getType();
			} else {
				for (Finder finder : finders) {
					if (finder.getLinkedScriptClass() != null) {
						if (finder.getLinkedScriptClass().equals(
								scriptingClass.getName())) {
							return finder.getType();
						}
					}
				}
			}
		}
		// Hashtable enumeration order is unspecified, so when several registered supertypes match,
		// which one wins depends on the table's internal order.
		for (Enumeration classes = m_classMap.keys(); classes.hasMoreElements();) {
			Class clazz = (Class) classes.nextElement();
			if (clazz.isAssignableFrom(scriptingClass)) {
				finders = m_classMap.get(clazz);
				if (finders != null) {
					if (finders.size() == 1) {
						return finders.get(0).getType();
					} else {
						for (Finder finder : finders) {
							if (finder.getLinkedScriptClass() != null) {
								if (finder.getLinkedScriptClass().equals(
										scriptingClass.getName())) {
									return finder.getType();
								}
							}
						}
					}
				}
			}
		}
		return type;
	}

	/**
	 * Only names registered in the table are listed, under the spelling used at registration and
	 * sorted; array, composite and dynamic types resolved by getConvertor do not appear.
	 */
	public String[] getAvailableInputTypes() {
		Vector<String> found = new Vector<String>();
		for (String type : m_types) {
			Convertor convertor = m_typeConvertorTable.get(type.toLowerCase());
			if (convertor != null) {
				if (isTypeValidForInput(type)) {
					found.add(type);
				}
			}
		}
		String[] result = new String[found.size()];
		found.toArray(result);
		Arrays.sort(result);
		return result;
	}

	public String[] getAvailableOutputTypes() {
		Vector<String> found = new Vector<String>();
		for (String type : m_types) {
			Convertor convertor = m_typeConvertorTable.get(type.toLowerCase());
			if (convertor != null) {
				if (isTypeValidForInput(type)) {
					found.add(type);
				}
			}
		}
		String[] result = new String[found.size()];
		found.toArray(result);
		Arrays.sort(result);
		return result;
	}

	/**
	 * Same as the input listing except that void is allowed.
	 */
	public String[] getAvailableReturnTypes() {
		Vector<String> found = new Vector<String>();
		for (String type : m_types) {
			Convertor convertor = m_typeConvertorTable.get(type.toLowerCase());
			if (convertor != null) {
				if (isTypeValidForReturn(type)) {
					found.add(type);
				}
			}
		}
		String[] result = new String[found.size()];
		found.toArray(result);
		Arrays.sort(result);
		return result;
	}

	/**
	 * Rejects __LinkedParameter, RecurrencePattern in any case, and any name starting with an
	 * underscore; for example "__presentationroot" gives false.
	 */
	public static boolean isTypeValidForReturn(String type) {
		if (type.equals("__LinkedParameter")) {
			return false;
		}
		if (type.equalsIgnoreCase("RecurrencePattern")) {
			return false;
		}
		if (type.startsWith("_")) {
			return false;
		}
		return true;
	}

	public static boolean isTypeValidForInput(String type) {
		// Input types are the valid return types minus void, compared ignoring case.
		if (isTypeValidForReturn(type) && !type.equalsIgnoreCase("void")) {
			return true;
		}
		return false;
	}

	public static class NullObject implements Serializable {

		private static final long serialVersionUID = 1L;

		public NullObject() {
			super();
		}

		public boolean equals(Object obj) {
			if (obj instanceof NullObject) {
				return true;
			}
			return false;
		}

		/**
		 * String concatenation of a NullObject therefore yields the null marker.
		 */
		public String toString() {
			return NULL_VALUE;
		}
	}

	/**
	 * Class mappings are kept; unregisterTypeMapping removes those separately. m_types is matched
	 * by exact spelling, while the table uses the lower-cased name.
	 */
	public void unregisterConvertor(String type) {
		m_typeConvertorTable.remove(type.toLowerCase());
		m_types.remove(type);
	}

	/**
	 * Removes one Finder whose type matches ignoring case, from the first class found in key-set
	 * order, and then stops. A class whose list becomes empty is removed after the loop, which
	 * keeps the key set unchanged while it is being iterated.
	 */
	public void unregisterTypeMapping(String type) {
		Class scriptingClassToRemove = null;
		for (Class scriptingClass : m_classMap.keySet()) {
			List<Finder> finders = m_classMap
					.get(scriptingClass);
			Finder finderToRemove = null;
			for (Finder finder : finders) {
				if (finder.getType().equalsIgnoreCase(type)) {
					finderToRemove = finder;
					break;
				}
			}
			if (finderToRemove != null) {
				finders.remove(finderToRemove);
				if (finders.size() == 0) {
					scriptingClassToRemove = scriptingClass;
				}
				break;
			}
		}
		if (scriptingClassToRemove != null) {
			m_classMap.remove(scriptingClassToRemove);
		}
	}

	/**
	 * Uses the same filter as the input types: registered, not void, and not underscore-prefixed.
	 */
	public String[] getAvailableAttributesTypes() {
		Vector<String> found = new Vector<String>();
		for (String type : m_types) {
			Convertor convertor = m_typeConvertorTable.get(type.toLowerCase());
			if (convertor != null) {
				if (isTypeValidForInput(type)) {
					found.add(type);
				}
			}
		}
		String[] result = new String[found.size()];
		found.toArray(result);
		Arrays.sort(result);
		return result;
	}

	/**
	 * Returns the first derived attribute whose name matches ignoring case, or null when the type
	 * or the name is unknown.
	 */
	public TypeDerivedAttribute getTypeDerivedAttribute(String linkedType,
			String derivedName) {
		TypeQualifierDescription tqd = qualifierDescriptionTable
				.get(linkedType.toLowerCase());
		if (tqd != null) {
			Collection<TypeDerivedAttribute> derivedLists = tqd
					.getTypeDerivedAttribute();
			for (TypeDerivedAttribute da : derivedLists) {
				if (da.getName().equalsIgnoreCase(derivedName)) {
					return da;
				}
			}
		}
		return null;
	}

	/**
	 * Stores a description with a fixed set of qualifier names, plus one dynamic derived list per
	 * SDK type relation, under the lower-cased type name. This replaces any description already
	 * held for that type, including one loaded from XML.
	 */
	public void registerSDKQualifiers(SDKTypeDescription type, Class<FinderResult> name) {
		String realType = type.getType().toLowerCase();
		TypeQualifierDescription newDesc = new TypeQualifierDescription();
		newDesc.addQualifierName("visible");
		newDesc.addQualifierName("notVisible");
		newDesc.addQualifierName("mandatory");
		newDesc.addQualifierName("show-select-as");
		newDesc.addQualifierName("linkedEnumeration");
		newDesc.addQualifierName("sdkExpression");
		newDesc.addQualifierName("contextualParameter");
		newDesc.addQualifierName("sdkRootObject");
		newDesc.addQualifierName("defaultValue");
		newDesc.addQualifierName("dataBinding");
		newDesc.addQualifierName("authorizedOnly");
		newDesc.addQualifierName("ognlValidator");
		SDKTypeRelation[] relations = type.getTypeRelation();
		if (relations != null && relations.length > 0) {
			for (SDKTypeRelation relation : relations) {
				newDesc.addTypeDerivedAttribute(new TypeDynamicDerivedList(
						relation));
			}
		}
		qualifierDescriptionTable.put(realType, newDesc);
	}

	public StringRepresentation toStringRepresentation(Object obj)
			throws UnsupportedTypeException, ConvertorException {
		return new StringRepresentation(obj);
	}

	public Object fromStringRepresentation(StringRepresentation rep,
			IObjectFactory factory) throws UnsupportedTypeException,
			ConvertorException {
		return rep.getObjectValue(factory);
	}
	
	/**
	 * For an array, each element is parsed as a composite, the field is taken from it, and
	 * elements without the field get an Any null placeholder; the result is written back as an
	 * array of the same length and order. For a single composite, the field's raw string is
	 * returned, or null when the field is absent.
	 */
	public String filterCompositeValue(String value, String type, String field) throws ConvertorException {
		if (Type.isArray(type)) {			
			// The factory may be null because NotConvertingObjectConvertor.toObject ignores it.
			Object[] values = (Object[])parsingArrayConvertor.toObject(value, null, new ConvertorContext());
			if (values == null) {
				throw new ConvertorException("Array value cannot be parsed");
			}
			List<TypeValueHolder> filtered = new ArrayList<TypeValueHolder>();
			for(int i = 0; i < values.length; ++i) {
				TypeValueHolder element = (TypeValueHolder)values[i];
				TypeValueHolder filteredElement = doFilterCompositeValue(element.value, field);
				if (filteredElement != null) {
					filtered.add(filteredElement);
				}
				else {
					// The placeholder keeps element positions aligned with the source array.
					filtered.add(new TypeValueHolder("Any", NULL_VALUE));
				}
			}
			StringBuffer buffer = new StringBuffer();
			parsingArrayConvertor.toString(buffer, filtered, new ConvertorContext());
			return buffer.toString();
		}
		else {
			TypeValueHolder filteredValue = doFilterCompositeValue(value, field);
			// Only the raw string is returned; the field's declared type is dropped.
			return filteredValue != null ? filteredValue.value : null;			
		}		
	}
	
	private TypeValueHolder doFilterCompositeValue(String value, String field) throws ConvertorException {
		// Fields come back as TypeValueHolder entries; an unparseable value throws
		// ConvertorException and a missing field gives null.
		Map<String, TypeValueHolder> props = (Map<String, TypeValueHolder>)parsingPropertiesConvertor.toObject(value, null, new ConvertorContext());
		if (props == null) {
			throw new ConvertorException("Composite value cannot be parsed");
		}
		return props.containsKey(field) ? props.get(field) : null;
	}

}
