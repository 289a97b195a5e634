package ch.dunes.scripting.handler.util;

import java.util.Enumeration;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Extracts the message properties whose names start with SDK_,
 * with that prefix removed.
 *
 * For example, following properties will produce: PROP=VAL
 *  - SDK_PROP=VAL
 *  - something else
 *
 */
public class SDKTriggerPropertiesHelper {

    public static Properties extractProperties(Message mess) throws JMSException {
        Properties properties = new Properties();

        Enumeration props = mess.getPropertyNames();

        while(props.hasMoreElements()) {
            String key = (String)props.nextElement();

            // Only names with the four-character SDK_ prefix are kept, with the prefix removed, so
            // SDK_HOST becomes HOST.
            if(key.startsWith("SDK_")) {
                String realKey = key.substring(4);

                String val = mess.getStringProperty(key);

                // Properties whose string value is null are skipped, because Properties rejects
                // null values.
                if (val != null) {
                    properties.setProperty(realKey, val);
                }
            }
        }

        return properties;
    }
}
