/*
 * Computes a token's business state text when a workflow item defines a business status change.
 * The change pattern is formatted by PresentationDescriptionFormat. Its delegate evaluates each
 * text argument as an OGNL expression against the token's current attributes. The formatted text
 * is stored on the token and returned. An item without a status change leaves the token untouched
 * and yields null.
 */
package ch.dunes.workflow.engine.mbean.runner;

import ch.dunes.model.presentation.PresentationDescriptionFormat;
import ch.dunes.model.presentation.PresentationDescriptionFormatDelegate;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.workflow.engine.mbean.helper.WorkflowHandler;

import java.util.Collection;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BusinessStateHelper {

	private static final Logger log = LoggerFactory.getLogger(BusinessStateHelper.class);

	private BusinessStateHelper() {

	}

	public static String performBusinessStateChangeOperations(final WorkflowHandler wfHandler, final WorkflowToken workflowToken, final WorkflowItem item) {
		String retValue = null;
		if (item.getBusinessStatusChange() != null) {
			PresentationDescriptionFormat formatter = new PresentationDescriptionFormat(new PresentationDescriptionFormatDelegate() {

				public String convertTextArgument(String value) {
					try {
						// Prefixing '#' turns a bare name such as "count" into "#count", the OGNL
						// form for a variable in the evaluation map built below.
						if (!value.startsWith("#")) {
							value = "#" + value;
						}
						// evaluate the argument as an OGNL expression over the current attribute stack
						TypeQualifierValue tqv = new TypeQualifierValue("defaultValue");
						tqv.setKind("ognl");
						tqv.setContentValue(value);
						Hashtable<String, Object> map = new Hashtable<String, Object>();
						Collection<WorkflowTokenAttribute> attributes = workflowToken.getCurrentAttributeStack();
						if (attributes != null) {
							for (WorkflowTokenAttribute attribute : attributes) {
								// A cached object is used when present. Otherwise the attribute's
								// string value is converted to an object in Remote mode.
								Object val = wfHandler.getAttributeFromCache(attribute);
								if (null == val) {
									ConvertorContext context = new ConvertorContext(ConvertorContext.Mode.Remote);
									val = TypeConverter.getSharedConverter().toObject(attribute.getType(), attribute.getStringValue(), wfHandler.getVSOFactory(), context);
								}
								// A later attribute with the same name overwrites an earlier one.
								// Hashtable rejects null values, so an attribute that converts to
								// null throws here and the argument goes to the catch below.
								map.put(attribute.getName(), val);
							}
						}
						Object ret = tqv.getValue(wfHandler.getVSOFactory(), map, false, new ConvertorContext(ConvertorContext.Mode.Server));
						// A null evaluation result is shown as "undefined" rather than left empty.
						return ret != null ? ret.toString() : "undefined";
					} catch (Exception e) {
						log.warn("Could not get workflow attribute for translation, reason : " + e.getMessage());
						log.debug("tracing : ", e);
						// On failure the argument is returned wrapped in '#' markers. The reason
						// is logged at warn and the stack trace at debug.
						return "#" + value + "#";
					}

				}
			});
			retValue = formatter.format(item.getBusinessStatusChange());
			// Stored on the token as well as returned to the caller.
			workflowToken.setBusinessState(retValue);
		}
		return retValue;
	}

}
