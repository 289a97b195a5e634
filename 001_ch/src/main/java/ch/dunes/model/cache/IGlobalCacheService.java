package ch.dunes.model.cache;

import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.workflow.Workflow;

/**
 * Interface of the {@link GlobalCacheService}
 * 
 *
 */
public interface IGlobalCacheService {

	/**
	 * JNDI name under which the global cache service is bound and looked up.
	 */
	public static final String JNDI_NAME = "java:/vmware/vmo/GlobalCacheService";
	
	/**
	 * Reset all cache
	 */
	public void resetGlobalCache();
	
	/**
	 * Provide a global cache of script module. 
	 * 
	 * @param packageName
	 * @param name
	 * @return the cached script module
	 */
	public ScriptModule getScriptModule(String packageName, String name);
	
	/**
	 * Provide a global cache of workflow
	 * 
	 * @param workflowId
	 * @return the cached workflow
	 */
	public Workflow getWorkflow(String workflowId);
}
