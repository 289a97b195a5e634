/*
 * Lets OGNL expressions read, write and call on FinderResult objects; FinderResultComparison
 * registers one instance as both property and method accessor for that class. A read returns the
 * value stored on the FinderResult. Only when that value is null does it fall back to a relation
 * lookup through a factory held in the OGNL context. Method calls without arguments reuse the same
 * read path.
 */
package ch.dunes.model.sdk.query;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.SDKTypeDescription;
import ch.dunes.model.type.ConvertorContext;

import java.util.List;
import java.util.Map;

import ognl.MethodAccessor;
import ognl.MethodFailedException;
import ognl.NoSuchPropertyException;
import ognl.OgnlException;
import ognl.PropertyAccessor;

public class OgnlPropertyAccessorForFinderResult implements PropertyAccessor, MethodAccessor {

	/**
	 * Context key for the factory; when no IVSOFactoryClient is stored under it, no relation
	 * fallback happens.
	 */
	public static final String SDK_FACTORY_NAME = "__vsoFactory";
	
	/* (non-Javadoc)
	 * @see ognl.PropertyAccessor#getProperty(java.util.Map, java.lang.Object, java.lang.Object)
	 */
	public Object getProperty(Map context, Object target, Object property) throws OgnlException {
		IVSOFactoryClient factory = null;
		Object contextFactory = (context != null) ? context.get(SDK_FACTORY_NAME) : null;
		if ( contextFactory instanceof IVSOFactoryClient ) {
			factory = (IVSOFactoryClient) contextFactory;
		}
		try {
			FinderResult frTarget = (FinderResult)target;
			Object result = frTarget.get((String)property);
			// A stored non-null value always wins over a relation of the same name.
			if ( factory != null && result == null ) {
				String relationName = (String) property;
				// Correct relation name
				if ( relationName.startsWith("_Relation_") ) {
					relationName = "Relation:"+relationName.substring("_Relation_".length());
				}
				List allResult = factory.findRelation(frTarget.getType(), frTarget.getId(), relationName, ConvertorContext.REMOTE_CONTEXT);
				result = allResult;
				
				SDKTypeDescription desc = factory.getSDKTypeDescription(frTarget.getType());
				// isToManyRelation is true for relation types starting with "[" and also for names
				// the description does not declare, and then the whole list stays the result;
				// otherwise the first element or null is returned.
				if( desc != null && !desc.isToManyRelation(relationName)){
					if ( allResult.size() > 0 ) {
						result =  allResult.get(0);
					}
					else {
						result = null;
					}
				}
			}
			return result;
		}
		catch( Exception e ) {
			// A target that is not a FinderResult, or a property that is not a String, also ends
			// here.
			throw new NoSuchPropertyException(target, property, e);
		}
	}

	/* (non-Javadoc)
	 * @see ognl.PropertyAccessor#setProperty(java.util.Map, java.lang.Object, java.lang.Object, java.lang.Object)
	 */
	public void setProperty(Map context, Object target, Object property, Object value) throws OgnlException {
		// The value is cast to String, so values of any other type fail here.
		try {
			((FinderResult)target).put((String) property, (String)value);
		} catch (Exception e) {
			throw new NoSuchPropertyException(target, property, e);
		}
	}

	/* (non-Javadoc)
	 * @see ognl.MethodAccessor#callMethod(java.util.Map, java.lang.Object, java.lang.String, java.lang.Object[])
	 */
	public Object callMethod(Map context, Object target, String methodName, Object[] args) throws MethodFailedException {
		if( args == null || args.length == 0 ) {
			try {
				// A call like name() becomes the property key "name()", parentheses included.
				return this.getProperty(context, target, methodName+"()");
			} catch (OgnlException e) {
				throw new MethodFailedException(this, "Calling method '"+methodName+"' on SDKObject ("+target+") result an error", e);
			}
		}
		else {
			// Calls with arguments are always refused.
			throw new MethodFailedException(this, "Calling method '"+methodName+"' on SDKObject ("+target+") is not allowed with arguments", null);
		}
	}

	/* (non-Javadoc)
	 * @see ognl.MethodAccessor#callStaticMethod(java.util.Map, java.lang.Class, java.lang.String, java.lang.Object[])
	 */
	public Object callStaticMethod(Map context, Class targetClass, String methodName, Object[] args) throws MethodFailedException {
		throw new MethodFailedException(this, "Calling static method '"+methodName+"' on SDKObject is not allowed", null);
	}

}
