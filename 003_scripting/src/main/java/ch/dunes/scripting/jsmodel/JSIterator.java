package ch.dunes.scripting.jsmodel;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;

public class JSIterator extends JSObject
{

	private static final long serialVersionUID = 1L;
	public static final String JS_NAME = "Iterator";

    private Iterator m_iterator;

    public JSIterator()
    {
    }

    /**
     * Constructor of java side.
     * 
     * @return JSIterator as java object.
     * @throws EvaluatorException
     */
    public static JSIterator createInstance(final Scriptable scope, final Object iterator) throws EvaluatorException {

		if (iterator == null) {
			return null;
		}
		
        Context ctx = Context.getCurrentContext();
        JSIterator myObject = null;
        try
        {
            myObject = (JSIterator) ctx.newObject(scope, "Iterator", null ); 
            if(iterator instanceof Iterator) {
                myObject.m_iterator = (Iterator)iterator;
            }         
        } catch(Exception e)
        {
            throw new EvaluatorException("Cannor create Iterator object : " + e);
        }
        return myObject;
    }

    /**
     * Gets the class name.
     * 
     * @return class name of JSIterator.
     */
    public String getClassName()
    {
        return JS_NAME;
    }

    /**
     * Gets next.
     * 
     * @return next of this iterator.
     */
    public Object jsGet_next()
    {
        // Each element is wrapped for the script; past the end this returns null instead of
        // throwing.
        if(m_iterator != null && m_iterator.hasNext()) return Definitions.newScriptableObject(this, m_iterator.next());
        return null;
    }

    /**
     * Checks for next.
     * 
     * @return true if there are elements in this iterator.
     */
    public boolean jsGet_hasNext()
    {
        if(m_iterator != null && m_iterator.hasNext()) return true;
        return false;
    }

    /**
     * Sets param of constructor.
     * 
     * @param value
     *            javascript type for java from js environment of constructor of
     *            Iterator.
     */
    public void jsConstructor(final Object value)
    {
        // Arrays are copied into a list first, so later changes to a script array do not affect
        // this iteration.
        if(value instanceof Iterator) m_iterator = (Iterator) value;
        else if(value instanceof NativeArray) {
            NativeArray na = (NativeArray)value;
            long size = na.getLength();
            java.util.Vector v = new java.util.Vector();
            for(long i = 0; i < size; i++) {
                Object obj = na.get((int)i, null);
                v.add(obj);
            }
            m_iterator = v.iterator();
        }
        else if(value instanceof Object[]) {
            Object val[] = ((Object[]) value);
            List list = Arrays.asList(val);
            m_iterator = list.iterator();
        }
        else if(value != null){
            Vector v = new Vector(1);
            v.add(value);
            m_iterator = v.iterator();
        }
    }

}
