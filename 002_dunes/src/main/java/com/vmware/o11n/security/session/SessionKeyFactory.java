package com.vmware.o11n.security.session;

import ch.dunes.util.security.AccessPointType;

import com.vmware.o11n.security.auth.IVcoUserToken;

import java.util.UUID;

/**
 * Makes the keys of the sessions opened for authenticated users: the access point type and a
 * random part that can't be guessed, e.g. "internal-0f8fad5b-d9cb-469f-a165-70867728950e".
 */
public class SessionKeyFactory {

	/**
	 * @param userToken the authenticated user the session is for
	 */
	public String createPrincipalKey(IVcoUserToken userToken, AccessPointType accessPointType) {
		if (userToken == null) {
			throw new IllegalArgumentException("userToken == null");
		}
		return accessPointType.name() + "-" + UUID.randomUUID();
	}
}
