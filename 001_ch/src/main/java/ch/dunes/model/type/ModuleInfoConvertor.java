package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.sdk.ISDKModuleFactory;
import ch.dunes.model.sdk.ModuleInfo;

/**
 * Converts a plug-in's ModuleInfo. The string form is the module name; the object is looked up
 * among the modules the factory knows.
 */
public class ModuleInfoConvertor implements Convertor {

	/**
	 * Null or empty text gives null. A name no module has gives a NotFoundObject.
	 */
	public Object toObject(String value, IObjectFactory factory, ConvertorContext context) throws ConvertorException {
		if (value == null || value.length() == 0) {
			return null;
		}
		if (!(factory instanceof ISDKModuleFactory)) {
			throw new ConvertorException("Cannot convert module '" + value + "', not a module factory");
		}
		try {
			ModuleInfo[] infos = ((ISDKModuleFactory) factory).getAllModuleInfo();
			if (infos != null) {
				for (ModuleInfo info : infos) {
					if (value.equals(info.getModuleName())) {
						return info;
					}
				}
			}
		} catch (Exception e) {
			throw new ConvertorException("Cannot get module '" + value + "'", e);
		}
		return new NotFoundObject("ModuleInfo", value);
	}

	public void toString(StringBuffer buffer, Object value, ConvertorContext context) throws ConvertorException {
		if (value instanceof ModuleInfo) {
			buffer.append(((ModuleInfo) value).getModuleName());
		} else if (value instanceof NotFoundObject) {
			buffer.append(((NotFoundObject) value).getOriginalStringRepresentation());
		} else {
			throw new ConvertorException("Not a ModuleInfo : " + value);
		}
	}
}
