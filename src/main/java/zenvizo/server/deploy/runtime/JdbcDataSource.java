package zenvizo.server.deploy.runtime;

import java.util.Properties;

import zenvizo.manager.AbstractPool;
import zenvizo.server.deploy.ConfigProperty;

/**
 * <p>
 * <b>Purpose:</b><br>
 * Defines a data source.
 * </p>
 *
 */
public class JdbcDataSource extends NamedDescription
{
	static final long serialVersionUID = -5867932899687734050L;

	/**
	 * The order of typeNames matters. Entry 1, "Standard", is the default type below, and setType
	 * accepts only values that match an entry exactly, case included.
	 */
	static final String[] typeNames = { "XADataSource", "Standard" };
	
	String type = typeNames[1];
	String dataSourceClass;
	boolean repository;
	boolean pooled;
	/**
	 * -1 means no maximum is set. equals compares this value, so two data sources that differ only
	 * here are not equal.
	 */
	int maxConnections = -1;
	/**
	 * -1 means the persistence type is not set. equals also compares this value.
	 */
	int persistence = -1;

	String jndiName;
	ConfigProperty[] configProperty;
	
	/**
	 * The transient fields below are not serialized. toStringResult holds the property string once
	 * it has been built.
	 */
	public transient String toStringResult;
	public transient Object content;
	public transient Properties info;
	public transient AbstractPool pool;

	public JdbcDataSource()
	{
	}

	/**
	 * Sets the datasouce type, Standard or XADataSource.
	 *
	 * @param value datasource type, <code>Standard</code> or <code>XADataSource</code>.
	 */
	public void setType(String value)
	{
		// Stores the shared array entry rather than the argument, so type always holds one of
		// typeNames. An unknown or null value throws and leaves the current type unchanged.
		for( int i = 0; i < typeNames.length; i++ )
			if( typeNames[i].equals(value) )
			{
				type = typeNames[i];
				return;
			}
		
		if( value != null)
			throw new IllegalArgumentException(value);
		else
			throw new IllegalArgumentException("null");
	}

	/**
	 * Gets the datasouce type, Standard or XADataSource.
	 *
	 * @return datasource type, <code>Standard</code> or <code>XADataSource</code>..
	 */
	public String getType()
	{
		return type;
	}

	/**
	 * Sets the jndi name of this datasource, prefixed with <code>jdbc/</code> if missing.
	 *
	 * @param name jndi name of this datasource.
	 */
	public void setJndiName(String name)
	{
		// A null name is caught here and clears the JNDI name instead of throwing. Example: "MyDb"
		// is stored as "jdbc/MyDb", and "jdbc/MyDb" is stored unchanged.
		try
		{
			if( name.startsWith("jdbc/") )
				jndiName = new String( name);
			else
			{
				StringBuffer sb = new StringBuffer("jdbc/");
				sb.append(name);
				jndiName = sb.toString();
			}
		}
		catch (NullPointerException npe)
		{
			jndiName = null;
		}
	}

	/**
	 * Gets the jndi name of this datasource.
	 *
	 * @return jndi name of this jdbc resource.
	 */
	public String getJndiName()
	{
		return jndiName;
	}

	/**
	 * Sets the connection properties for this datasource.
	 *
	 * @param properties an array of connection properties.
	 */
	public void setConfigProperty(ConfigProperty[] properties)
	{
		configProperty = properties;
		toStringResult = null;
	}

	/**
	 * Gets the array of connection properties for this datasource.
	 *
	 * @return configProperty array of ConnectionProperty objects.
	 */
	public ConfigProperty[] getConfigProperty()
	{
		return configProperty;
	}

	/**
	 * Sets the datasource persistence type.
	 *
	 * @param value datasource persistence type.
	 */
	public void setPersistence(int value)
	{
		persistence = value;
	}

	/**
	 * Gets the datasource persistence type, <code>-1</code> if not set.
	 *
	 * @return persistence type.
	 */
	public int getPersistence()
	{
		return persistence;
	}

	/**
	 * Sets the maximum number of connections allowed to this datasource.
	 *
	 * @param value maximum number of connection, -1 indicates no maximum limit is set.
	 */
	public void setMaxConnections(int value)
	{
		maxConnections = value;
	}

	/**
	 * Gets the maximum number of connections allowed to this datasource.
	 *
	 * @return maximum number of connection, -1 indicates no maximum limit is set.
	 */
	public int getMaxConnections()
	{
		return maxConnections;
	}

	/**
	 * Sets the reference to the datasource implementation class.
	 *
	 * @param name The reference to the datasource implementation class.
	 */
	public void setDataSourceClass(String name)
	{
		try
		{
			dataSourceClass = new String( name);
		}
		catch (NullPointerException npe)
		{
			dataSourceClass = null;
		}
	}

	/**
	 * Gets the reference to the datasource implementation class.
	 *
	 * @return reference to the datasource implementation class.
	 */
	public String getDataSourceClass()
	{
		return dataSourceClass;
	}

	/**
	 * Returns <code>true</code> if this datasource is a repository.
	 *
	 * @return <code>Boolean</code>.
	 */
	public boolean isRepository()
	{
		return repository;
	}

	/**
	 * Sets whether this datasource is a repository.
	 *
	 * @param value <code>boolean</code>.
	 */
	public void setRepository(boolean value)
	{
		repository = value;
	}

	/**
	 * Returns the configured properties as a string.
	 *
	 * @return <code>String</code>.
	 */
	public String toString()
	{
		return getToStringResult();
	}
	
	/**
	 * Returns the ToString result.
	 *
	 * @return <code>String</code>.
	 */
	String getToStringResult()
	{
		// The string is built once and then reused until setConfigProperty replaces the
		// properties; with no properties it stays null.
		if( configProperty != null && toStringResult == null )
			toStringResult = PropertyComparator.toString(configProperty);
		return toStringResult;
	}

	/**
	 * Compares the properties, repository flag, persistence and maximum connections.
	 *
	 * @return <code>true</code> if both datasources are equal.
	 */
	public boolean equals(Object o)
	{
		if( o == null)
			return false;
		
		if( !(o instanceof JdbcDataSource))
			return false;
		
		JdbcDataSource ds = (JdbcDataSource)o;
		// Only the property string, the repository flag, persistence and the connection limit
		// decide equality. Type, JNDI name and data source class are not compared.
		if( o.toString() == null ? getToStringResult() != null : !o.toString().equals(getToStringResult()))
			return false;
		
		if( repository != ds.isRepository())
			return false;
		
		if( persistence != ds.getPersistence())
			return false;
		
		if( maxConnections != ds.getMaxConnections())
			return false;

		return true;
	}
	
	public void setPool( AbstractPool value )
	{
		pool = value;
	}
	
	public AbstractPool getPool()
	{
		return pool;
	}
}
