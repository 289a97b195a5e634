package ch.dunes.vso.sdk.api;

import java.util.Date;

/**
 * A token issued by the sign-in service as a SAML assertion, for one tenant and until a date.
 */
public interface ISamlToken extends IUserToken {

	String getTenant();

	Date getExpirationDate();
}
