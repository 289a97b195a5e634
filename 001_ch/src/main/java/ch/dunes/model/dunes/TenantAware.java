package ch.dunes.model.dunes;

/**
 * An object that can be part of a tenant.
 */
public interface TenantAware {

    /**
     * @return the tenant's id.
     */
    public String getTenantId();
}
