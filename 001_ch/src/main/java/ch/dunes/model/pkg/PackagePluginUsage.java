/*
 * Holds a plugin name and minimum version that a package needs, and compares them with the
 * installed plugin's version. The transient currentPlugin must be set first; until then isCorrect
 * returns true and getVersionComparison returns -4.
 */
package ch.dunes.model.pkg;

import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.util.VersionUtil;

import java.io.Serializable;

public class PackagePluginUsage implements Serializable {
    private static final long serialVersionUID = 1L;
    private String pluginName;
    private String pluginMinVersion;
    /**
     * Transient, so it is not serialized and is null after deserialization until set again.
     */
    private transient ModuleInfo currentPlugin;
    
    public PackagePluginUsage() {
	
    }
    
    public PackagePluginUsage(String name, String version) {
	setPluginName(name);
	setPluginMinVersion(version);
    }
    
    public String getPluginName() {
        return pluginName;
    }
    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }
    public String getPluginMinVersion() {
        return pluginMinVersion;
    }
    public void setPluginMinVersion(String pluginMinVersion) {
        this.pluginMinVersion = pluginMinVersion;
    }
    public ModuleInfo getCurrentPlugin() {
        return currentPlugin;
    }
    public void setCurrentPlugin(ModuleInfo currentPlugin) {
        this.currentPlugin = currentPlugin;
    }

    /**
     * Fails only when compareVersions(installed, minimum) is negative; with no current plugin it
     * passes.
     */
    public boolean isCorrect(){
	if(currentPlugin != null){
	    String serverVersion = currentPlugin.getModuleVersion();
	    String packageVersion = pluginMinVersion;
	    
	    int cmp = VersionUtil.compareVersions(serverVersion, packageVersion);
	    
	    if(cmp<0){
		return false;
	    }
	}
	return true;
    }
    public int getVersionComparison(){
	if(currentPlugin != null){
	    String serverVersion = currentPlugin.getModuleVersion();
	    String packageVersion = pluginMinVersion;
	    String trimServerVersion = VersionUtil.trimVersion(serverVersion);
	    String trimPackageVersion = VersionUtil.trimVersion(packageVersion);
	    // Trimmed versions are compared only when trimming changed both strings. If it changed
	    // just one, -4 is returned. If it changed neither, the raw versions are compared.
	    if(!trimServerVersion.equalsIgnoreCase(serverVersion)){
		if(!trimPackageVersion.equalsIgnoreCase(packageVersion)){
		    return VersionUtil.compareVersions(trimServerVersion, trimPackageVersion);
		}
		return -4;
	    }else if(!trimPackageVersion.equalsIgnoreCase(packageVersion)){
		return -4;
	    }else{
		int cmp = VersionUtil.compareVersions(serverVersion, packageVersion);
		return cmp;
	    }
	}
	return -4;
    }
    public String getServerVersion(){
	if(currentPlugin != null){
		    return currentPlugin.getModuleVersion();
	}
	// Empty string, not null, when no current plugin is set.
	return "";
    }
}
