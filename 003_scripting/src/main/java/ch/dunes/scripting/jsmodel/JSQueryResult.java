/*
 * Exposes a query result to Rhino scripts as the JS class QueryResult, with its elements, total
 * count and a partial-result flag. createInstance constructs the JS object and binds the
 * DunesQueryResult, which the getters cast back and read.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.query.DunesQueryResult;

import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

/**
 * QueryResult class
 */
public class JSQueryResult extends JSObject implements Scriptable {
    private static final long serialVersionUID = 1L;

    public static final String JS_NAME = "QueryResult";

    /**
     * Returns null for a null model object; construction or binding failures are rethrown as
     * EvaluatorException.
     */
    public static JSObject createInstance(Scriptable scope, Object vh) throws EvaluatorException {
        if (vh == null) {
            return null;
        }

        Context ctx = Context.getCurrentContext();

        JSObject myObject = null;

        try {
            Object[] args = {vh};
            myObject = (JSObject) ctx.newObject(scope, JSQueryResult.JS_NAME, args);
            myObject.setModelObject(vh);

            return myObject;
        } catch (Exception e) {
            throw new EvaluatorException("Cannot create " + JSQueryResult.JS_NAME + " object : " + e);
        }
    }

    // ===========================================
    // Private methods
    // ===========================================

    private DunesQueryResult getDunesQueryResult() {
        return (DunesQueryResult) m_dbObject;
    }

    // ===========================================
    // Public JS methods
    // ===========================================

    public Object jsGet_elements() {
        // Returns null when the element list is null. Otherwise each element is wrapped in order
        // and the plain Java array is returned, without the extra array wrapping the other
        // classes' collection getters apply.
        List elements = getDunesQueryResult().getElements();
        if (elements != null) {
            Object[] result = new Object[elements.size()];
            int i = 0;
            for (Object element : elements) {
                result[i] = Definitions.newScriptableObject(this, element);
                i++;
            }
            return result;
        } else {
            return null;
        }
    }

    public Number jsGet_totalCount() {
        return getDunesQueryResult().getTotalCount();
    }

    public Boolean jsGet_partial() {
        return getDunesQueryResult().isPartialResult();
    }

    /**
     * @return a text describing this object
     */
    public String getClassName() {
        return JSQueryResult.JS_NAME;
    }
}
