package com.vmware.o11n.security.auth.impl;

import ch.dunes.model.users.VSOUser;
import ch.dunes.vso.sdk.api.ISamlToken;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.security.auth.IVcoUserToken;

/**
 * A user token over the credentials it was made from. Without a user it is a request to
 * authenticate them; the security service answers with a token that has the user, and the
 * session when it opened one.
 */
public abstract class AbstractVcoUserAuthenticationToken implements IVcoUserToken {

	private static final long serialVersionUID = 1L;

	private final IUserToken m_token;
	private final VSOUser m_vcoUser;
	private final String m_sessionId;

	protected AbstractVcoUserAuthenticationToken(IUserToken token, VSOUser vcoUser, String sessionId) {
		m_token = token;
		m_vcoUser = vcoUser;
		m_sessionId = sessionId;
	}

	@Override
	public IUserToken getToken() {
		return m_token;
	}

	@Override
	public VSOUser getVcoUser() {
		return m_vcoUser;
	}

	@Override
	public String getSessionId() {
		return m_sessionId;
	}

	/**
	 * @return the tenant of SAML credentials, null for others
	 */
	@Override
	public String getTenant() {
		return m_token instanceof ISamlToken ? ((ISamlToken) m_token).getTenant() : null;
	}

	@Override
	public Object getPrincipal() {
		return m_token.getPrincipal();
	}

	@Override
	public String toXml() {
		return m_token.toXml();
	}
}
