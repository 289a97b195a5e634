/*
 * Gives scripts a read-only view of a resource element category tree as "ResourceElementCategory".
 * The getters wrap the category's elements, sub-categories and parent through
 * Definitions.newScriptableObject, which also wraps the arrays of wrappers. allResourceElements
 * walks the whole subtree through the recursive fillResourceElements and flattens it into one
 * array.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

/**
 * Script object for resource element categories
 */
public class JSResourceElementCategory extends JSObject{

	private static final long serialVersionUID = 1L;

	public static final String JS_NAME = "ResourceElementCategory";

	/**
	 * Returns null for a null obj. Otherwise it constructs the registered type in scope with obj
	 * as its argument and attaches obj as the model object. Construction failures become
	 * EvaluatorException.
	 */
	public static JSObject createInstance(Scriptable scope, Object obj) throws EvaluatorException{

		if(obj == null){
			return null;
		}

		Context ctx = Context.getCurrentContext();
		JSObject myObject = null;

		try{
			Object[] args = new Object[]{obj};
			myObject = (JSObject)ctx.newObject(scope, JSResourceElementCategory.JS_NAME, args);
			myObject.setModelObject(obj);
		} catch (Exception e){
			throw new EvaluatorException("Cannot create "+JSResourceElementCategory.JS_NAME+" object : "+e);
		}
		return myObject;
	}

	@Override
	public String getClassName(){
		return JSResourceElementCategory.JS_NAME;
	}

	private ResourceElementCategory getResourceElementCategory(){
		return (ResourceElementCategory)this.m_dbObject;
	}

	public String jsGet_name( ){
		return getResourceElementCategory().getName();
	}

	public String jsGet_description(){
		return getResourceElementCategory().getDescription();
	}

	public String jsGet_path(){
		return getResourceElementCategory().getPath();
	}

	/**
	 * When the collection is null or empty, result stays null and that null is passed to
	 * newScriptableObject instead of an empty array. Otherwise each element is wrapped at the same
	 * position it has in iteration order.
	 */
	public Object jsGet_resourceElements( ){

		Collection<ResourceElement> all = getResourceElementCategory().getResourceElements();

		JSResourceElement[] result = null;
		if(all != null && all.size() > 0 ){
			int ii = 0;
			result = new JSResourceElement[all.size()];
			Iterator<ResourceElement> iter = all.iterator();
			while (iter.hasNext()) {
				ResourceElement configElt = iter.next();
				result[ii] = (JSResourceElement)Definitions.newScriptableObject(this, configElt);
				ii++;
			}
		}
		return Definitions.newScriptableObject(this, result);
	}

	/**
	 * Follows the same null-for-empty rule as resourceElements, and covers only direct
	 * sub-categories.
	 */
	public Object jsGet_subCategories( ){

		Collection<ResourceElementCategory> all = getResourceElementCategory().getResourceElementCategorys();

		JSResourceElementCategory[] result = null;
		if(all != null && all.size() > 0 ){
			int ii = 0;
			result = new JSResourceElementCategory[all.size()];
			Iterator<ResourceElementCategory> iter = all.iterator();
			while (iter.hasNext()) {
				ResourceElementCategory cat = iter.next();
				result[ii] = (JSResourceElementCategory)Definitions.newScriptableObject(this, cat);
				ii++;
			}
		}
		return Definitions.newScriptableObject(this, result);
	}

	/**
	 * Passes the parent exactly as the model returns it, without a null check.
	 */
	public JSResourceElementCategory jsGet_parent( ){
		ResourceElementCategory parent = getResourceElementCategory().getParentResourceElementCategory();
		return (JSResourceElementCategory)Definitions.newScriptableObject(this, parent);
	}

	/**
	 * Unlike resourceElements, this always builds an array, which is empty when the subtree has no
	 * elements. The order is depth-first, with a category's own elements before those of its
	 * sub-categories. For example, a root with elements A and B and a sub-category holding C gives
	 * [A, B, C].
	 */
	public Object jsGet_allResourceElements( ){

		Collection<ResourceElement> all = new Vector<ResourceElement>();

		fillResourceElements(all, this.getResourceElementCategory());

		JSResourceElement[] result = new JSResourceElement[all.size()];
		int ii = 0;
		Iterator<ResourceElement> iter = all.iterator();
		while (iter.hasNext()){
			ResourceElement elt = iter.next();
			result[ii] = (JSResourceElement)Definitions.newScriptableObject(this, elt);
			ii++;
		}
		return Definitions.newScriptableObject(this, result);
	}

	/**
	 * Recursion depth equals tree depth. Both model collections must be non-null here, since
	 * addAll and the for loop have no null checks.
	 */
	private void fillResourceElements(Collection<ResourceElement> elts, ResourceElementCategory category){
		Collection<ResourceElement> all = category.getResourceElements();
		elts.addAll(all);

		Collection<ResourceElementCategory> subCats = category.getResourceElementCategorys();
		for (ResourceElementCategory subCat : subCats){
			fillResourceElements(elts, subCat);
		}
	}



}
