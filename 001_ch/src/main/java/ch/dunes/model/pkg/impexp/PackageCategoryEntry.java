/*
 * Stores a package element's category path as an entry whose content is an XML "category-stack"
 * document, and rebuilds the category array from such XML. setCategoryStack puts each
 * CategoryElement's own XML, in order, inside one wrapper and hands the text to the inherited
 * content setter. parseXml runs the nested SAX-style reader over the XML and returns the
 * categories it collected. The reader keeps one current category and one text buffer between
 * callbacks, so name and desc elements are expected inside an entry element.
 */
package ch.dunes.model.pkg.impexp;

import ch.dunes.io.MultipleObfuscatedFileEntryInfo;
import ch.dunes.log.IgnoredException;
import ch.dunes.model.pkg.CategoryElement;
import ch.dunes.util.xml.BasicXmlReader;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PackageCategoryEntry extends MultipleObfuscatedFileEntryInfo {
	private static final long serialVersionUID = 1L;

/**
 * Type string for category entries; PackageFileManager.readContent compares entry types to this
 * value, ignoring case, to find category entries.
 */
public static final String CATEGORY_NAME="Category";
  	
	private CategoryElement[] category;
	
	
	public PackageCategoryEntry(String id) {
	  super(CATEGORY_NAME,id);
	}

	
	/**
	 * @param category the category to set
	 */
	public void setCategoryStack(CategoryElement[] category) {
		this.category = category;
		StringBuffer xml = new StringBuffer("<category-stack>\n");
		// Array order is kept, so a root-first stack stays root-first in the XML and comes back in
		// the same order from parseXml.
		for (int i=0;i<category.length;i++) {
			CategoryElement cat=category[i];			
			xml.append(cat.getXml());
		}
		xml.append("</category-stack>");
		super.setContentAsString(xml.toString());
	}

	public void setContent(String value) {
		this.category=parseXml(value);
	}

	/**
	 * Parse errors are swallowed, so the result holds every entry closed before the failure; empty
	 * or unparsable input gives an empty array, never null.
	 */
	public static CategoryElement[] parseXml(String value) {
		XmlReader r=new XmlReader();
		try {
			r.parseWithContent(value);
		} catch (Exception e) {
			IgnoredException.ignore(e);
		}
		return r.getCategories();
	}
	
	/**
	 * Converts this info object into a package entry object
	 * @param info 
	 * @return the converted object
	 */
	public static PackageCategoryEntry fromInfo(MultipleObfuscatedFileEntryInfo info) {
		PackageCategoryEntry entry=new PackageCategoryEntry(info.getId());
		entry.setContentAsData(info.getContentAsData());
		entry.setLegacyStringContent(entry.getLegacyString());
		return entry;
	}
	
	static class XmlReader extends BasicXmlReader {

		/**
		 * Completed categories in document order; a category is added only when its closing entry
		 * tag arrives.
		 */
		private Vector<CategoryElement> categories=new Vector<CategoryElement>();
		private CategoryElement currentCategory;
		private StringBuffer currentBuffer;
		
		
		@Override
		protected void processStartElement(String elm, Attributes att) throws SAXException {
			// Element names are matched ignoring case; name and desc each start a fresh buffer, so
			// text from one element never leaks into the next.
			if (elm.equalsIgnoreCase("entry")) {
				this.currentCategory=new CategoryElement();
			} else if (elm.equalsIgnoreCase("name")) {
				this.currentBuffer=new StringBuffer();
			} else if (elm.equalsIgnoreCase("desc")) {
				this.currentBuffer=new StringBuffer();
			}			
		}


		public CategoryElement[] getCategories() {
			CategoryElement[] result=new CategoryElement[categories.size()];
			categories.toArray(result);			
			return result;
		}
		
		
		@Override
		protected void postProcessDocument() throws SAXException {
		}

		@Override
		protected void preProcessDocument() throws SAXException {
		}

		@Override
		protected void processEndElement(String elm) throws SAXException {
			if (elm.equalsIgnoreCase("entry")) {
				this.categories.add(this.currentCategory);
				this.currentCategory=null;
			} else if (elm.equalsIgnoreCase("name")) {
				this.currentCategory.setName(this.currentBuffer.toString());
				this.currentBuffer=null;
			} else if (elm.equalsIgnoreCase("desc")) {
				this.currentCategory.setDescription(this.currentBuffer.toString());
				this.currentBuffer=null;
			}
		}

		/**
		 * Text outside name or desc is dropped because the buffer is null there; SAX may deliver
		 * one element's text in several calls, so each call appends.
		 */
		public void characters(char[] ch, int start, int length)
		throws SAXException {
			if (this.currentBuffer!=null)
				this.currentBuffer.append(ch,start,length);
		}
		
	}
	
}
