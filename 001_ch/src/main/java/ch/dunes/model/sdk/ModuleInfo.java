package ch.dunes.model.sdk;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * <code>ModuleInfo</code> contains all information associated with a registered
 * module :
 * 
 *   - available types list
 *   - documentation information
 *   - workflow palette definition
 * 
 */
@SuppressWarnings("serial")
public class ModuleInfo implements Serializable
{
	private static final long serialVersionUID = 7L;
	// documentation informations
	private String m_xmlDocumentation;
	// workflow palette informations
	private String m_xmlWorkflowPalette;
	// name of module
	private String m_moduleName;
	// version of module
	private String m_moduleVersion;
	// description of module
	private String m_moduleDescription;
	// name to display in client applets
  private String moduleDisplayName;
  /**
   * Entries are unique by key: setData removes any existing entry with the same key before adding.
   * Access is guarded by locking the vector.
   */
  private Vector<ModuleInfoData> m_datas = new Vector<ModuleInfoData>();
  // currently implemented SDK types
	private SDKTypeDescription[] m_declaredTypes;

	private boolean hasInventory;
	
	// internal cache of shared objects. Those object stored in the cache
  // are not transported.
	private transient Hashtable m_cache = new Hashtable();
	
	/**
	 * Accessor to the value of the attribute <code>xmlDocumentation</code>
	 * @return a String <code>xmlDocumentation</code> containing XML docu.
	 */
	public String getXmlDocumentation()
	{
		return this.m_xmlDocumentation;
	}
	/**
	 * Setter/Mutator of the attribute "xmlDocumentation"
	 * @param value a String containing XML docu.
	 */
	public void setXmlDocumentation(String value)
	{
		this.m_xmlDocumentation = value;
	}

	/**
	 * Accessor to the value of the attribute <code>xmlWorkflowPalette</code>
	 * @return a String <code>xmlWorkflowPalette</code> containing XML palette description
	 */
	public String getXmlWorkflowPalette()
	{
		return this.m_xmlWorkflowPalette;
	}
	/**
	 * Setter/Mutator of the attribute "xmlWorkflowPalette"
	 * @param value a String palette XML containing
	 * description of the palette file.
	 */
	public void setXmlWorkflowPalette(String value)
	{
		this.m_xmlWorkflowPalette = value;
	}
	
	/**
	 * Accessor to the value of the attribute <code>m_moduleName</code>
	 * @return a <code>String</code> containing the module name
	 */
	public String getModuleName()
	{
		return this.m_moduleName;
	}
	/**
	 * Setter/Mutator of the attribute "m_moduleName"
	 * @param value a String representing the module name
	 */
	public void setModuleName(String value)
	{
		this.m_moduleName = value;
	}
	/**
	 * Accessor to the value of the attribute <code>m_moduleVersion</code>
	 * @return a <code>String</code> containing the module version
	 */
	public String getModuleVersion()
	{
		return this.m_moduleVersion;
	}
	/**
	 * Setter/Mutator of the attribute "m_moduleVersion"
	 * @param value a String representing the module version
	 */
	public void setModuleVersion(String value)
	{
		this.m_moduleVersion = value;
	}

	/**
	 * Accessor to the value of the attribute <code>m_moduleDescription</code>
	 * @return a <code>String</code> containing the module description
	 */
	public String getModuleDescription()
	{
		return this.m_moduleDescription;
	}
	/**
	 * Setter/Mutator of the attribute "m_moduleDescription"
	 * @param value a String representing the module description
	 */
	public void setModuleDescription(String value)
	{
		this.m_moduleDescription = value;
	}
	
	/**
	 * Returns image icon
	 * @return a <code>byte[]</code> representing the image icon
	 */
	public byte[] getModuleImageData()
	{
		return getData("icon:moduleImage");
	}
	
	/**
	 * Sets image data
	 * @param datas a <code>byte[]</code> representing the image datas
	 */
	public void setModuleImageData(byte[] datas)
	{
		// A null image is ignored, so it cannot be used to clear an icon set earlier.
		if ( datas != null )
		{
			setData("icon:moduleImage",datas);
		}
	}
	
	/**
	 * Returns the supported types of the module.
	 *
	 * @return a <code>String</code> array listing the declared type by the module
	 */
	public String[] getDeclaredTypes()
	{
		// Returns null, not an empty array, when no types are declared.
		String[] result = null;
		if( m_declaredTypes != null )
		{
			result = new String[m_declaredTypes.length];
			for(int i=0; i< m_declaredTypes.length; i++)
			{
				SDKTypeDescription sdkType = m_declaredTypes[i];
				result[i] = sdkType.getType();
			}
		}
		return result;
	}
	
	/**
	 * Convenient method returning all supported types by the
	 * module. Elements' type of the list is <code>SDKTypeDescription</code>.
	 * For each type a single element in the list exist defining the
	 * relevent data of the type representation
	 */
	public SDKTypeDescription[] getDeclaredSDKTypes()
	{
		return m_declaredTypes;
	}
	
	/**
	 *  Sets <code>SDKTypeDescription</code> elements related to the types
	 *  implemented by the module.
	 */
	public void setDeclaredSDKTypes(SDKTypeDescription[] types)
	{
		m_declaredTypes = types;
	}
	
	/**
	 * Stores data in cache
	 */
	public void setCache(String key,Object data)
	{
		if ( m_cache == null )
		{
			m_cache = new Hashtable();
		}
		m_cache.put(key,data);
	}

	/**
	 * Returns data from cache
	 */
	public Object getCache(String key)
	{
		if ( m_cache != null )
		{
			return m_cache.get(key);
		}
		return null;
	}

	public void setHasInventory(boolean inv) 
	{
		this.hasInventory = inv;
	}
	public boolean hasInventory() {
		return this.hasInventory;
	}
	
	/**
	 * Stores binary datas under a key
	 * @param key a <code>String</code> identifying the data
	 * @param data an array of <code>byte</code> containing the datas
	 */
	public void setData(String key, byte[] data)
	{
		// The lookup and the remove and add run under one lock, so two concurrent setData calls
		// for the same key cannot both add an entry.
		synchronized ( m_datas )
		{
			ModuleInfoData mid = getModuleInfoData(key);
			if ( mid != null )
			{
				// Replacing an entry moves it to the end of the vector, which changes the order
				// dumpDatas prints.
				m_datas.remove(mid);
			}
			
			m_datas.add(new ModuleInfoData(key,data));
		}
	}
	
	/**
	 * Returns stored datas identifed by the <code>key</code>. This key is the same
	 * the key used to store datas i.e. <code>setData(key,data)</code>
	 * @param key a <code>String</code> identifying the stored datas
	 * @return an array of <code>byte</code> containing datas. <code>null</code> if
	 * no such datas exist
	 */
	public byte[] getData(String key)
	{
		synchronized ( m_datas )
		{
			ModuleInfoData mid = getModuleInfoData(key);
			if ( mid != null )
			{
				// Returns the stored array itself, so a caller can change the stored bytes.
				return mid.getDatas();
			}
		}
		return null;
	}
	
	protected ModuleInfoData getModuleInfoData(String key)
	{
		// Key matching uses mid.getKey().equals(key), so an entry with a null key throws
		// NullPointerException while searching.
		synchronized ( m_datas )
		{
			Iterator it = m_datas.iterator();
			while ( it.hasNext())
			{
				ModuleInfoData mid = (ModuleInfoData)it.next();
				if ( mid.getKey().equals(key))
				{
					return mid;
				}
			}
		}
		
		return null;
	}
	/**
	 * @return Returns the moduleDisplayName.
	 */
	public String getModuleDisplayName()
	{
		return moduleDisplayName;
	}

	/**
	 * @param moduleDisplayName The moduleDisplayName to set.
	 */
	public void setModuleDisplayName(String moduleDisplayName)
	{
		this.moduleDisplayName = moduleDisplayName;
	}

	/**
	 * Print out on stdout available datas
	 */
	public void dumpDatas()
	{
		synchronized ( m_datas )
		{
			Iterator it = m_datas.iterator();
			while ( it.hasNext() )
			{
				ModuleInfoData mid = (ModuleInfoData)it.next();
				System.out.println(mid);
			}
		}
	}
	
	public void clearCache()
	{
		// the cache is transient and may be missing after deserialization
		if ( m_cache != null )
		{
			m_cache.clear();
		}
	}
	/**
	 * Returns a reduce version of this <code>ModuleInfo</code> instance
	 * @return a <code>String</code> representation of the object
	 */
	public String toString()
	{
		return String.format("<%s @name='%s' >",getClass().getSimpleName(),getModuleName());
	}
	

}
