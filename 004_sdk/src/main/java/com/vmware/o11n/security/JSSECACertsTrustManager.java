/*
 * Builds, once per instance, a trust manager from the platform's default factory seeded with the
 * cache's keystore, then hands each chain check and the accepted-issuers query to it unchanged.
 */
package com.vmware.o11n.security;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts the certificate chains that lead to a certificate of {@link JSSECACertsCache}, checked
 * by the JDK's default (PKIX) trust manager.
 */
public class JSSECACertsTrustManager implements X509TrustManager {

	private final X509TrustManager m_delegate;

	public JSSECACertsTrustManager() {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// The first call here reads the CA certificates into the cache; a failure there
			// surfaces as its own IllegalStateException, not the one below.
			factory.init(JSSECACertsCache.getInstance().getKeyStore());
			X509TrustManager delegate = null;
			// Only the first X509 trust manager the factory returns is used; any others are
			// ignored.
			for (TrustManager trustManager : factory.getTrustManagers()) {
				if (trustManager instanceof X509TrustManager) {
					delegate = (X509TrustManager) trustManager;
					break;
				}
			}
			// Failing here means a missing delegate shows up at construction, not at the first
			// check.
			if (delegate == null) {
				throw new IllegalStateException("No X509 trust manager available");
			}
			m_delegate = delegate;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Unable to create the trust manager", e);
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		m_delegate.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		m_delegate.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return m_delegate.getAcceptedIssuers();
	}
}
