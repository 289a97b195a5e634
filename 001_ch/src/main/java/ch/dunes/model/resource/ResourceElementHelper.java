package ch.dunes.model.resource;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryAnd;
import ch.dunes.query.QueryElement;
import ch.dunes.query.QueryExpressionEqual;
import ch.dunes.util.DunesServerException;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Helper in order to find a resource element using a path.
 */
public class ResourceElementHelper {

   /**
    * @param factory used in order to find the resource element category
    * @param pathToTheResourceElement relativ path, no leading slash needed. use / as separator between the element names. (example "Test/test.xsl") 
    * @return the found resource element if the path exists, else null
    * @throws RemoteException
    * @throws DunesServerException
    */
	public static ResourceElement getResourceElementWithPath(IVSOFactory factory, String pathToTheResourceElement) throws RemoteException, DunesServerException {
      // A leading slash is dropped, so "/Test/test.xsl" and "Test/test.xsl" resolve the same way.
      if (pathToTheResourceElement.startsWith("/")) {
         pathToTheResourceElement = pathToTheResourceElement.substring(1);
      }
		
      // At least one separator is required, so a bare name such as "test.xsl" is rejected instead
      // of being looked up without a category.
      int index = pathToTheResourceElement.indexOf('/');
		if (index == -1) {
			throw new IllegalArgumentException("Resource element path must be absolute");
		}
      // StringTokenizer skips empty tokens, so doubled or trailing slashes do not produce empty
      // names.
      StringTokenizer tokenizer = new StringTokenizer(pathToTheResourceElement, "/");
      String categoryId = null;
      while (tokenizer.hasMoreElements()) {

         String lastElement = tokenizer.nextToken();
			// Every token except the last names a category; the last token names the element
			// inside the category reached so far.
			if (tokenizer.hasMoreElements()) {
            QueryElement qEqual = null;
            // The first category is searched with a null parent, which restricts it to root
            // categories.
            if (categoryId == null) {
               qEqual = new QueryExpressionEqual("parentCategoryId", null);
            } else {
               qEqual = new QueryExpressionEqual("parentCategoryId",categoryId);
            }
            QueryExpressionEqual qLike = new QueryExpressionEqual("name",lastElement);
            QueryAnd query = new QueryAnd(qEqual,qLike);
				// Only one match is requested; if several categories share a name under the same
				// parent, the first one returned is used.
				DunesQueryResult result = factory.findForQuery("ResourceElementCategory",new DunesQuery(query,1L));
            
				if (result != null && result.getElements() != null && result.getElements().size() >= 1) {
					ResourceElementCategory cat = (ResourceElementCategory)result.getElements().get(0);
					categoryId = cat.getId();
				} else {
					// Any missing category along the path ends the search with null rather than an
					// exception.
					return null;
				}
			
      } else {
         QueryExpressionEqual qEqual = new QueryExpressionEqual("categoryId",categoryId);
         QueryExpressionEqual qLike = new QueryExpressionEqual("name",lastElement);
         QueryAnd query = new QueryAnd(qEqual,qLike);
         DunesQueryResult result = factory.findForQuery("ResourceElement",new DunesQuery(query,1L));
         
         if (result != null && result.getElements() != null && result.getElements().size() >= 1) {
            ResourceElement re = (ResourceElement) result.getElements().get(0);
            return re;
         } else {
            return null;   
         }
      }
		
      }
      // Reached only when the path has no tokens, for example "/" or "//".
      return null;
	}
   
   /**
    * @param factory used in order to find the resource element category
    * @param pathToTheResourceElement relativ path, no leading slash needed. use / as separator between the element names. (example "Test/test.xsl") 
    * @return the found resource element category if the path exists, else null
    * @throws RemoteException
    * @throws DunesServerException
    */
   public static ResourceElementCategory getResourceElementCategoryWithPath(IVSOFactory factory, String pathToTheResourceElement) throws RemoteException, DunesServerException {
      if (pathToTheResourceElement.startsWith("/")) {
         pathToTheResourceElement = pathToTheResourceElement.substring(1);
      }
      
      // Same absolute-path rule as the element lookup, so a single root category name such as
      // "Test" is rejected here as well.
      int index = pathToTheResourceElement.indexOf('/');
      if (index == -1) {
         throw new IllegalArgumentException("Resource element path must be absolute");
      }
      StringTokenizer tokenizer = new StringTokenizer(pathToTheResourceElement, "/");
      String categoryId = null;
      ResourceElementCategory cat = null;
      // Unlike the element lookup, every token is treated as a category, so "A/B" returns category
      // B inside root category A.
      while (tokenizer.hasMoreElements()) {
         String lastElement = tokenizer.nextToken();
         QueryElement qEqual = null;
         if (categoryId == null) {
            qEqual = new QueryExpressionEqual("parentCategoryId", null);
         } else {
            qEqual = new QueryExpressionEqual("parentCategoryId",categoryId);
         }
         QueryExpressionEqual qLike = new QueryExpressionEqual("name",lastElement);
         QueryAnd query = new QueryAnd(qEqual,qLike);
         DunesQueryResult result = factory.findForQuery("ResourceElementCategory",new DunesQuery(query,1L));
         
         if (result != null && result.getElements() != null && result.getElements().size() >= 1) {
            cat = (ResourceElementCategory)result.getElements().get(0);
            categoryId = cat.getId();
         } else {
            return null;
         }
      }
      
     return cat;
   }
	
	/**
	 * Builds the path from the leaf category up to the root, for example "Root / Sub" for an
	 * element in Sub under Root; an element without a category gives "".
	 */
	protected static String getCategroyPath(ResourceElement item) {
		StringBuffer buffer = new StringBuffer("");
		ResourceElementCategory cat = item.getResourceElementCategory();
		while (cat != null) {
			buffer.insert(0, cat.getName());
			if ((cat = cat.getParentResourceElementCategory()) != null) {
				buffer.insert(0, " / ");
			}
		}
		return buffer.toString();
	}
	
	/**
	 * Retrieves the content in binary form.
	 * 
	 * @return Image
	 */
	public static java.awt.Image getImageContent(ResourceElement item) {
		// Fails with a NullPointerException if the item has no content object.
		return Toolkit.getDefaultToolkit().createImage(item.getResourceElementContent().getContent());
	}

	/**
	 * Retrieves the content in string form with default encoding.
	 * 
	 * @return String
	 */
	public static String getStringContent(ResourceElement item) {
		byte[] content = item.getResourceElementContent().getContent();
		if (content != null) {
			// Uses the platform default charset, so the result can differ between machines; use
			// the overload with a charset for stable text.
			return new String(content);
		} else {
			return "";
		}
	}

   /**
    * Retrieves the content in string form.
    * 
    * @return String
    * @throws UnsupportedEncodingException
    */
	public static String getStringContent(ResourceElement item, String charsetName)
		throws UnsupportedEncodingException {
      byte[] content = item.getResourceElementContent().getContent();
      if (content != null) {
         return new String(content, charsetName);
      } else {
         return "";
      }
      
	}
   
   /**
    * Copies only the listed fields; the identifier of result is left unchanged.
    */
   public static void cloneResourceElement(ResourceElement source, ResourceElement result) {
      result.setName(source.getName());
      result.setDescription(source.getDescription());
      // Content must be initialised before it is written, otherwise getResourceElementContent()
      // has no content to fill.
      result.initContent();
      
      result.getResourceElementContent().setContent(source.getResourceElementContent().getContent());
      
      result.setVersion(source.getVersion());
      
      // The version history is rebuilt from its XML, so the two elements do not share one history
      // object.
      result.setVersionHistory(VersionHistory.newWithXmlContent(source.getVersionHistory().getXmlContent()));
      
      result.setMimeType(source.getMimeType());
      result.setAllowedOperations(source.getAllowedOperations());
   }
   
	/**
	 * Get a resource element category for an abolute path.
	 * In case there is no catergory for the nth component in the path then null is returned;
	 *
	 * @param absolutePath
	 * @param factory
	 * @return a resource category, or null
	 */
	public static ResourceElementCategory getResourceElementCategoryForPath(String absolutePath, IVSOFactory factory) throws RemoteException, DunesServerException
	{
		// Matching starts at the root categories and goes down one level for each path component.
		Collection<ResourceElementCategory> children = factory.getRootResourceElementCategorys();
		ResourceElementCategory retCat = null;
		// Unlike the other path lookups, a leading slash produces an empty first component that
		// matches no root category; an empty string also yields one empty component.
		String[] paths = absolutePath.split("/");
		for( String catName : paths )
		{
			boolean found = false;
			for( ResourceElementCategory cat : children )
         {
				// The first category with the exact, case-sensitive name at each level is used.
				if( cat.getName().equals(catName))
				{
					found = true;
					children = cat.getResourceElementCategorys();
					retCat = cat;
					break;
				}
			}
			if( !found )
			{
				return null;
			}
		}
		return retCat;
	}
	
	/**
	 *  Enumerates the whole tree of resource elements at and under the given category
	 * @param category the root category
	 * @return a list of all resource elements (the list my be empty)
	 */
	public static Collection<ResourceElement> getAllResourceElementsFromCategory(ResourceElementCategory category)
	{
		// Elements of the subcategories are added to the collection returned by
		// getResourceElements(), and that same collection is returned.
		Collection<ResourceElement> elements = category.getResourceElements();
		Collection<ResourceElementCategory> categories = category.getResourceElementCategorys();
		Iterator<ResourceElementCategory> iter = categories.iterator();
		while (iter.hasNext()) 
		{
			ResourceElementCategory currentCategory = iter.next();
			elements.addAll(getAllResourceElementsFromCategory(currentCategory));
		}
		
		return elements;
	}
}
