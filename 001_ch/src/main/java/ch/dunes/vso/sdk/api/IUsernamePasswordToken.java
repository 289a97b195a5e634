package ch.dunes.vso.sdk.api;

/**
 * A token made of a user name and a password.
 */
public interface IUsernamePasswordToken extends IUserToken {

	String getUserName();

	char[] getPassword();
}
