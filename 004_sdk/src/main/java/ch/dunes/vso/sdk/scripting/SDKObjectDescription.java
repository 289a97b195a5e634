/*
 * Holds how one scripting type maps onto a Java class: its script-name-to-Java-name mappings,
 * constructors, description and flags. addMapping adds mappings in order and rejects a second
 * mapping with the same script name. applyMapping later copies them, and the strict flag, onto a
 * DynamicWrapper.
 */
package ch.dunes.vso.sdk.scripting;

import ch.dunes.vso.sdk.DynamicWrapper;
import ch.dunes.vso.sdk.xml.AlreadyExistsException;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class SDKObjectDescription
{
	private String    m_scriptingName;
	private String    m_javaClassName;
	/**
	 * Kept in insertion order, with unique scripting names as long as entries are added through
	 * addMapping.
	 */
	private Vector<SDKMapping>      m_mapping      = new Vector<SDKMapping>();
	private Vector<SDKConstructor>  m_constructors = new Vector<SDKConstructor>();
	private String    m_description;
	private boolean   m_strict;
	private String singletonName;
	private String singletonDatasource;
	private String externalUrl;
        private boolean dynamic;
	private boolean dynamicInvocation;
	
	public SDKObjectDescription(String scriptName, String javaName)
	{
		m_scriptingName = scriptName;
		m_javaClassName = javaName;
	}

	public String getScriptingName()
	{
		return m_scriptingName;
	}

	public String getJavaClassName()
	{
		return m_javaClassName;
	}

	/**
	 * Each mapping is copied to the wrapper in the order it was added, and the strict flag is set
	 * after all mappings are copied.
	 */
	public void applyMapping(DynamicWrapper wrapper)
	{
		Iterator<?>  iter = m_mapping.iterator();
		while (iter.hasNext())
		{
			SDKMapping mapping = (SDKMapping) iter.next();
			wrapper.addMapping (mapping.getScriptingName(),mapping.getJavaName(),mapping.getReturnType());
		}
		wrapper.setStrict(isStrict());
		
	}
	
	/**
	 * Uses a linear search, so checking for duplicates costs time proportional to the number of
	 * existing mappings.
	 */
	public void addMapping(SDKMapping mapping) throws AlreadyExistsException
	{
		// check whether we already have a mapping for this 
		// script name.
		SDKMapping already = getMappingWithScriptName (mapping.getScriptingName());
		
		if (already == null)
		{
			m_mapping.add(mapping);
		}
		else
		{
			// For example, adding a second mapping with scripting name "name" throws, and the
			// first mapping stays unchanged.
			throw new AlreadyExistsException(mapping.getScriptingName());
		}
	}
	
	public SDKMapping getMappingWithScriptName(String sName)
	{
		Iterator<?> iter = m_mapping.iterator();
		while (iter.hasNext())
		{
			SDKMapping mapping = (SDKMapping) iter.next();
			// Comparison is exact and case-sensitive; passing a null sName matches nothing and
			// returns null.
			if ((mapping.getScriptingName().equals(sName)))
			{
				return mapping;
			}
		}
		
		return null;
	}
	
	public void setDescription(String desc)
	{
		m_description = desc;
	}
	
	public String getDescription()
	{
		return m_description;
	}
	
	public void setStrict(boolean b)
	{
		m_strict = b;
	}
	
	public boolean isStrict()
	{
		return m_strict;
	}
	
	/**
	 * Always returns null.
	 */
	public String getXmlDocumentation()
	{
		return null;
	}

	/**
	 * Returns the live Vector itself, so entries added through it skip the duplicate check in
	 * addMapping.
	 */
	public Collection getMapping()
	{
		return m_mapping;
	}

	public Collection<SDKConstructor> getConstructors()
	{
		return m_constructors;
	}

	/**
	 * Constructors are appended without any duplicate check, unlike mappings.
	 */
	public void addConstructor(SDKConstructor cstr)
	{
		m_constructors.add(cstr);
	}

	public String getSingletonName ()
	{
		return this.singletonName;
	}

	public void setSingletonName (String singletonName)
	{
		this.singletonName = singletonName;
	}

	public String getSingletonDatasource()
	{
		return this.singletonDatasource;
	}

	public void setSingletonDatasource(String singletonDatasource)
	{
		this.singletonDatasource = singletonDatasource;
	}

	public String getExternalUrl()
	{
		return this.externalUrl;
	}

	public void setExternalUrl(String externalUrl)
	{
		this.externalUrl = externalUrl;
	}
        
	public  boolean isDynamic()
	{
		return this.dynamic;
	}
	
	public void setDynamic(boolean dynamic)
	{
		this.dynamic = dynamic;
	}

	/**
	 * Is this a dynamic plugin's method 
	 *
	 * @return if it is a dynamic invocation or not
	 * 
	 */
	public boolean isDynamicInvocation() {
		return dynamicInvocation;
	}

	/**
	 * <p>
	 * Set the dynamic invocation for 'this' object
	 * </p>
	 *
	 */
	public void setDynamicInvocation(boolean dynamicInvocation) {
		this.dynamicInvocation = dynamicInvocation;
	}
}
