package ch.dunes.model;

/**
 * Where to search for objects.
 * 
 */
public enum LookupScope {
	/**
	 * Fetch objects from current tenant objects only.
	 */
	CURRENT_TENANT_ONLY,

	/**
	 * Fetch objects from the global context system tenant only
	 */
	SYSTEM_TENANT_ONLY,

	/**
	 * Fetch objects from all but the current tenant.
	 */
	ALL_BUT_CURRENT_TENANT,

	/**
	 * Fetch objects from all but the system tenant.
	 */
	ALL_BUT_SYSTEM_TENANT,

	/**
	 * Fetch objects from all accessible tenants.
	 */
	ALL_ACCESSIBLE_TENANTS,

	/**
	 * Fetch objects from all tenants.
	 */
	ALL_TENANTS
}
