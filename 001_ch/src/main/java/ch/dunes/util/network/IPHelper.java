package ch.dunes.util.network;

import ch.dunes.log.IgnoredException;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Host names, IP addresses and "host:port" strings. An IPv6 address is written in brackets where
 * a port may follow it ("[::1]:8281"), as in URLs.
 */
public final class IPHelper {

	/**
	 * The bind addresses that mean every interface; null stands for no address set.
	 */
	public static final List<String> ANY_ADDRESSES = Collections.unmodifiableList(Arrays.asList(null, "", "0.0.0.0", "::",
			"0:0:0:0:0:0:0:0"));

	public static final List<String> LOOPBACK_ADDRESSES = Collections.unmodifiableList(Arrays.asList("localhost", "127.0.0.1",
			"::1", "0:0:0:0:0:0:0:1"));

	private static final String IPV4_PART = "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])";

	private static final String IPV4_REGEX = "(" + IPV4_PART + "\\." + IPV4_PART + "\\." + IPV4_PART + "\\." + IPV4_PART + ")";

	private static final String H = "[0-9a-fA-F]{1,4}";

	private static final String IPV6_REGEX = "((" + H + ":){7}" + H
			+ "|(" + H + ":){1,7}:"
			+ "|(" + H + ":){1,6}:" + H
			+ "|(" + H + ":){1,5}(:" + H + "){1,2}"
			+ "|(" + H + ":){1,4}(:" + H + "){1,3}"
			+ "|(" + H + ":){1,3}(:" + H + "){1,4}"
			+ "|(" + H + ":){1,2}(:" + H + "){1,5}"
			+ "|" + H + ":(:" + H + "){1,6}"
			+ "|:((:" + H + "){1,7}|:)"
			+ "|(" + H + ":){6}" + IPV4_REGEX
			+ "|::(ffff(:0{1,4})?:)?" + IPV4_REGEX
			+ "|(" + H + ":){1,5}:" + IPV4_REGEX + ")";

	private static final String IP_REGEX = "(" + IPV4_REGEX + "|" + IPV6_REGEX + ")";

	/**
	 * Dot-separated labels of letters, digits and inner hyphens, each of 1 to 63 characters.
	 */
	private static final String HOSTNAME_REGEX = "(([a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)(\\.[a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*)";

	private static final String HOSTNAME_OR_IP_REGEX = "(" + IP_REGEX + "|" + HOSTNAME_REGEX + ")";

	private static final Pattern IPV4 = Pattern.compile(IPV4_REGEX);

	private static final Pattern IPV6 = Pattern.compile(IPV6_REGEX);

	private static final Pattern HOSTNAME = Pattern.compile(HOSTNAME_REGEX);

	private IPHelper() {
	}

	public static String getIPv4AddressRegexStr() {
		return IPV4_REGEX;
	}

	public static String getIPv6AddressRegexStr() {
		return IPV6_REGEX;
	}

	public static String getIPAddressRegexStr() {
		return IP_REGEX;
	}

	public static String getHostnameRegexStr() {
		return HOSTNAME_REGEX;
	}

	public static String getHostnameOrIPRegexStr() {
		return HOSTNAME_OR_IP_REGEX;
	}

	public static boolean isIpV4Address(String value) {
		return value != null && IPV4.matcher(value).matches();
	}

	public static boolean isIpV6Address(String value) {
		return value != null && IPV6.matcher(value).matches();
	}

	public static boolean isIPAddress(String value) {
		return isIpV4Address(value) || isIpV6Address(value);
	}

	public static boolean isHostname(String value) {
		return value != null && value.length() <= 253 && HOSTNAME.matcher(value).matches();
	}

	public static boolean isHostnameOrIPAddress(String value) {
		return isIPAddress(value) || isHostname(value);
	}

	/**
	 * @return an IPv6 address in brackets, any other host unchanged
	 */
	public static String escapeHost(String host) {
		if (host != null && host.indexOf(':') >= 0 && !host.startsWith("[")) {
			return "[" + host + "]";
		}
		return host;
	}

	/**
	 * @return the host without the brackets of an IPv6 address
	 */
	public static String unescapeHost(String host) {
		if (host != null && host.startsWith("[") && host.endsWith("]")) {
			return host.substring(1, host.length() - 1);
		}
		return host;
	}

	/**
	 * Splits "host", "host:port", "[v6]:port" or a URL such as "https://host:port/path" into the host
	 * (IPv6 in brackets) and the port, null when none is given. A bare IPv6 address has no port.
	 */
	public static String[] parseHostAndPort(String value) {
		String hostAndPort = value.trim();
		int scheme = hostAndPort.indexOf("://");
		if (scheme >= 0) {
			hostAndPort = hostAndPort.substring(scheme + 3);
			int path = hostAndPort.indexOf('/');
			if (path >= 0) {
				hostAndPort = hostAndPort.substring(0, path);
			}
			hostAndPort = hostAndPort.substring(hostAndPort.lastIndexOf('@') + 1);
		}
		String host = hostAndPort;
		String port = null;
		if (hostAndPort.startsWith("[")) {
			int end = hostAndPort.indexOf(']');
			host = hostAndPort.substring(0, end + 1);
			if (hostAndPort.startsWith(":", end + 1)) {
				port = hostAndPort.substring(end + 2);
			}
		} else if (hostAndPort.indexOf(':') >= 0 && hostAndPort.indexOf(':') == hostAndPort.lastIndexOf(':')) {
			host = hostAndPort.substring(0, hostAndPort.indexOf(':'));
			port = hostAndPort.substring(hostAndPort.indexOf(':') + 1);
		}
		if (port != null && port.isEmpty()) {
			port = null;
		}
		return new String[] { escapeHost(host), port };
	}

	/**
	 * @return the "host:port" (or "host") a client connects with, for a server given as such or as
	 *         a URL
	 */
	public static String getFactoryClientConnectionString(String serverUri) {
		String[] hostAndPort = parseHostAndPort(serverUri);
		return hostAndPort[1] == null ? hostAndPort[0] : hostAndPort[0] + ":" + hostAndPort[1];
	}

	/**
	 * Builds "protocol://host:port" followed by the parts as given, the host escaped; null without a
	 * protocol or host. The port is left out when null.
	 */
	public static String buildEscapedUrl(String protocol, String host, String port, String[] parts) {
		if (protocol == null || host == null) {
			return null;
		}
		StringBuilder url = new StringBuilder(protocol).append("://").append(escapeHost(host));
		if (port != null) {
			url.append(':').append(port);
		}
		for (String part : parts) {
			url.append(part);
		}
		return url.toString();
	}

	/**
	 * @return the name of this machine, or "localhost" when it cannot be found
	 */
	public static String getHostname() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}

	/**
	 * @return the addresses of the interfaces of this machine that are up, loopback and link-local
	 *         addresses left out
	 */
	public static String[] getExternalIPAddresses() {
		List<String> result = new ArrayList<String>();
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!networkInterface.isUp()) {
					continue;
				}
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
						String text = address.getHostAddress();
						// drop the scope of an IPv6 address, e.g. "%eth0"
						if (address instanceof Inet6Address && text.indexOf('%') >= 0) {
							text = text.substring(0, text.indexOf('%'));
						}
						result.add(text);
					}
				}
			}
		} catch (SocketException e) {
			IgnoredException.ignore(e);
		}
		return result.toArray(new String[result.size()]);
	}
}
