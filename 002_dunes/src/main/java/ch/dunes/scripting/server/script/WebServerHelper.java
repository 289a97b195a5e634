/*
 * Builds base URLs for the server's HTTP or HTTPS endpoint and appends a fixed web application
 * path. The public methods take host and port from JVM system properties through
 * getDefaultBaseURL, and log and return null if building fails; getBaseURL instead asks an MBean
 * server for a JBoss web connector.
 */
package ch.dunes.scripting.server.script;

import java.util.Iterator;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebServerHelper {

    private static String WEBAPPNAME_3_0 = "vso-webclient";

    private static Logger log = LoggerFactory
            .getLogger(WebServerHelper.class);

    public static String findBaseUrl(boolean secure) {
        // try to find the connector port name and address
        String url = null;

        try {
            url = getDefaultBaseURL(secure) + "/vmware-vmo-webcontrol/SendCustomEvent";
        } catch (Exception e) {
            log.error("Send custom event HTTP connector not found", e);
            url = null;
        }
        return url;
    }

    /**
     * Same as findBaseUrl, but with the web operator application name as the path.
     */
    public static String findWebOperatorBaseUrl(boolean secure) {
        // try to find the connector port name and address
        String url = null;

        try {
            url = getDefaultBaseURL(secure) + "/" + WEBAPPNAME_3_0;
        } catch (Exception e) {
            log.error("VS-O Web Operator connector not found", e);
            url = null;
        }
        return url;
    }

    // Looks up the first JBoss web connector matching the requested scheme
    private static String getBaseURL(boolean secure)
            throws MalformedObjectNameException, NullPointerException,
            AttributeNotFoundException, InstanceNotFoundException,
            MBeanException, ReflectionException {
        String url = null;

        ObjectName oName = new ObjectName("jboss.web:type=Connector,*");
        ObjectName oNameWeb;
        // Uses the first MBean server found; if none is registered, next throws
        // NoSuchElementException.
        MBeanServer mbeanServer = MBeanServerFactory.findMBeanServer(null).iterator()
                .next();
        Set mbeans = mbeanServer.queryNames(oName, null);

        if (mbeans.size() > 0) {
            Iterator iter = mbeans.iterator();
            while (iter.hasNext()) {
                oNameWeb = (ObjectName) iter.next();
                String protocol = (String) mbeanServer.getAttribute(oNameWeb,
                        "protocol");

                String scheme = (String) mbeanServer
                        .getAttribute(oNameWeb, "scheme");

                if (secure == true && protocol != null
                        && protocol.startsWith("HTTP")
                        && "https".equals(scheme)) {
                    Number portNumber = (Number) mbeanServer.getAttribute(oNameWeb, "port");
                    String serverAddress = (String) mbeanServer.getAttribute(oNameWeb, "address");
                    url = "https://" + serverAddress + ":" + portNumber;
                    break;
                } else if (secure == false && protocol != null
                        && protocol.startsWith("HTTP")
                        && "http".equals(scheme)) {
                    Number portNumber = (Number) mbeanServer.getAttribute(oNameWeb, "port");
                    String serverAddress = (String) mbeanServer.getAttribute(oNameWeb, "address");
                    url = "http://" + serverAddress + ":" + portNumber;
                    break;
                }
            }
        }

        return url;
    }

    /**
     * An unset system property is concatenated as the text null, so this method returns a URL
     * string rather than failing.
     */
    private static String getDefaultBaseURL(boolean secure) {
        String url;
        if (secure) {
            url = "https://" + System.getProperty("server.bind.address") + ":" + System.getProperty("ch.dunes.https-server.port");
        } else {
            url = "http://" + System.getProperty("server.bind.address") + ":" + System.getProperty("ch.dunes.http-server.port");
        }
        return url;
    }
}
