package com.vmware.o11n.model.loader;

import ch.dunes.model.IPackageable;

import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.WeakHashMap;

/**
 * Virtual Object for a category folder.
 */

public class CategoryFolder implements IPackageable 
{
	private String name;
	private final List<CategoryFolder> children = new Vector<CategoryFolder>();
	/**
	 * Weak keys: an element whose only reference is this folder can vanish, so getElements and
	 * isLeaf may change without calls here.
	 */
	private final WeakHashMap<IPackageable, Boolean> elements = new WeakHashMap<IPackageable, Boolean>();
	private CategoryFolder parent;
	private final Properties metadata = new Properties();

	/**
	 * A folder without parent, for roots.
	 */
	protected CategoryFolder()
	{
	}
	
	/**
	 * Passing a parent links this folder into the parent's children immediately; duplicate names
	 * are not checked.
	 */
	public CategoryFolder(CategoryFolder parent, String name)
	{
		this.name = name;
		this.parent = parent;
		if (parent!=null)
			parent.children.add(this);
	}

	public String getName()
	{
		return name;
	}

	
	public List<CategoryFolder> getChildren()
	{
		return children;
	}

	public CategoryFolder getParent()
	{
		return parent;
	}
	
	public void addElement(IPackageable obj)
	{
		elements.put(obj, Boolean.TRUE);
	}

	public void removeElement(IPackageable obj)
	{
		elements.remove(obj);
	}

	/**
	 * Given values replace those under the same keys; other keys are kept.
	 */
	public void updateMetadata(Properties values)
	{
		metadata.putAll(values);
	}

	/**
	 * A copy, so callers cannot change the stored metadata.
	 */
	public Properties getMetadata()
	{
		Properties result = new Properties();
		result.putAll(metadata);
		return result;
	}

	public CategoryFolder getRoot()
	{
		return parent == null ? this : parent.getRoot();
	}

	public boolean isRoot()
	{
		return parent == null;
	}

	/**
	 * Links this folder under the given parent, leaving its previous parent first.
	 */
	protected void attach(CategoryFolder newParent)
	{
		detach();
		this.parent = newParent;
		newParent.children.add(this);
	}

	/**
	 * Unlinks this folder from its parent; the folder keeps its own subfolders and elements.
	 */
	protected void detach()
	{
		if (parent != null)
			parent.children.remove(this);
		parent = null;
	}
	
	/**
	 * First case-insensitive match wins when several children share a name.
	 */
	public CategoryFolder findFolder(String folderName)
	{
		for (CategoryFolder folder : getChildren()) 
		{
			if (folder.getName().equalsIgnoreCase(folderName))
				return folder;
		}
		return null;
	}
	
	public boolean isLeaf()
	{
		return getChildren().isEmpty() && getElements().isEmpty();
	}

	public Set<IPackageable> getElements()
	{
		return elements.keySet();
	}

	/**
	 * Id is the path, ie : /user/toto/tata
	 */
	public String getPackageableId() {
		return pathToRoot(this);
	}
	
	public String getVersion() {
		return "0";
	}
	public void setVersion(String value) {
	}
	
	public String getId() {
		return getFQN();
	}

	public String getPath() {
		return pathToRoot(this);
	}

	/**
	 * Compute the relative 'path' of the folder : no root '/' at the beginning
	 */
	public String getRelativePath() {
		String path = pathToRoot(this);
		if (path.startsWith("/")) path = path.substring(1);
		return path;
	}
	
	public String getFQN()
	{
		return fqnToRoot(this);
	}
	
	/**
	 * The root and its direct children add no prefix, so a/b/c gives "b.c"? No: child "a" of root
	 * gives "a", and "a"->"b" gives "a.b".
	 */
	private static String fqnToRoot(CategoryFolder folder)
	{
		if (folder==null) return "";
		if (folder.parent == null) return "";
		if (folder.parent.isRoot()) return folder.getName(); 
		return fqnToRoot(folder.parent)+"."+folder.getName(); 
	}
	
	/**
	 * Root yields "", so child "a" then "b" gives "/a/b".
	 */
	private static String pathToRoot(CategoryFolder folder)
	{
		if (folder==null) return "";
		if (folder.parent == null) return "";
		return pathToRoot(folder.parent)+"/"+folder.getName(); 
	}
	
}
