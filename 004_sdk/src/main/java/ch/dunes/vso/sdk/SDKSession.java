/*
 * Serializable value that names an SDK session by its string id: two sessions are equal exactly
 * when their ids are equal, and the id must be non-null for hashing and comparison.
 */
package ch.dunes.vso.sdk;

import java.io.Serializable;

public class SDKSession implements Serializable{

	private static final long serialVersionUID = 1L;
	private final String id;

	public SDKSession(String sessionid) {
		this.id = sessionid;
	}

	public int hashCode() {
		return id.hashCode();
	}

	public boolean equals(Object obj) {
		if (obj instanceof SDKSession) {
			return ((SDKSession) obj).id.equals(id);
		}
		return super.equals(obj);
	}

	public String toString() {
		return "SDKSession[" + id + "]";
	}
	
	public String getId(){
		return id;
	}

}
