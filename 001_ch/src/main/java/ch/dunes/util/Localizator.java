package ch.dunes.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks messages up in a resource bundle of the default locale. A missing bundle or key gives the
 * key itself, so a caller always gets a text.
 */
public class Localizator {

	private static final Logger log = LoggerFactory.getLogger(Localizator.class);

	private final ResourceBundle m_bundle;

	/**
	 * @param loader
	 *            the class loader that sees the bundle
	 * @param bundleName
	 *            the bundle's base name, with '.' or '/' between the parts
	 */
	public Localizator(ClassLoader loader, String bundleName) {
		ResourceBundle bundle = null;
		try {
			bundle = ResourceBundle.getBundle(bundleName.replace('/', '.'), Locale.getDefault(), loader);
		} catch (MissingResourceException e) {
			log.warn("Resource bundle '" + bundleName + "' not found, keys are shown instead of messages");
		}
		m_bundle = bundle;
	}

	/**
	 * @param key
	 *            the message key
	 * @param args
	 *            values for the {0}, {1}... placeholders of the message
	 * @return the message, or the key when the bundle has none
	 */
	public String getResourceString(String key, Object... args) {
		if (m_bundle == null || key == null || !m_bundle.containsKey(key)) {
			return key;
		}
		String message = m_bundle.getString(key);
		return (args == null || args.length == 0) ? message : MessageFormat.format(message, args);
	}
}
