/*
 * Creates configuration elements and resource elements for scripts and places each one in a
 * category. The category is given either as a category object of the exact expected class or as a
 * slash-separated path string. A path is walked from the root categories down by matching segment
 * names. From the first segment that is not found, that segment and every later one are created as
 * new categories. Before inserting, the target category's objects are checked for the same name,
 * and failures reach scripts mostly as Rhino EvaluatorException.
 */
package ch.dunes.scripting.server.script;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.dunes.DunesCategory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.fileattachment.MimeAttachment;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.resource.ResourceElementContent;
import ch.dunes.util.StringUtil;
import ch.dunes.util.security.FileHandlerAccessRights;
import ch.dunes.util.security.FileHandlerAccessRightsFactory;

import java.io.File;
import java.util.Collection;
import java.util.UUID;

import org.mozilla.javascript.EvaluatorException;

public class ObjectFactory {

	/**
	 * Resolves or creates the category, rejects a name already used in it, then inserts a new
	 * element with a random UUID as its id. Calling toString on a null name throws
	 * NullPointerException. Insert failures become EvaluatorException with only the original
	 * message. Category creation errors arrive as RuntimeException, because the category step runs
	 * outside the try.
	 */
	public ConfigurationElement createConfigurationElement(IVSOFactoryClient factory, Object category, 
			                                               Object name) {
		ConfigurationElementCategory parentCategory = createOrFindCategory(factory, 
			category, ConfigurationElementCategory.class);
		checkNoDuplicateItem((DunesCategory)parentCategory, name.toString());
		ConfigurationElement element = new ConfigurationElement(factory, 
                UUID.randomUUID().toString());
		element.setConfigurationElementCategory(parentCategory);
		element.setName(name.toString());
		try {
			return factory.insertConfigurationElement(element);
		}
		catch (Exception e) {
			throw new EvaluatorException(e.getMessage());
		}
	}
	
	/**
	 * Only an object whose class equals type exactly is taken as a category. A subclass instance
	 * falls through to the error branch because getClass().equals is used, not instanceof. Any
	 * String, such as "a/b", is treated as a category path.
	 */
	private <T extends DunesCategory<T>> T createOrFindCategory(IVSOFactoryClient factory, 
			Object category, Class<T> type) 
	{
		T parentCategory = null;
		if (category == null) {
			throw new EvaluatorException("Parameter 'category' must not be null.");
		}
		if (category.getClass().equals(type)) {
		    parentCategory = (T)category;
		}
		else if (category instanceof String) {
			parentCategory = findOrCreateParentCategory(factory, (String)category, type);
		}
		else {
			throw new EvaluatorException("Parameter 'category' must be of type '" + type.getSimpleName() + "' or string.");
		}
		return parentCategory;
	}

	/**
	 * fileNameOrMime may be a file path String, which is checked for read rights and then loaded.
	 * It may also be a MimeAttachment used as is, or null, which gives an element with empty
	 * content. A non-null mimeType overrides the attachment's type.
	 */
	public ResourceElement createResourceElement(IVSOFactoryClient factory, Object category, 
			                                     Object name, Object fileNameOrMime,
			                                     Object mimeType) 
	{
		try {
			// Find, or create, parent category
			//
			ResourceElementCategory resourceCategory = createOrFindCategory(factory, 
					category, ResourceElementCategory.class);
			
			// Ensure there is no duplication of names in the category
			//
			checkNoDuplicateItem((DunesCategory)resourceCategory, name.toString());
			
			// Create resource element
			//
			ResourceElement resElt = new ResourceElement(null,null);
			// The element is linked to its category by id, unlike configuration elements, which
			// take the category object.
			resElt.setResourceElementCategoryId(resourceCategory.getId());
			
			// Create resource element content
			//
			ResourceElementContent content = new ResourceElementContent(null,null);
			
			// Fill resource element and content
			//
			resElt.setName(name.toString());
			if (fileNameOrMime != null) { // If no file is specified an empty element is created
				// Create mime attachment object from file
				//
				MimeAttachment mimeAttachment = null;
				if (fileNameOrMime instanceof String) {
					File fileToLoad = new File((String)fileNameOrMime);
			    	// The read permission is checked before the file is opened, so a denied path
			    	// is never loaded.
			    	if (!FileHandlerAccessRightsFactory.getDefaultFileHandlerAccessRights().
			    			hasRights(fileToLoad, FileHandlerAccessRights.Rights.read)) 
			    	{
			    		throw new EvaluatorException("Permission denied on file '" + 
			    				fileToLoad.getAbsolutePath() + "' , read not allowed");
			    	}
					mimeAttachment = MimeAttachment.loadFromFile(fileToLoad);
				}
				else if (fileNameOrMime instanceof MimeAttachment) {
					mimeAttachment = (MimeAttachment)fileNameOrMime;
				}
				else {
					throw new EvaluatorException("Unsupported type for 'fileNameOrMine' parameter ('" + 
							fileNameOrMime.getClass().getName() + "')");
				}
				
				// Fill content details
				//
				content.setContent(mimeAttachment.getContent());
				resElt.setMimeType(mimeAttachment.getMimeType());
				// The size is the length of the content array just copied from the attachment.
				resElt.setContentSize(content.getContent().length);
			}
			
			// Set resource element mime type
			//
			if (mimeType != null) {
				// An explicit mimeType always wins. Otherwise the attachment's type is kept, and
				// if there is none the empty string is used, so the mime type is never left null.
				resElt.setMimeType(mimeType.toString());
			} else if (resElt.getMimeType() == null){
				resElt.setMimeType("");
			}
			
			// Insert resource element and content
			//
			return factory.insertNewResourceElement(resElt, content, null);
		}
		catch (EvaluatorException ex) {
			// EvaluatorExceptions, such as a denied permission or a duplicate name, are rethrown
			// unchanged so the generic catch below does not wrap them again.
			throw ex;
		}
		catch (Exception ex) {
			throw new EvaluatorException("Unable to create resource element, reason : " + ex.getMessage());
		}
	}
	
	/**
	 * Matching is exact and case-sensitive on getName(). A null objects collection is treated as
	 * an empty category.
	 */
	private <T extends DunesCategory<T>> void checkNoDuplicateItem(T parentCategory, String name) {
		Collection<? extends DunesObject> elements = (Collection<? extends DunesObject>)
		    parentCategory.getObjects();
		if (elements == null) return;
		for (DunesObject element : elements) {
			if (element.getName().equals(name)) {
				throw new EvaluatorException("An element with the same name already exists in the category.");
			}
		}
	}
	
	/**
	 * Example with "/a//b/c": blank segments are skipped, leaving a, b and c. If a exists and b
	 * does not, b is created under a. c is then created under the new b without a lookup, because
	 * a new category cannot have children yet. A path with only blank segments returns null.
	 */
	private <T extends DunesCategory<T>> T findOrCreateParentCategory(IVSOFactoryClient factory, 
			String category, Class<T> clazz) 
	{
		T parentCategory = null;
		boolean create = false;
		String path = category;
		String[] pathSement = path.split("/");
		for (String segment : pathSement) {
			if (StringUtil.isBlank(segment)) continue;
			// Once a segment has been created, lookups stop for the rest of the path.
			if (create == false) {
				T found = findCategoryByName(listCategoriesForParent(parentCategory, factory, clazz), 
						segment);
				if (found == null) {
					create = true;
					// a missing segment is created under the last segment found
					parentCategory = createCategory(factory, segment, 
							parentCategory, clazz);
				} else {
					parentCategory = found;
				}
			}
			else {
				parentCategory = createCategory(factory, segment, 
						parentCategory, clazz);
			}
		}
		return parentCategory;
	}
	
	/**
	 * Only the configuration and resource category types are supported. A null parent makes a
	 * root-level category, and insert failures are wrapped in RuntimeException.
	 */
	private <T extends DunesCategory<T>> T createCategory(IVSOFactoryClient factory, String segment, T parent, 
			Class<T> type) 
	{
		if (type.equals(ConfigurationElementCategory.class)) {
			ConfigurationElementCategory newCategory = new ConfigurationElementCategory(
					factory, UUID.randomUUID().toString());
			newCategory.setName(segment);
			newCategory.setParent((ConfigurationElementCategory)parent);
			try {
				return (T)factory.insertConfigurationElementCategory(newCategory);
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		else if (type.equals(ResourceElementCategory.class)) {
			ResourceElementCategory newCategory = new ResourceElementCategory(
				factory, UUID.randomUUID().toString());
			newCategory.setName(segment);
			newCategory.setParent((ResourceElementCategory)parent);
			try {
				return (T)factory.insertResourceElementCategory(newCategory);
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		else {
			throw new RuntimeException("createCategory not implemented for type[ " + type + "]");
		}
	}
	
	/**
	 * Returns the first category with an exactly equal name, or null if none matches.
	 */
	private <T extends DunesCategory<T>> T findCategoryByName(Collection<T> categories, String segment) {
		for (T category : categories) {
			if (category.getName().equals(segment)) 
				return category;
		}
		return null;
	}
	
	/**
	 * A null parent stands for the root, so the factory's root list for the type is used;
	 * otherwise the parent's subcategories are used. The raw Collection cast only retypes the
	 * result.
	 */
	private <T extends DunesCategory<T>> Collection<T> listCategoriesForParent(T parentCategory, 
			IVSOFactoryClient factory, Class<T> categoryType) 
	{
		try {
			if (parentCategory == null) // root
			{ 
				if (categoryType.equals(ConfigurationElementCategory.class)) 
				{
					return (Collection<T>)(Collection)factory.getRootConfigurationElementCategorys();
				}
				else if (categoryType.equals(ResourceElementCategory.class)) 
				{
					return (Collection<T>)(Collection)factory.getRootResourceElementCategorys();
				}
				else {
					throw new RuntimeException("listCategoriesForParent is not implemented for type[" + categoryType + "]");
				}
			}
			else { // sub
				return parentCategory.getSubcategories();
			}
		}
		catch (Exception e) {
			 throw new RuntimeException(e);
		}
	}
}
