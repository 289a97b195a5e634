package com.vmware.o11n.model.loader;

import ch.dunes.model.IPackageable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Virtual root showing the subfolders and elements of several root folders as its own; it is
 * computed from the roots on each call, so it follows their changes.
 */
public class AggregatedCategoryFolder extends CategoryFolder {

    private final Collection<RootCategoryFolder> roots;

    public AggregatedCategoryFolder(ModuleLoader loader, Collection<RootCategoryFolder> roots) {
	this.roots = roots;
    }

    @Override
    public String getName() {
	return "";
    }

    /**
     * Subfolders of different roots with the same name are all listed.
     */
    @Override
    public List<CategoryFolder> getChildren() {
	List<CategoryFolder> result = new ArrayList<CategoryFolder>();
	for (RootCategoryFolder root : roots) {
	    result.addAll(root.getChildren());
	}
	return result;
    }

    @Override
    public Set<IPackageable> getElements() {
	Set<IPackageable> result = new HashSet<IPackageable>();
	for (RootCategoryFolder root : roots) {
	    result.addAll(root.getElements());
	}
	return result;
    }
}
