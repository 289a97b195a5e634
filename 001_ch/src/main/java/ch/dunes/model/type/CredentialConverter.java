/*
 * Converts between a UserToken and the text form username:password, and gives display text that
 * shows only the user name. For a token whose user name has no colon, toString output parses back
 * through toObject to the same name and password.
 */
package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;
import ch.dunes.util.UserToken;

/**
 * A credential converter is used to convert a dunes internal database/ldap type login:password to an {@link UserToken}.
 */
public class CredentialConverter implements Convertor, Displayable {
	public CredentialConverter() {
	}

	@Override
	public Object toObject(final String value, final IObjectFactory factory, final ConvertorContext context) throws ConvertorException {

		// Null or empty input yields null rather than an error.
		if (value == null || value.length() <= 0) {
			return null;
		} else {
			// Splits at the first colon, so the password may itself contain colons: a:b:c gives
			// user a and password b:c.
			final int index = value.indexOf(':');
			if (index != -1) {
				try {
					final String uname = value.substring(0, index);
					final String pwd = value.substring(index + 1);
					return new UserToken(uname, pwd);
				} catch (final RuntimeException e) {
					throw new ConvertorException("Bad credential value : " + e.getMessage(), e);
				}

			} else {
				throw new ConvertorException("Bad credential value");
			}
		}
	}

	@Override
	public void toString(final StringBuffer buffer, final Object value, final ConvertorContext context) throws ConvertorException {
		if (value instanceof UserToken) {
			final String encoded = new String(((UserToken) value).getPassword());
			final String uname = ((UserToken) value).getUserName();
			buffer.append(uname + ":" + encoded);

		} else {
			// Anything that is not a UserToken, null included, is written as the marker __NULL__.
			buffer.append("__NULL__");
		}
	}

	@Override
	public String toDisplayValue(final String value) {
		if (value != null) {
			// Shows the part before the first colon. Input without a colon, or null input, gives
			// null.
			final int index = value.indexOf(':');
			if (index != -1) {
				return value.substring(0, index);
			}
		}

		return null;
	}

	@Override
	public String toDisplayValue(final Object value) {
		if (value instanceof UserToken) {
			return ((UserToken) value).getUserName();
		} else {
			return "";
		}
	}

	/**
	 * Round-trip demo: encodes a sample token, prints the text, parses it back and prints the user
	 * name and password.
	 */
	public static void main(final String[] args) {
		final CredentialConverter converter = new CredentialConverter();
		UserToken ut = new UserToken("moi", "testme");
		try {
			final StringBuffer buffer = new StringBuffer();
			converter.toString(buffer, ut, new ConvertorContext());
			final String encoded = buffer.toString();
			System.out.println("ENCODED\n" + encoded);
			ut = (UserToken) converter.toObject(encoded, null, new ConvertorContext());
			System.out.println("Result\n" + ut.getUserName() + " / " + new String(ut.getPassword()));

		} catch (final ConvertorException e) {
			e.printStackTrace();
		}
	}
}
