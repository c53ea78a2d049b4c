package zenvizo.server.deploy.runtime;

import zenvizo.server.deploy.ConfigProperty;

/**
 * <p>
 * <b>Purpose:</b><br>
 * Defines a JDBC datasource.
 * </p>
 *
 */
public class JdbcSource extends NamedDescription
{
	static final long serialVersionUID = -6975240958690508540L;

	boolean repository;
	boolean bpmRepository;
	String jndiName;
	ConfigProperty[] configProperty;
	boolean autoEnable = true;
	
	/**
	 * propString and toStringResult are built on first use and are not serialized.
	 */
	public transient String propString;
	public transient String toStringResult;
	public transient Object content;
	public transient JdbcResource resource;
	
	int maxConnections = -1;
	int persistence = -1;

	public JdbcSource()
	{
	}

	/**
	 * Sets the jndi name of this datasource, prefixed with <code>jdbc/</code> if missing.
	 *
	 * @param name jndi name of this datasource.
	 */
	public void setJndiName(String name)
	{
		toStringResult = null;
		try
		{
			// A null name clears the JNDI name. Example: "MyDb" is stored as "jdbc/MyDb".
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
		propString = null;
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
		toStringResult = null;
	}

	/**
	 * Returns <code>true</code> if this datasource is a BPM repository.
	 *
	 * @return <code>Boolean</code>.
	 */
	public boolean isBpmRepository()
	{
		return bpmRepository;
	}

	/**
	 * Sets whether this datasource is a BPM repository.
	 *
	 * @param value <code>boolean</code>.
	 */
	public void setBpmRepository(boolean value)
	{
		bpmRepository = value;
	}

	public boolean getAutoEnable()
	{
		return autoEnable;
	}

	public void setAutoEnable(boolean value)
	{
		autoEnable = value;
	}
	
	/**
	 * Only content is accessed under this object's lock. The other fields are not synchronized.
	 */
	public synchronized void setContent(Object value)
	{
		content = value;
	}
	
	public synchronized Object getContent()
	{
		return content;
	}
	
	public String toString()
	{
		// Built once and cached until a setter changes the resource, the JNDI name, the
		// repository flag or the properties; a later change of the driver does not. Example:
		// "org.h2.Driver:jdbc/MyDb:repository=true,<props>". Without a resource or driver the
		// string starts with ":".
		if( toStringResult == null)
		{
			String drv = "";
			if( resource != null && resource.getDriver() != null )
			{
				// the resource or its driver may be missing
				drv = resource.getDriver();
			}
			
			StringBuffer sb = new StringBuffer(drv);
			sb.append(':').append( jndiName).append(':');
			sb.append("repository=").append( new Boolean(repository).toString());
			sb.append(',').append( getPropString());
			toStringResult = sb.toString();
		}
		
		return toStringResult;
	}
	
	String getPropString()
	{
		if( configProperty != null && propString == null)
			propString = PropertyComparator.toString(configProperty);
		
		// With no properties this returns "", and propString stays null.
		if(configProperty == null) 
			return "";

		return propString;
	}
	
	public boolean equals(Object o)
	{
		if( o == null)
			return false;
		
		if( !(o instanceof JdbcSource))
			return false;
		
		JdbcSource jdbc = (JdbcSource)o;

		// The cheap flag and limit checks run first. The final toString check then covers driver,
		// JNDI name, repository flag and properties.
		if( getAutoEnable() != jdbc.getAutoEnable())
			return false;
		
		if( persistence != jdbc.getPersistence())
			return false;
		
		if( maxConnections != jdbc.getMaxConnections())
			return false;

		if( isBpmRepository() != jdbc.isBpmRepository())
			return false;
		
		if( isRepository() != jdbc.isRepository())
			return false;
		
		// The owning resource's driver is part of the string, so otherwise identical sources under
		// different drivers are not equal.
		return jdbc.toString().equals( toString());
	}
	
	public void setResource( JdbcResource res)
	{
		resource = res;
		toStringResult = null;
	}
	
	public JdbcResource getResource()
	{
		return resource;
	}
	
	public void setPersistence(int value)
	{
		persistence = value;
	}
	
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

	public Object clone()
	{
		JdbcSource js = new JdbcSource();
		// The clone shares the same resource object. The stored JNDI name already has its prefix,
		// so setJndiName keeps it unchanged.
		js.setResource(getResource());
		js.setDescription(getDescription());
		js.setRepository(isRepository());
		js.setBpmRepository(isBpmRepository());
		js.setJndiName(getJndiName());
		js.setAutoEnable(getAutoEnable());
		js.setMaxConnections(getMaxConnections());
		js.setPersistence(getPersistence());
		js.setConfigProperty(ConfigProperty.arrayClone(getConfigProperty()));
		return js;
	}
}
