package ch.dunes.vso.sdk.impl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;

/**
 * Host name verifier given to plug-ins by the SSL service: the host name must match the peer
 * certificate (subject alternative names, else common name; wildcards in the left-most label).
 */
public class PluginHostnameVerifier implements HostnameVerifier {

	private final HostnameVerifier verifier = new DefaultHostnameVerifier();

	@Override
	public boolean verify(String hostname, SSLSession session) {
		return verifier.verify(hostname, session);
	}
}
