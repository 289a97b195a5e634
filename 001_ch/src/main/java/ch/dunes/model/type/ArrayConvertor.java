/*
 * Converts object arrays and collections to and from a framed string: '#{#', then typed element
 * strings separated by '#;#', then '#}#'. It also renders a short display text. ArrayWriter tags
 * each element with a type, registers non-null elements in the context and escapes element text
 * through the shared aggregator. ArrayReader finds the matching end marker and the top-level
 * separators by counting nested markers, then unescapes and converts each element. A null is
 * written as the '__NULL__' value and read back as null, and every aggregate is read back as an
 * Object array.
 */
package ch.dunes.model.type;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IObjectConvertor;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.util.MalformedURIException;
import ch.dunes.util.URI;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Handles the injection and match in string representation of Array Types.
 *
 */
public class ArrayConvertor extends AbstractAggregationConvertor implements Convertor, Displayable
{
    /**
     * Optional element type; when it is set and known to the shared TypeConverter, every element
     * is written under this type instead of its own best match.
     */
    private final String elementType;

    /**
     * Creates an instance based on the supplied elementType and convertor
     * 
     * @param convertor
     *            the convertor used to change object to string and backward
     *            (POJO support)
     * @param elementType
     */
    public ArrayConvertor(IObjectConvertor convertor, String elementType)
    {
        super(convertor);
        this.elementType = elementType;
    }

    /**
     * Creates an instance based on the supplied elementType and default
     * SharedObjectConvertor as convertor implementation
     * 
     * @param elementType the typeName associated with the array
     * @see TypeConverter.SharedObjectConvertor
     */
    public ArrayConvertor(String elementType)
    {
        this(new TypeConverter.SharedObjectConvertor(), elementType);
    }

    /**
     * Creates a default instance (elementType = null and default
     * SharedObjectConvertor)
     * 
     * @see TypeConverter.SharedObjectConvertor
     */
    public ArrayConvertor()
    {
        this(new TypeConverter.SharedObjectConvertor(), null);
    }

    public Object toObject(String value, IObjectFactory factory, ConvertorContext context) throws ConvertorException
    {
        // A fresh reader is made per call, carrying the factory and the element convertor used for
        // every element.
        ArrayReader reader = new ArrayReader(factory, convertor);
        try
        {
            Object result = reader.read(value, context);
            return result;
        }
        catch (UnsupportedTypeException e)
        {
            throw new ConvertorException("Unable to convert Array (string to object) , unknown type : " + e.getType(), e);
        }
    }

    public void toString(StringBuffer buffer, Object value, ConvertorContext context) throws ConvertorException
    {
        // Both branches write through the same writer; a Collection is first copied into an array
        // in its iteration order, while the original value is still passed as the reference
        // source.
        ArrayWriter writer = new ArrayWriter(convertor, elementType);
        if (value instanceof Object[])
        {
            Object[] array = (Object[]) value;
            try
            {
                writer.write(array, buffer, context, value);
            }
            catch (UnsupportedTypeException e)
            {
                throw new ConvertorException("Unable to convert Array (object to string), unknown type : " + e.getType(), e);
            }
        }
        else if (value instanceof Collection)
        {
            Object[] objs = ((Collection<?>) value).toArray();
            try
            {
                writer.write(objs, buffer, context, value);
            }
            catch (UnsupportedTypeException e)
            {
                throw new ConvertorException("Unable to convert Collection (object to string) , unknown type : " + e.getType(), e);
            }
        }
        else
        {
            throw new ConvertorException("Not an Array");
        }
    }

    public static class ArrayWriter
    {
        private IObjectConvertor converter;
        private String type;

        /**
         * Creates an instance based on the passed objectConvertor
         * implementation and the elementType. If the provided type is not
         * available in the shared TypeConverter, the instancewill be created
         * without specific type
         * 
         * @param converter the converter implementation
         * @param type the elementtype on the array
         */
        public ArrayWriter(IObjectConvertor converter, String type)
        {
            this.converter = converter;
            // A type unknown to the shared TypeConverter leaves the writer untyped, so each
            // element is written with its own typed string.
            if (TypeConverter.getSharedConverter().hasType(type))
            {
                this.type = type;
            }
        }

        /**
         * Creates an instance based on the passed objectConvertor
         * implementation and no specific element type
         * 
         * @param converter the converter implementation .
         */
        public ArrayWriter(IObjectConvertor converter)
        {
            this.converter = converter;
        }

        /**
         * Write all element using type or full array type if type is not set
         * 
         * @param array the array that should be stored in the StringBuffer
         * @param buffer the StringBuffer
         * @param context the conversion context
         * @throws UnsupportedTypeException if the type is not know or not supported
         * @throws ConvertorException if the converter does not work with this type
         */
        public void write(Object[] array, StringBuffer buffer, ConvertorContext context, Object source) throws UnsupportedTypeException, ConvertorException
        {
            buffer.append(ARRAY_START);
            for (int i = 0; i < array.length; i++)
            {
                Object object = array[i];
                if (object != null)
                {
                    // Each non-null element is registered in the context, with the whole container
                    // as its source, before it is converted.
                    context.addReference(object, source);
                    String typedString;
                    if (type != null)
                    {
                        // With a fixed type, the element is converted under that type and then
                        // tagged with it; otherwise the convertor picks and tags the type itself.
                        typedString = Type.toTypedStringRepresentation(type, converter.toString(type, object, context));
                    }
                    else
                    {
                        typedString = converter.toTypedString(object, context);
                    }
                    // Escaping keeps markers inside plain element text from being taken as
                    // separators or array ends on reading; a nested array, collection, map or
                    // container value is left unescaped so its markers keep counting as nesting.
                    buffer.append(aggregator.escapeEncodedString(typedString, object));
                    // The separator goes only between elements: three elements give two '#;#'
                    // markers, and none comes before '#}#'.
                    if (i < array.length - 1)
                    {
                        buffer.append(ARRAY_SEP);
                    }
                }
                else
                {
                    // A null is written as the '__NULL__' value under the fixed type, or under
                    // 'Any' when the writer is untyped, and is escaped like plain text because
                    // null is no aggregation object.
                    String nullType = type != null ? type : "Any";
                    String typedString = Type.toTypedStringRepresentation(nullType, "__NULL__");
                    buffer.append(aggregator.escapeEncodedString(typedString, object));
                    if (i < array.length - 1)
                    {
                        buffer.append(ARRAY_SEP);
                    }
                }
            }
            buffer.append(ARRAY_END);
        }
    }
    
    public static class ArrayReader {
        
        private IObjectFactory _factory;
        private IObjectConvertor _converter;
        
        public ArrayReader(IObjectFactory factory , IObjectConvertor converter)
        {
            this._factory = factory;
            this._converter = converter;
        }

        public Object read(String value, ConvertorContext context) throws UnsupportedTypeException, ConvertorException
        { 		
    		// Six characters is the shortest accepted form, the empty frame '#{##}#'; anything
    		// shorter, or not starting with the start marker and ending with the end marker, reads
    		// as null rather than failing.
    		if ((value == null) || (!(value.length() > 5)) || (!value.startsWith(ARRAY_START)) || (!value.endsWith(ARRAY_END)))
    		{
    			return null;
    		}
    		else
    		{      
    			Object[] ret = (Object[])readString(value, context);
    			return ret;
    		}
         }
         
        private int findNextEnd(String value, int start)
        {
            // Depth is counted from start: each start marker deepens it, and the first end marker
            // that takes it below zero closes the array, returning the index just past that
            // marker. Example: from the start of 'a#{#b#}#c#}#', the inner end marker brings depth
            // back to 0 and the second one returns 12. Escaped markers such as '#\}#' never match.
            int deep = 0;
            for (int index = start;index < value.length();index++)
            {
                 if (value.regionMatches(index, ARRAY_START , 0, ARRAY_START.length()))
                 {
                     deep++;
                 }
                 else if (value.regionMatches(index, ARRAY_END , 0, ARRAY_END.length()))
                 {
                     if (--deep < 0)
                     {
                         return index + ARRAY_END.length();
                     }
                 }
            }
            return -1; // not found , bad string format
        }
        
        private int findNextSeparation(String value, int start)
        {
            // Only a separator at depth zero or less splits elements, so a '#;#' inside a nested
            // array is skipped and escaped separators never match; -1 means no further top-level
            // separator.
            int deep = 0;
            for (int index = start;index < value.length();index++)
            {
                if (value.regionMatches(index, ARRAY_START , 0, ARRAY_START.length()))
                {
                    deep++;
                }
                else if (value.regionMatches(index, ARRAY_END , 0, ARRAY_END.length()))
                {
                    deep--;
                }
                else if (value.regionMatches(index, ARRAY_SEP , 0, ARRAY_SEP.length()))
                {
                  if (deep <= 0) return index;
                }
            }
            return -1; // not found , bad string format
        }
        
        public Object[] readElements(String value, ConvertorContext context) throws UnsupportedTypeException, ConvertorException 
        {
            Vector currentObjects = new Vector();
            int indexStart = 0;
            // Each slice between top-level separators is converted as one element: 'A#;#B#;#C'
            // gives the slices 'A', 'B' and 'C', the last one taken after the loop.
            int indexStop = findNextSeparation(value, 0);
            while (indexStop != -1)
            {
                String objectString = value.substring(indexStart, indexStop);
                Object obj = getObjectFromString(objectString, context);
                currentObjects.add(obj);
                indexStart = indexStop + ARRAY_SEP.length();
                indexStop = findNextSeparation(value, indexStart);
            }
            
            // Skipped only when the text ends exactly on a separator, so a trailing '#;#' adds no
            // empty element.
            if (indexStart < value.length())
            {
                String objectString = value.substring(indexStart, value.length());
                Object obj = getObjectFromString(objectString, context);
                currentObjects.add(obj);
            }	
            Object[] result = new Object[currentObjects.size()];
            result = convertToArray(currentObjects);					
            return result;
       }
        
        public Object readString(String value, ConvertorContext context) throws UnsupportedTypeException, ConvertorException
        { 
            StringBuffer buffer = new StringBuffer();
            boolean shouldReturn = false;
            int index = 0;
            while (index < value.length() && !shouldReturn)
            {
                char c = value.charAt(index);
                buffer.append(c);
                index++;
                // Characters are copied one at a time until the buffer ends with the first start
                // marker; when called from read, which has already checked the prefix, this
                // happens after three characters.
                if (buffer.toString().endsWith(ARRAY_START))
                {
                    int end = findNextEnd(value, index);
                    if (end != -1) 
                    {    	
                        // The content between the outer markers, without the closing marker that
                        // findNextEnd included in its index; empty content means an empty array.
                        String subString = value.substring(index, end - ARRAY_END.length());
                        if (subString.length() > 0)
                        {
                            Object[] obj = readElements(subString, context);
                            return obj;
                        }
                        else
                        {
                             return new Object[0];
                        }
                    }
                    else
                    {
                        throw new ConvertorException("Malformed array string format, missing end tag");		
                    }
                }
            }
            // Reached only when no start marker appears anywhere in the value.
            throw new ConvertorException("Not an array");			
        } 
        
        private Object[] convertToArray(Vector elements)
        {
            Object[] result = new Object[elements.size()];
            int pos = 0; 
    		for (Object object : elements) {
    			// The sentinel returned for '__NULL__' elements becomes a real null here; an
    			// element that failed to parse as a typed string is already null and stays so.
    			if (object == TypeConverter.NULL_OBJECT)
                {
    				result[pos] = null;
                }
    			else {
    				result[pos] = object;
    			}  
    			pos++;
    		} 
            return result;
        }
        
        private Object getObjectFromString(String val, ConvertorContext context)
                throws UnsupportedTypeException, ConvertorException 
        {	
            // Removes the one escape level added by the writer; a nested aggregate string is left
            // as it is, matching the writer, which did not escape it.
            val =  aggregator.unescapeEncodedString(val);
            Type.TypeValueHolder valueHolder = Type.fromTypedStringRepresentation(val);
            if (null == valueHolder)
            {
                return null;
            }
            String type = valueHolder.type;
            String value = valueHolder.value;
            // For 'FinderResult' elements, the concrete type is taken from the object name in the
            // value's URI; when the value is not a valid URI, the type stays 'FinderResult'.
            if (type.equalsIgnoreCase("FinderResult")) 
            {
                try
                {
                    URI url = new URI(value);
                    type = url.getDunesObjectName();
                }
                catch (MalformedURIException e)
                {
                    IgnoredException.ignore(e);
                }            
            }
            // The null marker is detected before conversion, whatever the element type.
            if (value.equals("__NULL__"))
            {
                return TypeConverter.NULL_OBJECT;
            }
            Object object = _converter.toObject(type, value, _factory, context);
            return object;
        }	  

    }
    
    /**
     * The string form is always shown just as 'Array', without reading its elements.
     */
    public String toDisplayValue(String value)
    {
        return "Array";
	}

    public String toDisplayValue(Object value)
    {
        String finished = null;
        StringBuffer buffer = new StringBuffer("Array [ ");
        Object[] arr = (Object[]) value;
        for (int i = 0; i < arr.length; i++)
        {
     	   // Each title comes from the finder result's display name or the shared converter's
     	   // display value, and is cut to 17 characters plus '...' when it is longer than 20.
     	   String title = "";
     	   if (arr[i] instanceof FinderResult) 
     	   {
     		   title = ((FinderResult)arr[i]).getDisplayName();
     	   }
     	   else 
     	   {
     		   title = TypeConverter.getSharedConverter().toDisplayValue(arr[i]);
     	   }
     	   if (title.length() > 20)
     	   {
     		   title = title.substring(0, 17) + "...";
     	   }
     	   buffer.append(title);
     	   // Once the text passes 80 characters, the loop stops and a count is appended in place
     	   // of the remaining titles; with 10 elements and the limit passed at index 3, the suffix
     	   // reads '7 more...'.
     	   if (buffer.length() > 80)
     	   {
     		   finished = arr.length - i + " more...";
     		   break;
     	   }
     	   else
     	   {
     		   if (i <arr.length - 1) 
     		   {
     			   buffer.append(" , ");
     		   }
     	   }
        }           	        
        
        if (finished != null)
        {
     	   buffer.append(" , " + finished);
        }
        buffer.append(" ]");
        return buffer.toString();
    }
    
    /**
     * Runs two round trips with a null factory: first a LinkedList holding a nested array, then an
     * Object array containing the same nested array twice; conversion failures are ignored.
     */
    public static void main(String[] args)
    {
        Object[] subs = new Object[] {"test" , new Double(133)}; 
        Object[] elements = new Object[] {"one" , "two" , "tree" , new Double(1) , subs , "lastone !!!"};
        ArrayConvertor convertor = new ArrayConvertor();
        try
        {
            StringBuffer buffer = new StringBuffer();
		    LinkedList list = new LinkedList(Arrays.asList(elements));
		    convertor.toString(buffer, list, new ConvertorContext());
		    System.out.println("STR : \n" + buffer.toString());
		    Object[] ret = (Object[])convertor.toObject(buffer.toString(), null, new ConvertorContext());
		    dumpArray(ret);
		    System.out.println("");
        }
        catch (ConvertorException e)
        {
            IgnoredException.ignore(e);
        }
        
        subs = new Object[] {"test" , new Double(133)}; 
        elements = new Object[] {"one" , "two" , "tree" , new Double(1) , subs , "lastone !!!" , subs};
        try
        {
            StringBuffer buffer = new StringBuffer();
		    convertor.toString(buffer, elements, new ConvertorContext());
		    System.out.println("STR : \n" + buffer.toString());
		    Object[] ret = (Object[])convertor.toObject(buffer.toString(), null, new ConvertorContext());
		    dumpArray(ret);
		    System.out.println("");
        }
        catch (ConvertorException e)
        {
            IgnoredException.ignore(e);
        }
    }

    /**
     * Prints nested arrays recursively as comma-separated values in parentheses, so the output
     * shows the restored nesting.
     */
    public static void dumpArray(Object[] array)
    {
    	System.out.print("(");
    	for (int i=0;i<array.length;i++)
    	{
    		Object object = array[i];
    		if (object instanceof Object[])
    		{
    			dumpArray((Object[])object);
    		}
    		else
    		{
    		    System.out.print(object);
    		}
    		if (i<array.length -1)
    		{
    			System.out.print(",");
    		}
    	}
    	System.out.print(")");
    }
}
