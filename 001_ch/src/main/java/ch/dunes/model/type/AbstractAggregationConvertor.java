/*
 * Defines the seven single-character separators used by the aggregate (array and properties)
 * string forms, each wrapped as a three-character marker between '#' signs. One AggregationTools
 * built from these markers is shared by all subclasses, and each instance also holds its own
 * element convertor.
 */
package ch.dunes.model.type;

import ch.dunes.model.IObjectConvertor;

import java.util.LinkedHashMap;

public class AbstractAggregationConvertor {

	private static final Character PROPERTIES_START_CHAR = '[';
	protected static final String PROPERTIES_START = "#" + PROPERTIES_START_CHAR + "#";

	private static final Character PROPERTIES_END_CHAR = ']';
	protected static final String PROPERTIES_END = "#" + PROPERTIES_END_CHAR + "#";

	private static final Character PROPERTIES_EQUAL_CHAR = '=';
	protected static final String PROPERTIES_EQUAL = "#" + PROPERTIES_EQUAL_CHAR + "#";

	private static final Character PROPERTIES_SEP_CHAR = '+';
	protected static final String PROPERTIES_SEP = "#" + PROPERTIES_SEP_CHAR + "#";

	private static final Character ARRAY_START_CHAR = '{';
	protected static final String ARRAY_START = "#" + ARRAY_START_CHAR + "#";

	private static final Character ARRAY_END_CHAR = '}';
	protected static final String ARRAY_END = "#" + ARRAY_END_CHAR + "#";

	private static final Character ARRAY_SEP_CHAR = ';';
	protected static final String ARRAY_SEP = "#" + ARRAY_SEP_CHAR + "#";

	/**
	 * Raw characters only; AggregationTools builds its escape patterns from these, so every marker
	 * that may appear inside an element value must be listed here.
	 */
	private static final Character[] SEPARATORS = {
			ARRAY_START_CHAR,
			ARRAY_END_CHAR,
			ARRAY_SEP_CHAR,
			PROPERTIES_START_CHAR,
			PROPERTIES_END_CHAR,
			PROPERTIES_EQUAL_CHAR,
			PROPERTIES_SEP_CHAR
	};

	/**
	 * Maps each start marker to its end marker, kept in insertion order; AggregationTools uses it
	 * to recognise a value framed as a whole properties or array string.
	 */
	private static final LinkedHashMap<String, String> AGGREGATION_QUALIFIERS = new LinkedHashMap<String, String>() {
		private static final long serialVersionUID = 1L;
		{
			put(PROPERTIES_START,PROPERTIES_END);
			put(ARRAY_START,ARRAY_END);
		}
	};

	protected static final AggregationTools aggregator = new AggregationTools(SEPARATORS, AGGREGATION_QUALIFIERS);
	
	protected final IObjectConvertor convertor ;

	public AbstractAggregationConvertor(IObjectConvertor convertor) {
		super();
		this.convertor = convertor;
	}

	
}
