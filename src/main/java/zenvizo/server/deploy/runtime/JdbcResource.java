package zenvizo.server.deploy.runtime;

/**
 * <p>
 * <b>Purpose:</b><br>
 * Defines a JDBC driver resource with its datasources.
 * </p>
 *
 */
public class JdbcResource extends NamedDescription
{
	static final long serialVersionUID = 1817769685021618343L;

	String driver;
	boolean autoEnable = true;
	JdbcSource[] jdbcSource;
	
	public transient String driverName;

	public JdbcResource()
	{
	}
	
	/**
	 * Sets the JDBC driver.
	 *
	 * @param value JDBC driver class name.
	 */
	public void setDriver(String value)
	{
		// A null value is caught and clears driver. In that case driverName keeps its previous
		// value.
		try
		{
			driver = new String( value );
			// Example: "org.h2.Driver" gives the driverName "org-h2-Driver".
			driverName = driver.replace('.','-');
		}
		catch (NullPointerException npe)
		{
			driver = null;
		}
	}

	/**
	 * Gets the JDBC driver.
	 *
	 * @return JDBC driver.
	 */
	public String getDriver()
	{
		return driver;
	}

	/**
	 * Gets the normalized JDBC driver name.
	 *
	 * @return JDBC driver.
	 */
	public String getDriverName()
	{
		return driverName;
	}

	/**
	 * Sets the JdbcSource objects of this resource.
	 *
	 * @param ds array of JdbcSource objects.
	 */
	public void setJdbcSource(JdbcSource[] ds)
	{
		jdbcSource = ds;
		// Every source gets this resource as its back-reference, so each source's toString can
		// include this driver.
		crossReference();

		if( jdbcSource != null)
			for (int i = 0; i < jdbcSource.length; i++)
			{
			}
	}
	
	/**
	 * driverName and each source's resource field are transient. This call rebuilds both from the
	 * serialized driver and source array.
	 */
	public void crossReference()
	{
		setDriver(getDriver());
		if( jdbcSource != null)
			for (int i = 0; i < jdbcSource.length; i++)
			{
				jdbcSource[i].setResource(this);
			}
	}

	/**
	 * Gets the array of JdbcSource objects for this JDBC resource.
	 *
	 * @return jdbcSource array of JdbcSource objects.
	 */
	public JdbcSource[] getJdbcSource()
	{
		return jdbcSource;
	}

	/**
	 * Gets JdbcSource by jndi name.
	 *
	 * @param name jndi name of JdbcSource to find.
	 * @return JdbcSource object or <code>null</code>.
	 */
	public JdbcSource getJdbcSource(String name)
	{
		// Returns the first source whose stored JNDI name matches exactly. Stored names carry the
		// "jdbc/" prefix, so the argument must include it. A null name or no sources gives null.
		if (name != null && jdbcSource != null)
		{
			for (int i = 0; i < jdbcSource.length; i++)
			{
				if (name.equals(jdbcSource[i].getJndiName()))
					return jdbcSource[i];
			}
		}

		return null;
	}

	/**
	 * Replaces the JdbcSource with the same jndi name by the given one.
	 *
	 * @param newOne JdbcSource to put in place.
	 * @return the replaced JdbcSource or <code>null</code>.
	 */
	public JdbcSource replaceJdbcSource(JdbcSource newOne)
	{
		// Only the first match is replaced, in place in the existing array. The new source's
		// resource reference is not set here.
		if( newOne != null && jdbcSource != null)
			for (int i = 0; i < jdbcSource.length; i++)
			{
				if (newOne.getJndiName().equals(jdbcSource[i].getJndiName()))
				{
					JdbcSource old = jdbcSource[i];
					jdbcSource[i] = newOne;
					return old;
				}
			}
		
		return null;
	}

	/**
	 * Sets or resets the deploy auto-enable indicator. If <code>true</code>, this
	 * JDBC driver is automatically enabled.
	 * @param value auto-enable indicator, default is <code>true</code>.
	 */
	public void setAutoEnable(boolean value)
	{
		autoEnable = value;
	}

	/**
	 * Returns the deploy auto-enable indicator.
	 * 
	 * @return autoEnable is <code>boolean</code>, default is <code>true</code>.
	 */
	public boolean getAutoEnable()
	{
		return autoEnable;
	}
	
	public boolean equals( Object o)
	{
		if( o == null )
			return false;
		
		if(!(o instanceof JdbcResource))
			return false;
		
		JdbcResource res = (JdbcResource)o;
		if( getDriver() == null ? res.getDriver() != null : !getDriver().equals(res.getDriver()))
			return false;
		
		if( getAutoEnable() != res.getAutoEnable())
			return false;
		
		JdbcSource[] myJdbc = getJdbcSource();
		JdbcSource[] jdbc = res.getJdbcSource();

		if( jdbc == null && myJdbc == null)
			return true;

		if( jdbc == null && myJdbc != null)
			return false;

		if( jdbc != null && myJdbc == null)
			return false;
		
		if( jdbc.length != myJdbc.length)
			return false;
			
		// Sources are compared by position, so the same sources in a different order are not
		// equal.
		for( int i = 0; i < myJdbc.length; i++)
		{
			if( !myJdbc[i].equals(jdbc[i]))
				return false;
		}

		return true;
	}
	
	public Object clone()
	{
		JdbcResource jr = new JdbcResource();
		jr.setDescription(getDescription());
		jr.setDriver(getDriver());
		jr.setAutoEnable(getAutoEnable());
		if( getJdbcSource() != null )
		{
			JdbcSource[] js = new JdbcSource[getJdbcSource().length];
			for( int i = 0; i < js.length; i++)
				js[i] = (JdbcSource)getJdbcSource()[i].clone();
			// setJdbcSource points every copied source at the new resource. This replaces the
			// original resource reference that JdbcSource.clone carried over.
			jr.setJdbcSource(js);
		}
		return jr;
	}
}
