/*
 * Contract for starting, stopping and resetting policies by id on behalf of a user token, with an
 * overload that stops another user's policy through an admin token, sharing PolicyItemHandler
 * instances by item URI, and reading or writing a policy's runtime attributes.
 */
package ch.dunes.scripting.handler.mbean;

import ch.dunes.model.dunes.Policy;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.URI;
import ch.dunes.vso.sdk.api.IUserToken;

public interface IPolicyCenter {

	public Policy startPolicy(String policyId, IUserToken user) throws DunesServerException;

	public Policy stopPolicy(String policyId, IUserToken user) throws DunesServerException;
	
	public Policy stopPolicy(String policyId, String user, IUserToken adminUser) throws DunesServerException;

	public void resetPolicy(String policyId, IUserToken user) throws DunesServerException;
	
	public PolicyItemHandler retainOrCreatePolicyItem(URI uri);
	
	public PolicyItemHandler findPolicyItem(URI uri);
	
	public void releaseOrDestroyPolicyItem(URI uri);
	
	public void setAttribute(Policy policy, String attName, Object value);
	
	public Object getAttribute(Policy policy, String attName);
	
}
