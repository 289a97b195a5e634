/*
 * Rhino function that looks up a finder-result attribute for a wrapped object. The first
 * argument's string form names the attribute, and the owner's wrapped factory, cast to
 * SDKModuleDescription, resolves that attribute against the owner's Java object.
 */
package ch.dunes.vso.sdk;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class ToFinderResultAttributeMethod extends BaseFunction {
	private static final long serialVersionUID = 1L;
	private DynamicWrapper owner;

	public ToFinderResultAttributeMethod(DynamicWrapper owner) {
		this.owner = owner;
	}

	@Override
	public Object call(Context cx, Scriptable scope, Scriptable thisObj,
			Object[] args) {
		try {
			if (args != null && args.length > 0) {
				String name = args[0].toString();
				return ((SDKModuleDescription)owner.getWrappedFactory()).getFinderResultAttributeValue(owner.getJavaObject(), name);
			} else {
				throw new EvaluatorException(
						"ConditionElement.TO_FINDER_RESULT_METHOD , wrong argument count");
			}
		} catch (Exception ex) {
			// Every failure, including the argument-count EvaluatorException thrown just above, is
			// caught here and rethrown with this prefix and the inner message.
			throw new EvaluatorException("_finderResultAttribute called with error : "+ ex.getMessage());
		}
	}

}
