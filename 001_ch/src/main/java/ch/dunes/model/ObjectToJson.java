/*
 * Serializes Java objects into JSON-style text by trying a fixed, ordered chain of converters,
 * each of which either writes the object into a shared StringBuffer and returns true or declines
 * with false. convertToJson walks that chain for one value. The array, map, finder-result and
 * domain-object converters call convertToJson again for each nested element, so nesting is handled
 * by recursion through the same chain. Domain objects are reduced to a URI, a type, and a
 * per-class list of bean properties read by reflection. A lazily created shared instance is
 * available, and main builds a small mixed structure and prints its conversion.
 */
package ch.dunes.model;

import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.ScriptModuleHelper;
import ch.dunes.model.fileattachment.MimeAttachment;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.NotFoundObject;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.model.workflow.Workflow;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class ObjectToJson {
    /**
     * Contract for one link of the chain: append text and return true only when the object's type
     * is handled; returning false must leave the buffer untouched so the next converter starts
     * clean.
     */
    static public interface JsonConverter {
        public boolean appendJson(StringBuffer buffer, Object o) throws ConvertorException;
    }

    /**
     * Sits first in the chain, so null never reaches the o.getClass() call in the failure message
     * of convertToJson.
     */
    public class JsonConverterNull implements JsonConverter {
        public boolean appendJson(StringBuffer buffer, Object o) throws ConvertorException {
            if(o == null || (o instanceof TypeConverter.NullObject)) {
                buffer.append("null");
                return true;
            }
            return false;
        }
    }

    public class JsonConverterNumber implements JsonConverter {
        public boolean appendJson(StringBuffer buffer, Object o) throws ConvertorException {
            if(o instanceof Number) {
                buffer.append(o.toString());
                return true;
            }
            return false;
        }
    }

    public class JsonConverterString implements JsonConverter {
        public boolean appendJson(StringBuffer buffer, Object o) throws ConvertorException {
            if(o instanceof String) {
                // convertString escapes backslashes and quotes first; the newline replacement then
                // runs on the already quoted text, so "a\r\nb" becomes the two-character sequence
                // backslash-n between a and b. A lone carriage return is not matched by the
                // pattern and stays as is.
                String s = ObjectToJson.this.convertString(o.toString());
                s = s.replaceAll("\r?\n\r?", "\\\\n");
                buffer.append(s);
                return true;
            }
            return false;
        }
    }

    public class JsonConverterBoolean implements JsonConverter {
        public boolean appendJson(StringBuffer buffer, Object o) throws ConvertorException {
            if(o instanceof Boolean) {
                buffer.append(o.toString());
                return true;
            }
            return false;
        }
    }

    public class JsonConverterNotFound implements JsonConverter {
        public boolean appendJson(StringBuffer buffer, Object o) throws ConvertorException {
            if(o instanceof NotFoundObject) {
                buffer.append("NotFound");
                return true;
            }
            return false;
        }
    }

    public class JsonConverterArray implements JsonConverter {
        /**
         * Arrays and collections share one path: a Collection is first turned into an array with
         * toArray, so element order is the collection's iteration order.
         */
        public boolean appendJson(StringBuffer buffer, Object o) throws ConvertorException {
            if(o instanceof Object[]) {
                Object[] array = (Object[])o;
                this.appendArray(buffer, array);
                return true;
            } else if(o instanceof Collection) {
                Collection c = (Collection) o;
                Object[] objs = c.toArray();
                this.appendArray(buffer, objs);
                return true;
            }
            return false;
        }

        /**
         * Commas go between elements only, so an empty input gives [] and one element gives [x].
         */
        private void appendArray(StringBuffer buffer, Object[] objs) throws ConvertorException {
            buffer.append("[");
            for(int i=0;i<objs.length;i++) {
                ObjectToJson.this.convertToJson(buffer, objs[i]);
                if(i < objs.length -1){
                    buffer.append(",");
                }
            }
            buffer.append("]");
        }
    }

    public class JsonConverterHash implements JsonConverter {
        /**
         * Keys go through the full converter chain too, so a String key is quoted while a Number
         * key is written bare. The comma is decided by keys.hasNext(), so no trailing separator
         * appears.
         */
        public boolean appendJson(StringBuffer buffer, Object o) throws ConvertorException {
            if(o instanceof Map) {
                buffer.append("{");
                Iterator keys = ((Map) o).keySet().iterator();
                while(keys.hasNext()) {
                    Object key = keys.next();
                    Object value = ((Map) o).get(key);
                    ObjectToJson.this.convertToJson(buffer, key);
                    buffer.append(":");
                    ObjectToJson.this.convertToJson(buffer, value);
                    if(keys.hasNext()){
                        buffer.append(",");
                    }
                }
                buffer.append("}");
                return true;
            }
            return false;
        }
    }

    public class JsonConverterDate implements JsonConverter {
        /**
         * The pattern wraps literal double quotes around the date, so the formatted text is
         * already a quoted string. Each JsonConverterDate instance holds its own formatter.
         */
        private DateFormat dateFormat = new SimpleDateFormat("\"yyyy/MM/dd HH:mm:ss\"");
        public boolean appendJson(StringBuffer buffer, Object o) throws ConvertorException {
            if(o instanceof Date) {
                Date date = (Date)o;
                buffer.append(dateFormat.format(date));
                return true;
            }
            return false;
        }
    }

    public class JsonConverterMimeAttachement implements JsonConverter {
        public boolean appendJson(StringBuffer buffer, Object o) throws ConvertorException {
            if(o instanceof MimeAttachment) {
                MimeAttachment m = (MimeAttachment) o;
                buffer.append("{");
                // Attachment content is never written; a fixed placeholder string stands in for
                // it.
                buffer.append("mimeType:" + convertString(m.getMimeType()) +",");
                buffer.append("name:" + convertString(m.getName()) +",");
                buffer.append("content:" +convertString("not available") + "");
                buffer.append("}");
                return true;
            }
            return false;
        }
    }


    public class JsonConverterDunesObject implements JsonConverter {
        /**
         * Maps an exact runtime class to the bean property names to emit, in output order. The
         * lookup uses getClass(), so a subclass of a listed class gets no properties, only the URI
         * and type.
         */
        private Hashtable<Class, String[]> invocationMap = new Hashtable<Class, String[]>();

        public JsonConverterDunesObject() {
            this.invocationMap.put(
                ch.dunes.model.workflow.Workflow.class,
                new String[]{ "name", "description" }
            );

            this.invocationMap.put(
                ch.dunes.model.workflow.WorkflowCategory.class,
                new String[]{ "name", "description" }
            );
            
            this.invocationMap.put(
                ch.dunes.model.workflow.WorkflowToken.class,
                new String[]{ "name", "businessState" , "globalState","startDate", "endDate", "exception", "workflowInputId"}
            );

            this.invocationMap.put(
                ch.dunes.model.task.Task.class,
                new String[]{ "name", "description", "lastExecutionDate", "executionDate" }
            );
		 		
            this.invocationMap.put(
                ch.dunes.model.dunes.Policy.class,
                new String[]{ "name", "description" }
            );
            
        }

        /**
         * If StringRepresentation rejects the object, the converter declines rather than failing,
         * so the later converters in the chain still get a chance. After that, any reflection
         * error, such as a property with no read method, is wrapped in a ConvertorException.
         */
        public boolean appendJson(StringBuffer buffer, Object o) throws ConvertorException {
            if(o instanceof DunesObject) {
                DunesObject dunesObject = (DunesObject)o;
                StringRepresentation sr;
                try {
                    sr = new StringRepresentation(dunesObject);
                }catch(UnsupportedTypeException e) {
                    return false;
                }

                buffer.append("{");
                buffer.append("dunes_uri:" + convertString(sr.toParam()) + ",");
                String dunesType = sr.getType();
                buffer.append("dunes_type:" + convertString(dunesType) + ",");

                try{
                    String[] invocations = this.invocationMap.get(o.getClass());
                    if(invocations != null) {
                        for(int i=0;i<invocations.length;i++) {
                            String property = invocations[i];
                            // For each listed name, the bean's property descriptors are scanned. A
                            // name with no matching property leaves value as null and is written
                            // as null.
                            BeanInfo beanInfo = Introspector.getBeanInfo(o.getClass());
                            Object value = null;
                            PropertyDescriptor[] pDescs = beanInfo.getPropertyDescriptors();
                            for(PropertyDescriptor descriptor : pDescs) {
                                if(descriptor.getName().equals(property)) {
                                    Method m = descriptor.getReadMethod();
                                    value = m.invoke(o,(Object[])null);
                                    break;
                                }
                            }
                            buffer.append(property+":");
                            ObjectToJson.this.convertToJson(buffer,value);
                            // Separators are written only between the listed properties.
                            if(i<invocations.length -1) {
                                buffer.append(",");
                            }
                        }
                    }
                }catch(Exception e) {
                    throw new ConvertorException("DunesObject convertion error : " + e.getMessage(),e);
                }

                buffer.append("}");
                return true;
            }
            return false;
        }
    }

    public class JsonConverterFinderResult implements JsonConverter {
        public final String DUNES_URI = convertString("_dunesuri");        
        public boolean appendJson(StringBuffer buffer, Object o) throws ConvertorException {
            if(o instanceof FinderResult) {
                FinderResult fr = (FinderResult)o;
                buffer.append("{");
                // The URI entry combines type and URI separated by a comma and is passed through
                // convertString.
                String dunesUri = convertString(fr.getType() + "," + fr.getUri().toString());
                buffer.append("dunes_uri:" + dunesUri + ",");
                String dunesType = fr.getType();
                buffer.append("dunes_type:'" + dunesType + "'");
                
                Properties prop = fr.getProperties();
                Enumeration keys = prop.keys();
                // A comma is written after the type entry only when at least one property follows.
                if(keys.hasMoreElements())
                    buffer.append(",");
                
                while(keys.hasMoreElements()) {
                    Object key = keys.nextElement();
                    // Keys come from the Properties table, but values are read through
                    // FinderResult.get with the key cast to String. The order follows the
                    // Properties enumeration, not insertion order.
                    Object value = fr.get((String)key);
                    ObjectToJson.this.convertToJson(buffer, key);
                    
                    buffer.append(":");
                    ObjectToJson.this.convertToJson(buffer, value);
                    if(keys.hasMoreElements())
                        buffer.append(",");
                }
                buffer.append("}");
                return true;
            }
            return false;
        }
    }


    /**
     * Order decides priority, because the first converter returning true wins: for example, Array
     * is checked before Hash, and FinderResult before DunesObject. The array is read afresh on
     * every convertToJson call, so replacing this field changes the behaviour of later
     * conversions. The converters are inner instances, which lets them call back into this
     * ObjectToJson.
     */
    public JsonConverter[] _converters = new JsonConverter[] {
        new JsonConverterNull(),
        new JsonConverterNumber(),
        new JsonConverterString(),
        new JsonConverterBoolean(),
        new JsonConverterArray(),
        new JsonConverterHash(),
        new JsonConverterFinderResult(),
        new JsonConverterDunesObject(),
        new JsonConverterDate(),
        new JsonConverterNotFound(),
        new JsonConverterMimeAttachement()
    };

    public ObjectToJson() {
    }


    public String convertToJson(Object o) throws ConvertorException {
        StringBuffer buffer = new StringBuffer();
        convertToJson(buffer, o);
        return buffer.toString();
    }

    /**
     * An object that every converter declines raises ConvertorException naming its class. Output
     * already appended to the buffer by enclosing containers stays there.
     */
    protected void convertToJson(StringBuffer buffer, Object o) throws ConvertorException {
        boolean success = false;
        JsonConverter[] converters = _converters;
        for(JsonConverter convertor: converters) {
            if(convertor.appendJson(buffer, o)) {
                success = true;
                break;
            }
        }
        if(! success ) {
            throw new ConvertorException("Unable to convert object of class '" + o.getClass() + "' to Json format");
        }
    }

    /**
     * Escapes backslashes before quotes, so the backslashes added for quotes are not doubled:
     * a"b\c becomes "a\"b\\c". A null string is written as an empty quoted string.
     */
    protected String convertString(String s) {
        if(s == null) {
            return "\"\"";
        }
        s = s.replace("\\", "\\\\");
        s = s.replace("\"", "\\\"");
        return "\"" + s + "\"";
    }

    static public ObjectToJson _shared;
    /**
     * Created on first call and reused afterwards; the field is public and can be replaced
     * directly.
     */
    static public ObjectToJson getSharedInstance() {
        if(_shared == null) {
            _shared = new ObjectToJson();
        }
        return _shared;
    }

    static public void main(String[] args) {
        try {
            // ScriptModuleHelper.init() is run before the sample objects are built. The sample
            // Properties holds an array mixing two FinderResults, a Workflow and a Date, and holds
            // fr1 a second time on its own, so the output shows nesting and the same object
            // converted twice.
            ScriptModuleHelper.init();
            Object[] array1 = new Object[4];
            FinderResult fr1 = new FinderResult("Dunes:BlablaObject", "jamesbond007");
            fr1.put("one", "A1");
            fr1.put("two", "A-second value");

            FinderResult fr2 = new FinderResult("Dunes:MagicObject", "jamesbond008");
            fr2.put("one", "B1");
            fr2.put("two", "B-second value");


            Properties prop = new Properties();
            prop.put("firstArray", array1);
            prop.put("aFinderResult", fr1);

            array1[0] = fr1;
            array1[1] = fr2;
            Workflow wf  = new Workflow(null, "007");
            wf.setName("My workflow name");
            wf.setDescription("This is a  workflow description");
            array1[2] = wf;
            Date date = new Date();
            array1[3] = date;
            String ret = ObjectToJson.getSharedInstance().convertToJson(prop);
            System.out.println(ret);
            
        }catch(ConvertorException e) {
            e.printStackTrace();
        }
    }
}
