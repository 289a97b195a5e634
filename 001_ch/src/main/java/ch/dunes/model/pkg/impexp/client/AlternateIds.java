package ch.dunes.model.pkg.impexp.client;

/**
 * Alternate Ids for iterative package import. Helper class for matching the ids
 * of the toberead package elements with the phisycal element from the zip file.
 * 
 * 
 */
public class AlternateIds {
	private final String primaryId;

	private String type;
	private String categoryPath;
	private String name;

	public AlternateIds(String id, String type, String categoryPath, String name) {
		this.primaryId = id;
		this.type = type;
		this.categoryPath = categoryPath;
		this.name = name;
	}

	@Override
	public int hashCode() {		
		// ScriptModule keys ignore the primary id and hash on category path and name, so the same
		// module under another id still matches; this must stay in step with equals.
		if ("ScriptModule".equals(type)) {
			return categoryPath.hashCode() + 17 * name.hashCode();
		}
		return primaryId.hashCode();		
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} 
		
		if (obj == null) {
			return false;
		} 
		
		if (getClass() != obj.getClass()) {
			return false;
		}
		
		AlternateIds other = (AlternateIds) obj;
				
		// A ScriptModule paired with another type falls through to the id comparison; categoryPath
		// and name must be non-null for ScriptModule entries.
		if (type.equals(other.type) && type.equals("ScriptModule")) {
			return (categoryPath.equals(other.categoryPath)) && (name.equals(other.name));			
		}
		else {
			if (primaryId == null) {
				if (other.primaryId != null) {
					return false;
				}
			} else if (!primaryId.equals(other.primaryId)) {
				return false;
			}	
		}
		
		return true;
	}
}
