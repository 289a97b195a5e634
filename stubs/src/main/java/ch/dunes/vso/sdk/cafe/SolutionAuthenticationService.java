/*
 * Stand-in for a sign-in service client, which cannot be had: no sign-in service is present. It has
 * no members; the plug-in loader only hands it on to the plug-ins' service registry.
 */
package ch.dunes.vso.sdk.cafe;

public class SolutionAuthenticationService {
}
