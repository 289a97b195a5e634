/*
 * Tenant-scoped model object grouping a set of authorization references under a name, description
 * and type. Its numeric id is parsed once from the inherited string id and cached. Invalidating it
 * drops the reference set, so reference access is only valid before invalidate.
 */
package ch.dunes.model.authorization;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.TenantAware;
import ch.dunes.util.StringUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * An authorization group connects a number of Operations representing them as a logical element. 
 * This approach is convenient for administration of the authorization rules which are applied in the Authorization framework. 
 * 
 */
public class AuthorizationGroup extends DunesObject implements TenantAware{

    private static final long serialVersionUID = 2L;
    
    public static final int STATUS_ENABLE = 1;

    public static final int STATUS_DISABLE = 0;

    public static final String TYPE_PRIVATE = "private";

    public static final String TYPE_LEGACY = "legacy";

    private String tenantId;
    
    public String name;

    public String description;
    
    /**
     * Being a HashSet, it keeps a reference that is equal to one already present only once.
     */
    private Set<AuthorizationReference> authReferences = new HashSet<AuthorizationReference>();

    private Long id;
    
    private String type;
    
    public AuthorizationGroup(String anId) {
	super(anId);
    }

    /**
     * Stores the id as its decimal string, so getIdAsLong round-trips it: 42 becomes "42" and then
     * 42L.
     */
    public AuthorizationGroup(long anId) {
    	super(Long.toString(anId));
    }
    
    public Long getIdAsLong() {
		if(this.id == null)
		{
			// Long.valueOf throws NumberFormatException if the inherited id is not a decimal
			// number; the value is cached after the first successful parse.
			this.id = Long.valueOf(super.getId());
		}
			
		return this.id;
	}
    
    public AuthorizationGroup(IObjectFactory aFactory, String anId) {
	super(aFactory, anId);
    }

    @Override
    public void setFactory(IObjectFactory aFactory) {
	super.setFactory(aFactory);
    }

    @Override
    public String getName() {
	return name;
    }

    public void setName(String value) {
	this.name = StringUtil.truncate(value, 100);
    }

    public String getDescription() {
	return description;
    }

    public void setDescription(String value) {
	this.description = StringUtil.truncate(value, 1024);
    }

    public Set<AuthorizationReference> getAuthorizationReferences() {
	// Returns the live set rather than a copy, so changes by callers change this group.
	return this.authReferences;
    }

    public void addAuthorizationReference(AuthorizationReference ref) {
	this.authReferences.add(ref);
    }

    @Override
    public void invalidate() {
	super.invalidate();
	// After this, getAuthorizationReferences returns null and addAuthorizationReference throws
	// NullPointerException.
	this.authReferences = null;
    }

    public String getDunesObjectName() {
	return "AuthorizationGroup";
    }

	@Override
	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

    public void setType(String type){
		this.type = type;
	}
	
	public String getType(){
		return type;
	}
}
