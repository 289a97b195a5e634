/*
 * Fills a table of FinderResult entries, keyed by ID, from the rows of a JDBC query, and refreshes
 * it lazily. Configuration comes through setters and the SDK callbacks: setDatasourceEntry adds
 * column-to-finder-property mappings, and setIdInformation names the property that holds the ID.
 * getEnumerationEntryTable asks shouldReload, and when the table is empty or older than the
 * refetch timeout, reloadContent clears it and re-runs the query while holding a lock on the
 * table. The table returned is the shared instance, which is refilled in place on each reload.
 */
package ch.dunes.vso.sdk.xml.datasource;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.vso.sdk.SDKModuleDescription;
import ch.dunes.vso.sdk.xml.dynamic.SDKDynamicEnumerationDatasource;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;

public class JdbcDynamicEnumerationDatasource implements SDKDynamicEnumerationDatasource{

	/**
	 * Shared result table keyed by ID value; reloadContent clears and refills it in place, so
	 * references handed out by getEnumerationEntryTable see later reloads.
	 */
	private Hashtable<String,FinderResult> m_table = new Hashtable<String,FinderResult>();
	
	private Logger log = LoggerFactory.getLogger(getClass());
	private String idElementName;
	/**
	 * Ordered column-to-finder-name pairs; reloadContent reads the columns of each row in this
	 * order.
	 */
	private Vector<MappingElement> mapping = new Vector<MappingElement>();
	private String driverClass = null;
	private String connectionString = null;
	private String username = null;
	private String password = null;
	private String selectStatement = null;
	
	/**
	 * Held in milliseconds; setRefetchTimeout takes seconds.
	 */
	private long refetchTimeout;
	/**
	 * Start time of the last reload; 0 means never loaded, though an empty table forces a reload
	 * anyway.
	 */
	private long lastRefetch = 0;
	
	/**
	 * Returns a table with the entries.
	 * 
	 * The key is the ID of the entry
	 * The value is the FinderResult of the entry.
	 */
	@Override
	public Hashtable<?,?> getEnumerationEntryTable() 
	{
		// IOException is the only checked exception reloadContent declares; SQL and driver errors
		// are handled inside it, so the table may come back empty or only partly filled.
		if(shouldReload())
		{
			try {
				reloadContent();
			} catch (IOException e) {
				log.error("Error while reading content of an jdbc datasrouce",e);
			}
		}
		return m_table;
	}

	@Override
	public void setDatasourceEntry(Attributes xmlAttributes) 
	{
			// The name attribute becomes the finder property and element-name becomes the JDBC
			// column; a missing attribute makes addMapping throw NullPointerException.
			String finderName = xmlAttributes.getValue("name");
			String elementName = xmlAttributes.getValue("element-name");
			addMapping(elementName, finderName);
	}
	/**
	 * Set ID informations
	 */
	@Override
	public void setIdInformation(Attributes attributes) {
		String idElement = attributes.getValue("id-element");
		
		setIdElementName(idElement);
		

		// A missing ID element is only logged; rows enter the table only when the ID mapping is
		// reached, so none would be stored.
		if(idElement==null)
		{
			log.error("Dynamic entry in SDK ("+this.connectionString+") without ID element defined !");
		}
	}
	
	protected boolean shouldReload()
	{
		// An empty table always reloads, so a query that returns no rows, or fails, is re-run on
		// every call regardless of the timeout.
		if(m_table.size()==0)
		{
			return true;
		}
		
		// Example: with a timeout of 60 seconds (60000 ms), a call made 60001 ms after the last
		// reload start returns true.
		if((System.currentTimeMillis()-lastRefetch) > this.refetchTimeout)
		{
			return true;
		}
		
		return false;
	}
	
	protected void reloadContent() throws IOException
	{
		// Other threads' Hashtable calls synchronize on this same object, so they wait until the
		// refill completes.
		synchronized (m_table) 
		{
			log.debug("ReLoading JDBC datasource : "+this.connectionString + " for id "+ this.idElementName) ;
			m_table.clear();
			// Stamped before the query runs, so a failed reload still counts as a refetch for the
			// timeout.
			lastRefetch = System.currentTimeMillis();

			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet result = null;
			// Init du driver
			try {
				// Loading and instantiating the driver class lets DriverManager find a driver for
				// the connection string.
				Class.forName(this.driverClass).newInstance();

				// Connexion
				connection = DriverManager.getConnection(this.connectionString, this.username, this.password);

				// Execution du statement
				statement = connection.prepareStatement(this.selectStatement);

				result = statement.executeQuery();

				FinderResult fr;
				while (result.next()) 
				{
					// One FinderResult per row; it is stored as soon as the ID column is met, and
					// later mapped columns still go into the same stored object.
					fr= new FinderResult("local", this.idElementName);
					
					for(int i=0; i<mapping.size(); i++)
					{
						MappingElement elm = mapping.get(i);
						String columnName = elm.jdbcColumn;
						// findColumn throws SQLException for an unknown column name, which ends
						// the reload with only the rows read so far.
						int columnIndex = result.findColumn( columnName );
						String value = result.getString( columnIndex );
						if(value==null)
						{
							// A row with a null ID is not stored, since it is stored below under its ID;
							// other columns get an empty string.
							if(elm.finderName.equals(this.idElementName))
							{
								log.debug("Found null value on ID element: row left out");
								continue;
							}
							else
							{
								value = "";
								log.debug("Found null value: not supported: replaced by empty string");
							}
						}

						log.debug(columnName+": "+value);

						fr.put(elm.finderName, value);

						// The table key is the ID column's string value; a later row with the same
						// ID replaces the earlier one.
						if(elm.finderName.equals(this.idElementName))
						{
							fr.setId(value);
							m_table.put(value, fr);
						}

					}

				}
				// On a failure, the finally block below closes what was opened.
				result.close();
				statement.close();
				connection.close();

				// Nulling the references keeps the finally block from closing them a second time.
				result = null;
				statement = null;
				connection = null;
			} catch (SQLException e) {
				// JDBC and driver-loading errors are printed, not rethrown, so callers only see
				// the resulting table.
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} finally {
				// Closes in reverse order of opening and skips nulls; a failure to close one does
				// not stop the others.
				for (AutoCloseable opened : new AutoCloseable[] { result, statement, connection }) {
					try {
						if (opened != null) {
							opened.close();
						}
					} catch (Exception e) {
						IgnoredException.ignore(e);
					}
				}
			}
		}
	}
	
	//--------------------------   Getter / Setters	

	public String getDriverClass() {
		return driverClass;
	}
	public void setDriverClass(String driverClass) {
		this.driverClass = driverClass;
	}
	public String getConnectionString() {
		return connectionString;
	}
	public void setConnectionString(String connectionString) {
		this.connectionString = connectionString;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getSelectStatement() {
		return selectStatement;
	}
	public void setSelectStatement(String selectStatement) {
		this.selectStatement = selectStatement;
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
	 * Case-insensitive lookup by column name; the first matching mapping wins, and null is
	 * returned when none matches.
	 */
	protected String getFinderName(String element)
	{
		Iterator<?> iter = this.mapping.iterator();
		MappingElement me;
		while(iter.hasNext())
		{
			me = (MappingElement)iter.next();
			if(me.jdbcColumn.equalsIgnoreCase(element))
			{
				return me.finderName;		
			}
		}

		return null;
	}
	

	/**
	 * Reverse of getFinderName: case-insensitive lookup by finder name, returning the first mapped
	 * column or null.
	 */
	protected String getElementName(String element)
	{
		Iterator<?> iter = this.mapping.iterator();
		MappingElement me;
		while(iter.hasNext())
		{
			me = (MappingElement)iter.next();
			if(me.finderName.equalsIgnoreCase(element))
			{
				return me.jdbcColumn;		
			}
		}

		return null;
	}

	
	class MappingElement
	{
		public String jdbcColumn;
		public String finderName;

		
		public MappingElement(String jdbcColumn, String finderName) {
			super();
			this.jdbcColumn = jdbcColumn;
			this.finderName = finderName;
		}
	}

	/**
	 * Converts the stored milliseconds back to whole seconds, truncating.
	 */
	public int getRefetchTimeout() {
		return (int)(refetchTimeout/1000);
	}

	public void setRefetchTimeout(int refetchTimeout) {
		// Example: 60 seconds is stored as 60000 ms.
		this.refetchTimeout = refetchTimeout*1000;
	}

	/**
	 * True when some mapping has this finder name (case-insensitively) and a non-null column.
	 */
	protected boolean hasElementName(String element)
	{
		Iterator<?> iter = this.mapping.iterator();
		MappingElement me;
		while(iter.hasNext())
		{
			me = (MappingElement)iter.next();
			if(me.finderName.equalsIgnoreCase(element) && (me.jdbcColumn!=null))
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
		Enumeration<?> keys= m_table.keys();

		while(keys.hasMoreElements())
		{
			String key = (String)keys.nextElement();
			FinderResult result= m_table.get(key); 
			Properties props = result.getProperties();
	
			System.out.println("Key: '"+key+"'");
			System.out.println("Id:  '"+result.getId()+"'");
			System.out.println("Type:'"+result.getType()+"'");		
			
			System.out.println("Properties:");
	
			Enumeration<?> propKeys = props.keys();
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

		
	}	
	/**
	 * Sample run: column firstName feeds the ID property name, and the second call returns the
	 * cached table unless the first left it empty.
	 */
	public static void main(String[] args) 
	{
		JdbcDynamicEnumerationDatasource datasource = new JdbcDynamicEnumerationDatasource();
		
		datasource.setDriverClass("oracle.jdbc.driver.OracleDriver");
		datasource.setConnectionString("jdbc:oracle:thin:@db.example:1521:vcenter");
		datasource.setUsername("sample_user");
		datasource.setPassword("<password>");
		datasource.setRefetchTimeout(60);
		
		datasource.setIdElementName("name");

		datasource.addMapping("firstName", "name");
		datasource.addMapping("lastName", "lastName");
		
		datasource.setSelectStatement("SELECT a.firstName, b.lastName FROM JdbcSampleTable a, JdbcSampleTable2 b where a.firstName=b.firstName");
		datasource.getEnumerationEntryTable();
		datasource.getEnumerationEntryTable();
		datasource.printTable();
	}

}
