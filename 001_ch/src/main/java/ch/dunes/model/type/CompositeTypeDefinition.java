package ch.dunes.model.type;

import ch.dunes.model.type.helpers.ParserReader;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Dunes Composite type.
 */

public class CompositeTypeDefinition {
	/**
	 * Inner class to represent a composite type field.
	 */
	public static class FieldDefinition {
		/** Field name. */
		public final String name;
		/** Type name. */
		public final String type;

		/**
		 * Constructor.
		 *
		 * @param type field type name
		 * @param name field name
		 */
		public FieldDefinition(String type, String name) {
			// Arguments are type first, then name, which is the reverse of the "<name>:<type>"
			// text form.
			this.name = name;
			this.type = type;
		}

		/** {@inheritDoc} */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Combines name and then type, the same two values that equals compares.
			result = prime * result + name.hashCode();
			result = prime * result + type.hashCode();
			return result;
		}

		/** {@inheritDoc} */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof FieldDefinition)) {
				return false;
			}
			FieldDefinition other = (FieldDefinition) obj;
			if (name == null) {
				if (other.name != null) {
					return false;
				}
			} else if (!name.equals(other.name)) {
				return false;
			}
			if (type == null) {
				if (other.type != null) {
					return false;
				}
			} else if (!type.equals(other.type)) {
				return false;
			}
			return true;
		}

		/**
		 * Return the DuneScript access path with the given variable name.
		 *
		 * @param variableName name to use for the JScript variable name
		 * @return JScript expression
		 */
		public String getFieldReferenceByVariableName(String variableName) {
			// For example, variable "x" and field "a" give "x.a".
			return variableName + "." + name;
		}
	}

	/** Composite field definitions. */
	public final List<FieldDefinition> fields;

	/** Type full name, format "CompositeType:<type name>. */
	public final String fullName;
	/** Type name. */
	public final String name;

	/** Definition string. */
	public String definition;

	/**
	 * Constructor.
	 *
	 * @param name  type name
	 * @param fields the field list
	 */
	public CompositeTypeDefinition(String name, List<FieldDefinition> fields) {
		// Copied and then wrapped, so later changes to the caller's list do not reach this object,
		// and fields cannot be changed through it.
		this.fields = Collections.unmodifiableList(new ArrayList<FieldDefinition>(fields));
		this.name = name;
		// name is null when the definition has no ":<name>" suffix.
		this.fullName = "CompositeType:" + name;
	}

	/**
	 * Return a new parsed composite definition.
	 *
	 * @param definition string representing a composite definition
	 * @return structured definition
	 */
	public static CompositeTypeDefinition newInstance(String definition) {
		// Any syntax error is raised as IllegalArgumentException. For example,
		// "CompositeType(a:string,b:number):Pair" gives fields a and b and the name Pair.
		TypeParser parser = new TypeParser(definition);
		parser.parse();
		return parser.getDefinition();
	}

	/**
	 * Grammar: CompositeType(<name>:<type>{,<name>:<type>})[:<type name>]. Reading past the end of
	 * the text is reported as "Premature end" through the IndexOutOfBoundsException catch in
	 * parse.
	 */
	private static class TypeParser extends ParserReader {

		private CompositeTypeDefinition parsedDefinition;

		/**
		 * Constructor.
		 *
		 * @param definition type definition
		 */
		public TypeParser(String definition) {
			super(definition);
		}

		public void parse() {
			// Calling parse a second time does nothing and keeps the first result.
			if (this.parsedDefinition != null) {
				return;
			}
			if (!this.text.startsWith("CompositeType")) {
				throw new IllegalArgumentException();
			}
			// Skip the keyword so the first read sees the character right after it.
			this.currentPos = "CompositeType".length();
			char ch;
			String name = null;
			try {
				switch (ch = this.read()) {
				case '(': {
					// fields
					final List<FieldDefinition> fields = this.parseFields();
					// parseFields leaves ')' unread, so this read consumes it.
					if ((ch = this.read()) != ')') {
						// Step back so the reported position points at the offending character.
						this.unread();
						throw new IllegalArgumentException(String.format("Expected ')', but found '%s' at pos %d", ch, this.currentPos));
					}
					// optional type name
					if (!this.eof()) {
						// After ')' only ":<type name>" is allowed.
						switch (ch = this.read()) {
						case ':':
							name = this.parseTypeName();
							break;
						default:
							this.unread();
							throw new IllegalArgumentException(String.format("Expected ':', but found '%s' at pos %d", ch, this.currentPos));
						}
					}
					if (!this.eof()) {
						this.unread();
						throw new IllegalArgumentException(String.format("Unexpected characters after the type definition end: %s", this.text.substring(this.currentPos)));
					}
					CompositeTypeDefinition.TypeParser.this.parsedDefinition = new CompositeTypeDefinition(name, fields);
					// Keeps the raw input text, not the form that toString rebuilds.
					CompositeTypeDefinition.TypeParser.this.parsedDefinition.definition = this.text;
					break;
				}
				case ':':
					// For example, "CompositeType:Name" has no field list.
					throw new IllegalArgumentException("Composite type is missing fields definitions");
				default:
					this.unread();
					throw new IllegalArgumentException(String.format("Unexpected character in composite type definition at %d, expected '('", this.currentPos));
				}
			} catch (final IndexOutOfBoundsException e) {
				throw new IllegalArgumentException("Premature end of the composite type definition", e);
			}
		}

		/**
		 * Requires at least one field, so "CompositeType()" fails in parseFieldName. Duplicate
		 * names are accepted. Returns with ')' still unread.
		 */
		private List<FieldDefinition> parseFields() {
			final List<FieldDefinition> fields = new ArrayList<>();
			// read first field
			FieldDefinition field = this.parseField();
			fields.add(field);
			// read the following fields
			while (true) {
				char ch;
				switch (ch = this.read()) {
				case ')':
					// stop reading fields into the buffer
					this.unread();
					return fields;
				case ',':
					// parse next field
					field = this.parseField();
					fields.add(field);
					break;
				default:
					this.unread();
					throw new IllegalArgumentException(String.format("Expected ',' or ')', but was '%s' at post %d", ch, this.currentPos));
				}
			}
		}

		private FieldDefinition parseField() {
			// fields are in the format <name>:<type>
			final String fieldName = this.parseFieldName();
			char ch;
			if ((ch = this.read()) != ':') {
				this.unread();
				throw new IllegalArgumentException(String.format("Expected ':', but found '%s' at pos %d", ch, this.currentPos));
			}
			final String fieldType = this.parseFieldType();
			return new FieldDefinition(fieldType, fieldName);
		}

		/**
		 * The name must be non-empty. It ends at ':', which is left unread for parseField.
		 */
		private String parseFieldName() {
			final int begin = this.currentPos;
			char ch;
			if (!this.isIdentifierStart(ch = this.read())) {
				this.unread();
				throw new IllegalArgumentException(String.format("Expected [A-Za-z_] as start of an field name, but found '%s' at pos %d", ch, this.currentPos));
			}

			while (true) {
				switch (ch = this.read()) {
				case ':':
					this.unread();
					return this.text.substring(begin, this.currentPos);
				default:
					if (!this.isIdentifierPart(ch)) {
						this.unread();
						throw new IllegalArgumentException(String.format("Expected [A-Za-z0-9_] or ':', but found '%s' at pos %d", ch, this.currentPos));
					}
					break;
				}
			}
		}

		/**
		 * The type is taken as-is up to the next ',' or ')', so the type text itself can never
		 * contain either character.
		 */
		private String parseFieldType() {
			// remember the position of the first char of the field type
			final int begin = this.currentPos;
			char ch;
			if ((ch = this.read()) == ',' || ch == ')') {
				this.unread();
				throw new IllegalArgumentException(String.format("Field type cannot be empty at pos %d", this.currentPos));
			}
			// skip to the end of the field type
			while ((ch = this.read()) != ',' && ch != ')') {
			}
			// Leave the delimiter for parseFields to act on.
			this.unread();
			final String type = this.text.substring(begin, this.currentPos);
			// A nested definition would be cut at its first ',' or ')' anyway; for example,
			// "CompositeType(x:y" is rejected here.
			if (type.startsWith("CompositeType(")) {
				throw new IllegalArgumentException("Field type cannot be composite");
			}
			return type;
		}

		/**
		 * Consumes all remaining text, so the type name must come last.
		 */
		private String parseTypeName() {
			final int begin = this.currentPos;
			char ch;
			if (!this.isIdentifierStart(ch = this.read())) {
				throw new IllegalArgumentException(String.format("Expected [A-Za-z_] as start of the type name, but found '%s' at pos %d", ch, this.currentPos));
			}
			while (!this.eof()) {
				if (!this.isIdentifierPart(ch = this.read())) {
					throw new IllegalArgumentException(String.format("Expected [A-Za-z0-9_] or ':', but found '%s' at post %d", ch, this.currentPos));
				}
			}
			return this.text.substring(begin, this.currentPos);
		}

		/**
		 * Return the composite definition.
		 *
		 * @return an immutable composite definition object
		 */
		public CompositeTypeDefinition getDefinition() {
			// Stays null after a failed parse.
			if (this.parsedDefinition == null) {
				throw new IllegalStateException("Composite type definition is not parsed yet");
			}
			return this.parsedDefinition;
		}
	}

	/**
	 * Return the field associated with the given field name.
	 *
	 * @param name field name
	 * @return field or null
	 */
	public FieldDefinition getField(String name) {
		// The first field with a matching name wins. A null name matches nothing.
		for (final FieldDefinition field: this.fields) {
			if (field.name.equals(name)) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Return the field type associated with the given field name.
	 *
	 * @param name field name
	 * @return field's type or null
	 */
	public String getFieldType(String name) {
		FieldDefinition field;
		if ((field = this.getField(name)) != null) {
			return field.type;
		}
		return null;
	}

	/**
	 * Return an immutable list of field names.
	 * @return list of field names
	 */
	public List<String> getFieldNames() {
		// A read-only view over fields, not a copy. add and set throw
		// UnsupportedOperationException.
		return new AbstractList<String>() {
			@Override
			public String get(int index) {
				return CompositeTypeDefinition.this.fields.get(index).name;
			}
			@Override
			public int size() {
				return CompositeTypeDefinition.this.fields.size();
			}
		};
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("CompositeType(");
		for (FieldDefinition field: this.fields) {
			buf.append(field.name).append(':').append(field.type).append(',');
		}
		// Removes the comma after the last field. For example, fields a:string and b:number with
		// the name P give "CompositeType(a:string,b:number):P".
		buf.deleteCharAt(buf.length() - 1);
		buf.append(')');
		if (this.name != null) {
			buf.append(':').append(this.name);
		}
		return buf.toString();
	}

	/**
	 * Return true if the field contained in this composite are exactly the same as
	 * the fields contained in the given composite definition string.
	 *
	 * @param type a composite type definition string
	 * @return true if both composite definitions have the same fields
	 */
	public boolean isEquivalentType(String type) {
		try {
			// A string that cannot be parsed gives false instead of an exception.
			return this.isEquivalentType(CompositeTypeDefinition.newInstance(type));
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * This method ignore the composite name field.
	 * @param otherDefinition Composite definition to compare with
	 * @return true if the given definition have the same list of fields
	 */
	public boolean isEquivalentType(CompositeTypeDefinition otherDefinition) {
		// Field order is ignored. Fields are matched by both name and type.
		if (otherDefinition.fields.size() != this.fields.size()) {
			return false;
		}
		for (FieldDefinition field: this.fields) {
			if (!otherDefinition.fields.contains(field)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Compare this composite with the given instance, return true if they are equivalent composite type definition.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CompositeTypeDefinition)) {
			return false;
		}
		// The classes must match exactly, so a subclass instance is never equal to a base
		// instance.
		if (!obj.getClass().equals(this.getClass())) {
			return false;
		}
		CompositeTypeDefinition other = (CompositeTypeDefinition) obj;
		if (this.name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!this.name.equals(other.name)) {
			return false;
		}
		// The names must match, then the fields, in any order.
		return this.isEquivalentType(other);
	}

	@Override
	public int hashCode() {
		// Uses only the name, which equals requires to match. All unnamed types hash to 0.
		if (this.name != null) {
			return this.name.hashCode();
		}
		return 0;
	}
}
