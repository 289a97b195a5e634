package ch.dunes.model;

/**
 * This interface is dedicated to be implemented by all model objects that can
 * be categorized in script repository : Actions and Resource element.
 * 
 */
public interface ICategoryPath {
	/**
	 * GetCategoryPath
	 * 
	 * @return the category path of the object, the path is as :
	 *         CategoryName.SubCategoryName
	 */
	public String getCategoryPath();
}
