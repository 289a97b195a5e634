/*
 * Builds a table of FinderResult entries, keyed by ID, by parsing an XML document from a file, a
 * URL or a class-loader resource, checked in that order. setDatasourceEntry supplies mappings from
 * XML element names to finder property names, and setIdInformation names the entry (root) element
 * and the ID element. getEnumerationEntryTable asks shouldReload, whose rule depends on the
 * source; reloadContent then clears the shared table under its lock and streams the document
 * through LocalXmlReader, which collects each entry's ID and mapped values. For a resource source,
 * initialize must run before loading, since it supplies the class loader.
 */
package ch.dunes.vso.sdk.xml.datasource;

import ch.dunes.io.ByteArrayHelper;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.util.xml.BasicXmlReader;
import ch.dunes.vso.sdk.SDKModuleDescription;
import ch.dunes.vso.sdk.xml.dynamic.SDKDynamicEnumerationDatasource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XmlDynamicEnumerationDatasource implements SDKDynamicEnumerationDatasource
{
	private Hashtable<String,FinderResult> m_table = new Hashtable<String,FinderResult>();
	
	private URL url;
	private File file;
	/**
	 * Start time of the last reload; -1 makes the first file check pass even when lastModified
	 * returns 0.
	 */
	private long lastLoaded = -1;
	private String resourceName;
	/**
	 * Resources load once; this flag stops any further reloads.
	 */
	private boolean resourceLoaded=false;
	private ClassLoader classLoader;
	private String entryElementName;
	private String idElementName;
	private Logger log = LoggerFactory.getLogger(getClass());
	// one minute
	private long reloadDelay=60000L;
	private Vector<MappingElement> mapping = new Vector<MappingElement>();
		
	/**
	 * Pairs an XML element name with the finder property its text is stored under.
	 */
	class MappingElement
	{
		public String xmlElement;
		public String finderName;

		
		public MappingElement(String xmlElement, String finderName) {
			super();
			this.xmlElement = xmlElement;
			this.finderName = finderName;
		}
	}
	
	/**
	 * Turns each entry element into one FinderResult. Example: with entry element contact, ID
	 * element name, and mappings for name and company, a contact holding name Ann and company X
	 * gets ID Ann and properties name=Ann and company=X. It is stored under Ann when contact
	 * closes.
	 */
	class LocalXmlReader extends BasicXmlReader
	{
		private FinderResult readingEntry;

		@Override
		protected void processStartElement(String elm, Attributes att) throws SAXException 
		{
			// Entry element
			if(elm.equalsIgnoreCase(entryElementName))
			{
				// Each entry element starts a fresh result with no ID; every element-name match
				// here and below ignores case.
				readingEntry = new FinderResult("local",null);
			}
			
			// ID element
			if(elm.equalsIgnoreCase(idElementName))
			{
				// A new buffer drops text gathered for earlier elements, so each value holds only
				// the text after its own start tag, nested text included.
				this.startBuffer();
			}	
			
			// Mapping element
			if(XmlDynamicEnumerationDatasource.this.hasElementName(elm))
			{
				this.startBuffer();
			}
		}
		
		@Override
		protected void processEndElement(String elm) throws SAXException 
		{
			// Entry element
			if(elm.equalsIgnoreCase(entryElementName))
			{
				// Entries without an ID are dropped with a warning; a repeated ID replaces the
				// earlier entry.
				String id = readingEntry.getId();
				
				if(id!=null)
				{
					m_table.put(id, readingEntry);
				}
				else
				{
					log.warn("Dynamic entry without id, skipped !");
				}
				readingEntry = null;
			}	
			
			// ID element
			if(elm.equalsIgnoreCase(idElementName))
			{
				// ID or mapped elements outside an entry are ignored, because readingEntry is null
				// there.
				if(readingEntry!=null)
				{
					readingEntry.setId(this.getBuffer());
				}
			}

			// Mapping element
			if(XmlDynamicEnumerationDatasource.this.hasElementName(elm))
			{
				if(readingEntry!=null)
				{
					// An element mapped more than once uses the first mapping's finder name.
					String finderName = XmlDynamicEnumerationDatasource.this.getFinderName(elm);
					String val = this.getBuffer();
					readingEntry.put(finderName, val);
				}
			}
		}
		
		
		
		@Override
		protected void postProcessDocument() throws SAXException {
			
		}
		
		@Override
		protected void preProcessDocument() throws SAXException {
			
		}

		private StringBuffer m_buffer;
		@Override
		public void characters(char[] chars, int start, int length)throws SAXException 
		{
			// Text is gathered only after startBuffer; the buffer then keeps collecting until the
			// next startBuffer replaces it.
			if(m_buffer!=null)
			{
				m_buffer.append(chars, start, length);
			}
		}

		public String getBuffer()
		{
			if(m_buffer!=null)
			{
				return m_buffer.toString();
			}
			return null;
		}
		
		public void resetBuffer()
		{
			m_buffer=null;
		}

		public void startBuffer()
		{
			m_buffer= new StringBuffer();
		}
	}
	
	/**
	 * Returns a table with the entries.
	 * 
	 * The key is the ID of the entry
	 * The value is the FinderResult of the entry.
	 */
	@Override
	public Hashtable<?,?> getEnumerationEntryTable() 
	{
		if(shouldReload())
		{
			try {
				reloadContent();
			} catch (Exception e) {
				log.error("Error while reading content of an XmlDatasource",e);
			}
		}
		return m_table;
	}
	public void setFile(File file)
	{
		this.file = file;
	}
	public void setURL(URL url)
	{
		this.url = url;
	}
	public void setResourceName(String res)
	{
		this.resourceName=res;
	}
	protected boolean shouldReload()
	{
		// A file reloads when its modification time is newer than the last reload start.
		if( file!=null )
		{
			long modif = file.lastModified();
			if(modif > this.lastLoaded)
			{
				return true;
			}
		}
		else if(url!=null)
		{
			// A URL reloads once reloadDelay (60000 ms) has passed since the last reload start.
			if((System.currentTimeMillis()-this.lastLoaded)>this.reloadDelay)
			{
				return true;
			}
		}
		else if(this.resourceName!=null)
		{
			return !resourceLoaded;
		}
		
		// With no source set, nothing loads and the empty table is returned.
		return false;
	}

	private String readUrlContent(URL url) throws IOException
	{
		// Reads the whole stream into memory and decodes it as UTF-8, whatever encoding the
		// document declares.
		InputStream in = url.openStream();
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ByteArrayHelper.fillOutputStream(in, out, 128);
			String value = out.toString("UTF-8");
			return value;
			
		}
		finally
		{
			if(in!=null)
			{
				in.close();
			}
		}

	}	
	    
	protected void reloadContent() throws Exception 
	{
		synchronized (m_table) 
		{
			log.debug("ReLoading XML datasource : "+this.file) ;
			m_table.clear();
			// Stamped before parsing, so a file changed during the parse counts as newer next
			// time, and a failed URL load waits the full delay.
			this.lastLoaded = System.currentTimeMillis();
			LocalXmlReader reader= new LocalXmlReader();
			if(file!=null)
			{
				log.debug("Loading XML datasource file : "+file) ;
				reader.parseWithPath(file.getAbsolutePath());
			}
			else if(this.url!=null)
			{
				log.debug("Loading XML datasource url : "+this.url.toString()) ;
				String value = readUrlContent(this.url);
				reader.parseWithContent(value);
				
				// Errors collected by the reader are rethrown here and logged by
				// getEnumerationEntryTable, leaving the table with whatever was filled.
				if( reader.getError() != null )
					throw reader.getError();
			}
			else if(this.resourceName!=null)
			{
				// Relies on the class loader set by initialize.
				URL url = this.classLoader.getResource(this.resourceName);
				log.debug("Loading XML datasource resource : "+url.toString()) ;
				String value = readUrlContent(url);
				reader.parseWithContent(value);
				// Set before the error check, so a resource whose parse reported an error is not
				// loaded again.
				this.resourceLoaded = true;
				
				if( reader.getError() != null )
					throw reader.getError();
			}
			else
			{
				// Only reached by a direct call, since shouldReload returns false when no source
				// is set.
				throw new IllegalStateException("No datasource provisioning available ( file,url nor resource)");
			}
			
		}
	}
	
	@Override
	public synchronized void setDatasourceEntry(Attributes xmlAttributes) 
	{
			// The name attribute becomes the finder property and element-name the XML element; a
			// missing attribute makes addMapping throw NullPointerException.
			String finderName = xmlAttributes.getValue("name");
			String elementName = xmlAttributes.getValue("element-name");
			addMapping(elementName, finderName);
	}
	
	/**
	 * Set ID informations
	 */
	@Override
	public void setIdInformation(Attributes attributes) {
		String rootElement = attributes.getValue("root");
		String idElement = attributes.getValue("id-element");
		
		setEntryElementName(rootElement);
		setIdElementName(idElement);
		
		String info = getInfo();
		
		// Missing attributes are only logged; with a null entry or ID element name, parsing stores
		// no entries.
		if(rootElement==null)
		{
			log.error("Dynamic entry in SDK ("+info+") without root element defined !");
		}
		if(idElement==null)
		{
			log.error("Dynamic entry in SDK ("+info+") without ID element defined !");
		}
	}

	/**
	 * Describes the source for log messages; a resource source falls through to the last text.
	 */
	protected String getInfo() {
		if(this.file!=null)
		{
			return "file : "+file.getAbsolutePath();
		}
		if(this.url!=null)
		{
			return "URL : "+url.toString();
		}
		return "Not a File nor an URL";
	}
	
	//--------------------------   Getter / Setters
	
	public void setEntryElementName(String entryElementName) {
		this.entryElementName = entryElementName;
	}
	public void setIdElementName(String idElementName) {
		this.idElementName = idElementName;
	}

	protected void addMapping(String element, String finderName)
	{
		if(element==null)
		{
			throw new NullPointerException("xml element == null");
		}
		if(finderName==null)
		{
			throw new NullPointerException("finder name == null");
		}
		MappingElement me = new MappingElement(element, finderName);
		this.mapping.add(me);		
	}
	
	/**
	 * Case-insensitive lookup by element name; the first mapping wins, and null is returned when
	 * none matches.
	 */
	protected String getFinderName(String element)
	{
		Iterator iter = this.mapping.iterator();
		MappingElement me;
		while(iter.hasNext())
		{
			me = (MappingElement)iter.next();
			if(me.xmlElement.equalsIgnoreCase(element))
			{
				return me.finderName;		
			}
		}

		return null;
	}
	

	/**
	 * Reverse of getFinderName: case-insensitive lookup by finder name, returning the first mapped
	 * element or null.
	 */
	protected String getElementName(String element)
	{
		Iterator iter = this.mapping.iterator();
		MappingElement me;
		while(iter.hasNext())
		{
			me = (MappingElement)iter.next();
			if(me.finderName.equalsIgnoreCase(element))
			{
				return me.xmlElement;		
			}
		}

		return null;
	}
	
	
	/**
	 * Called for every start and end tag, so the mapping list is scanned once per tag.
	 */
	protected boolean hasElementName(String element)
	{
		Iterator iter = this.mapping.iterator();
		MappingElement me;
		while(iter.hasNext())
		{
			me = (MappingElement)iter.next();
			if(me.xmlElement.equalsIgnoreCase(element))
			{
				return true;		
			}
		}

		return false;
	}
	
	/**
	 * Writes each entry's key, ID, type and properties to standard output.
	 */
	protected void printTable()
	{
		Enumeration keys= m_table.keys();

		while(keys.hasMoreElements())
		{
			String key = (String)keys.nextElement();
			FinderResult result= m_table.get(key); 
			Properties props = result.getProperties();
	
			System.out.println("Key: '"+key+"'");
			System.out.println("Id:  '"+result.getId()+"'");
			System.out.println("Type:'"+result.getType()+"'");		
			
			System.out.println("Properties:");
	
			Enumeration propKeys = props.keys();
			while(propKeys.hasMoreElements())
			{
				String key2 = (String)propKeys.nextElement();
				String val = props.getProperty(key2);
				System.out.println("-- key:'"+key2+"' = '"+val+"'");
			}
			System.out.println("--------------------------------------");
		}
		
	}

	@Override
	public void initialize(SDKModuleDescription module) 
	{
		// Supplies the class loader that resource loading depends on.
		classLoader =module.getClassLoader();
	}
	
	
	
	/**
	 * Sample run: reads a local file whose contact entries use name as the ID, then prints the
	 * table.
	 */
	public static void main(String[] args) 
	{
		XmlDynamicEnumerationDatasource datasource = new XmlDynamicEnumerationDatasource();
		
		File f = new File("C:/tmp/MyDunesAddressBook.xml");
		
		datasource.setFile(f);
		
		datasource.setEntryElementName("contact");
		datasource.setIdElementName("name");

		datasource.addMapping("name", "name");
		datasource.addMapping("company", "company");
		
		datasource.getEnumerationEntryTable();
		datasource.printTable();
	}
}
