package ch.dunes.model.pkg.impexp;

import ch.dunes.model.pkg.CategoryElement;
import ch.dunes.util.xml.BasicXmlReader;

import java.util.Vector;

public class XmlCategoryStackManager {

	public final static String REGEXP = "[A-Za-z0-9 ,.()_-]*";
	
	/**
	 * Create a xml representation of the category layer stack
	 * @param elements
	 */
	public static String toXml(CategoryElement[] elements) {
		
		// The name goes into a single-quoted attribute only when it matches REGEXP, so it can
		// never carry a quote, '<' or '&'. Otherwise the category element has no attribute and the
		// name survives only in the CDATA name element below.
		StringBuffer buffer = new StringBuffer("<categories>");
		if (elements != null)
			for (CategoryElement element : elements) {
				String oldName = element.getName();
				if (isXmlAttributeValid(oldName))
					buffer.append("<category name='"+oldName+"'>");
				else
					buffer.append("<category>");
				
				// A null description or name writes no element at all, and reading back leaves
				// that field as the reader set it.
				if (element.getDescription() != null)
					buffer.append("<desc><![CDATA["+escapeCData(element.getDescription())+"]]></desc>");
				if (element.getName() != null)
					buffer.append("<name><![CDATA["+escapeCData(element.getName())+"]]></name>");
				buffer.append("</category>");
			}
		
		buffer.append("</categories>");
		return buffer.toString();
	}

	/**
	 * A CDATA section cannot contain its own end marker, so it is split
	 * across two sections.
	 */
	private static String escapeCData(String text) {
		// For example "a]]>b" becomes "a]]]]><![CDATA[>b". The first section ends after "a]]", and
		// the second starts with ">b", so a parser joins them back into the original text.
		return text.replace("]]>", "]]]]><![CDATA[>");
	}

	/**
	 * Cat name has no forbidden char
	 * The name cannot be null too this method check it
	 * 
	 * @param oldName
	 */
	private static boolean isXmlAttributeValid(String oldName) {
		// A null name never matches, so it is never written as an attribute.
		if (oldName != null)
			return oldName.matches(REGEXP);
		return false;
	}
	
	/**
	 * Retrieve the xml and parse its.
	 * @param xml
	 */
	public static CategoryElement[] fromXml(String xml) {
		CategoryElementReader reader = new CategoryElementReader();
		reader.parseWithContent(xml);
		// Elements come out in document order, so the stack order written by toXml is kept on the
		// way back.
		Vector<CategoryElement> ret = reader.elements;
		CategoryElement[] result = new CategoryElement[ret.size()];
		return ret.toArray(result);
	}
	
	/**
	 * This class is a reader used to parse a well formed xml document and to return the 
	 * a stack of categories.
	 * 
	 * This class is not thread safe.
	 *
	 */
	private static class CategoryElementReader extends BasicXmlReader {
		
		private StringBuffer reader;
		private Vector<CategoryElement> elements = new Vector<CategoryElement>();
		CategoryElement currentCE;
		
		public CategoryElementReader() {
			super();
		}
		
		protected void processStartElement(String elm , org.xml.sax.Attributes att) throws org.xml.sax.SAXException
		{
			if ("category".equals(elm))
			{	
				// This is the attribute form of the name. A later non-empty name element
				// overwrites it.
				String name = att.getValue("name"); 
				if (name != null)
					name = name.intern();
				
				currentCE = new CategoryElement(name,null);
			}
			else if ("desc".equals(elm))
			{
				// Character data is buffered only between a desc or name start tag and its end
				// tag. Text anywhere else is dropped.
				reader = new StringBuffer();
			}
			else if ("name".equals(elm))
			{
				reader = new StringBuffer();
			}
		}
	
		protected void processEndElement(String elm) throws org.xml.sax.SAXException
		{
			if ("category".equals(elm)) {
				// Every closed category is added, even one that has no name or description.
				elements.add(currentCE);
				currentCE = null;
			} else if ("desc".equals(elm)) {
				String desc = reader.toString();
				if (currentCE != null) {
					if (desc != null)
						desc = desc.intern();
					currentCE.setDescription(desc);
				}
				reader = null;
			} else if ("name".equals(elm)) {
				String name = reader.toString();
				// An empty name element keeps the name from the attribute rather than clearing it.
				if (currentCE != null && name.length() > 0) {
					if (name != null)
						name = name.intern();
					currentCE.setName(name);
				}
				reader = null;
			}
		}
	
		protected void preProcessDocument() throws org.xml.sax.SAXException
		{
			// Nothing to do
		}
		
		protected void postProcessDocument() throws org.xml.sax.SAXException
		{
			// Nothing to do
		}
		
		/**
		 * SAX may split one text node into several calls, so the chunks are appended rather than
		 * replacing the buffer.
		 */
		public void characters (char ch[], int start, int length)
	    throws org.xml.sax.SAXException
	    {
			if (reader != null)
				reader.append(ch, start, length);
	    }
	}
	
	public static void main(String[] args) {
		
		System.out.println("test me".matches(REGEXP));
	}
}
