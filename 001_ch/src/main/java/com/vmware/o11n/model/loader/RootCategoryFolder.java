/*
 * Top of a CategoryFolder tree: it reports itself as its own root, carries a name and the owning
 * ModuleLoader, and refuses to be attached under another folder. On detach it asks the loader to
 * drop it as a root virtual folder.
 */
package com.vmware.o11n.model.loader;

public class RootCategoryFolder extends CategoryFolder {

    private final String rootName;

    private final ModuleLoader moduleLoader;

    public RootCategoryFolder(ModuleLoader loader,String rootName) {
	this.rootName = rootName;
	this.moduleLoader = loader;
    }
	
    public String getName() {
	return rootName;
    }



    @Override
    public CategoryFolder getRoot() {
	return this;
    }



    @Override
    public boolean isRoot() {
	return true;
    }



    public ModuleLoader getModuleLoader() {
	return moduleLoader;
    }

    @Override
    protected void attach(CategoryFolder parent) {
	throw new UnsupportedOperationException("Cannot attach root category folder to another folder");
    }

    @Override
    protected void detach() {
	moduleLoader.removeRootVirtualFolder(this);
    }

}
