package ch.dunes.vso.sdk.api;

import java.io.Serializable;

/**
 * The credentials a user authenticates with, whatever their kind.
 */
public interface IUserToken extends Serializable {

	/**
	 * @return the user the token stands for, its user name
	 */
	Object getPrincipal();

	/**
	 * @return the token as XML, the form it is handed on in (a SAML token gives its assertion)
	 */
	String toXml();
}
