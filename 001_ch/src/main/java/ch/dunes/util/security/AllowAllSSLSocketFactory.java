package ch.dunes.util.security;

import java.security.GeneralSecurityException;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * An SSL socket factory that trusts every server certificate and host name. Only for the tools
 * that are meant to reach a server whatever its certificate.
 */
public class AllowAllSSLSocketFactory extends SSLSocketFactory {

	public AllowAllSSLSocketFactory() throws GeneralSecurityException {
		super((chain, authType) -> true, ALLOW_ALL_HOSTNAME_VERIFIER);
	}
}
