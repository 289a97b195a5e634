package ch.dunes.login;

import ch.dunes.vso.sdk.api.ISamlToken;

import java.util.Date;

/**
 * A SAML token carried as the XML of its assertion, with the session key made for it on this
 * server; the form in which a user's sign-in is handed on to a remote server.
 */
public class SamlXmlToken implements ISamlToken {

	private static final long serialVersionUID = 1L;

	private final Object m_principal;

	private final String m_samlXml;

	private final String m_tenant;

	private final String m_sessionKey;

	private final Date m_expirationDate;

	public SamlXmlToken(Object principal, String samlXml, String tenant, String sessionKey, Date expirationDate) {
		m_principal = principal;
		m_samlXml = samlXml;
		m_tenant = tenant;
		m_sessionKey = sessionKey;
		m_expirationDate = expirationDate;
	}

	@Override
	public Object getPrincipal() {
		return m_principal;
	}

	/**
	 * @return the SAML assertion
	 */
	@Override
	public String toXml() {
		return m_samlXml;
	}

	@Override
	public String getTenant() {
		return m_tenant;
	}

	@Override
	public Date getExpirationDate() {
		return m_expirationDate;
	}

	public String getSessionKey() {
		return m_sessionKey;
	}
}
