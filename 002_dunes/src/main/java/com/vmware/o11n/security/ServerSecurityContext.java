package com.vmware.o11n.security;

import com.vmware.o11n.security.auth.IVcoUserToken;

/**
 * Who the server is acting for: the token of the authenticated user.
 */
public class ServerSecurityContext {

	private final IVcoUserToken m_userToken;

	public ServerSecurityContext(IVcoUserToken userToken) {
		m_userToken = userToken;
	}

	public IVcoUserToken getUserToken() {
		return m_userToken;
	}
}
