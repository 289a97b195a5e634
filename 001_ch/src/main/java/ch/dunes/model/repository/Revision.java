/*
 * Serializable pointer to one revision, written and parsed as "repositoryName:revisionId".
 */
package ch.dunes.model.repository;

import java.io.Serializable;

public class Revision implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public String repositoryName;
	
	public long revisionId;
	
	 /**
	  * Splits on ":" and needs exactly two tokens. "vso2:8190" gives name "vso2" and id 8190.
	  * "vso/1209" gives one token and is rejected. "a:b:c" gives three and is rejected, so names
	  * containing a colon cannot be parsed. Because split drops trailing empty strings, "vso:" is
	  * rejected, while ":5" is accepted with an empty name.
	  */
	 public static Revision fromString(String revAsString) {
		if (revAsString == null) {
			throw new IllegalArgumentException("Revision is null");
		}
		
		String[] tokens = revAsString.split(":");
      
		if (tokens.length != 2) {
			throw new IllegalArgumentException("Revision '"+revAsString+"' is bad formatted");
		}
      
		String repoName = tokens[0];
		long repoRevId = -1;
		try {
			// A non-numeric id such as "lop" is rethrown as IllegalArgumentException, so callers
			// only need to catch that type.
			repoRevId = Long.parseLong(tokens[1]);
		} catch (NumberFormatException ex) {
			throw new IllegalArgumentException("Revision '"+revAsString+"' is bad formatted (revision id is not a number)");
		}
      
		return new Revision(repoName, repoRevId);
	}
	
	public Revision(String aName,long aRevId) {
		repositoryName = aName;
		revisionId = aRevId;
	}
	
	/**
	 * Output parses back through fromString whenever the name contains no colon.
	 */
	public String toRevisionString() {
		return repositoryName + ":" + revisionId;
	}
	
	@Override
	public String toString() {
		return toRevisionString();
	}
	
    /**
     * Prints two valid and two invalid parses; the failures print stack traces.
     */
    public static void main(String[] args) {
		try {
			Revision rev = Revision.fromString("vso2:8190");
			System.out.println("Rev1 : '"+rev.toRevisionString()+"'");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			Revision rev = Revision.fromString("__local__:2");
			System.out.println("Rev2 : '"+rev.toRevisionString()+"'");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			Revision rev = Revision.fromString("vso:lop");
			System.out.println("Rev3 : '"+rev.toRevisionString()+"'");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			Revision rev = Revision.fromString("vso/1209");
			System.out.println("Rev4 : '"+rev.toRevisionString()+"'");
		} catch (Exception ex) {
			ex.printStackTrace();
		}        
    }
}
