/*
 * Declares license checks: listing licensed server types, checking one method id and checking the
 * server license, each throwing ServerModeCheckerException.
 */
package ch.dunes.model;

import ch.dunes.util.ServerModeCheckerException;

import java.util.Set;

public interface IServerModeChecker {
    public Set<String> getLicensedServerTypes() throws ServerModeCheckerException;
    public void checkIfMethodAllowed(String methodId) throws ServerModeCheckerException;
    public void checkServerLicense() throws ServerModeCheckerException;
}
