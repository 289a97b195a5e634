/*
 * Lets scripts create and inspect a StringRepresentation, a value held as a type plus a string,
 * under the name "StringRepresentation". The constructor chooses one of three ways to fill the
 * model object. objectValue resolves the representation back into a script object through the
 * factory.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.UnsupportedTypeException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

		public class JSStringRepresentation extends JSObject implements Scriptable{

			private static final long serialVersionUID = 1L;

			public static final String JS_NAME = "StringRepresentation";

			public static JSObject createInstance(Scriptable scope, Object vh) throws EvaluatorException {

				if(vh == null){
					return null;
				}

				Context ctx = Context.getCurrentContext();
				JSObject myObject = null;

				try{
					Object[] args = new Object[]{vh};
					myObject = (JSObject)ctx.newObject(scope, JSStringRepresentation.JS_NAME, args);
					myObject.setModelObject(vh);
				} catch (Exception e){
					throw new EvaluatorException("Cannot create "+JSStringRepresentation.JS_NAME+" object : "+e);
				}

				return myObject;
			}

			/**
			 * An existing StringRepresentation is reused as-is. If stringValue is null or
			 * undefined, repOrType is unwrapped to a Java object and converted. Otherwise both
			 * arguments are turned into strings and used as type and value. For example, a call
			 * with "string" and "abc" takes the last branch, giving type "string" and value "abc".
			 */
			public void jsConstructor(Object repOrType, Object stringValue) throws UnsupportedTypeException, ConvertorException{

				if(repOrType instanceof StringRepresentation){

					this.m_dbObject = repOrType;

				} else if(stringValue == null || (stringValue instanceof Undefined)){

					Object realObject = Definitions.toJavaObject(repOrType);
					this.m_dbObject = new StringRepresentation( realObject);

				} else {

					this.m_dbObject = new StringRepresentation(repOrType.toString(), stringValue.toString());
				}

			}

			private StringRepresentation getStringRepresentation(){
				return (StringRepresentation)this.m_dbObject;
			}

			public String jsGet_type(){
				return getStringRepresentation().getType();
			}

			public String jsGet_stringValue(){
				return getStringRepresentation().getStringValue();
			}

			public String jsFunction_toParam(){
				return getStringRepresentation().toParam();
			}

			/**
			 * Resolves the value through the factory and wraps it. Any failure is handed to
			 * IgnoredException and null is returned, so scripts get null rather than an error.
			 */
			public Object jsGet_objectValue(){
				try{
					Object obj = getStringRepresentation().getObjectValue(this.getFactory());
					return Definitions.newScriptableObject(this, obj);
				} catch (Exception e){
					IgnoredException.ignore(e);
					return null;
				}
			}

			/**
			 * Returns the name of this javascript class
			 */
			@Override
			public String getClassName() {
				return JSStringRepresentation.JS_NAME;
			}
}
