/*
 * Converts dates to and from text through TimeHelper, and formats them for display in the default
 * locale's date-time style.
 */
package ch.dunes.model.type;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IObjectFactory;
import ch.dunes.util.TimeHelper;

import java.text.DateFormat;
import java.util.Date;

/**
 * A datetime converter
 */
public class DateConvertor implements Convertor, Displayable {
	public DateConvertor() {
	}

	@Override
	public Object toObject(final String value, final IObjectFactory factory, final ConvertorContext context) throws ConvertorException {
		return TimeHelper.dateFromString(value);
	}

	@Override
	public void toString(final StringBuffer buffer, final Object value,final ConvertorContext context) {		buffer.append(TimeHelper.stringFromDate(value));
	}

	@Override
	public String toDisplayValue(final String value) {
		Date date = null;
		if (value == null) {
			return "";
		}
		try {
			// Reuses toObject, which ignores its factory and context, so passing null for both is
			// fine. A conversion error is logged as ignored and leads to empty text, as does a
			// null result.
			date =  (Date) toObject(value, null, null);
		} catch (final ConvertorException e) {
			IgnoredException.ignore("Date convertion error", e);
		}
		if (date == null) {
			return "";
		}
		return this.toDisplayValue(date);
	}

	@Override
	public String toDisplayValue(final Object date) {
		if (date instanceof Date) {
			return DateFormat.getDateTimeInstance().format(date);
		} else {
			return "";
		}

	}
}
