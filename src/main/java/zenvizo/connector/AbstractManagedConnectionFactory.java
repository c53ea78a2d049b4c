package zenvizo.connector;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * Base of the managed connection factories of the connectors. The server gives it specific
 * properties (classLoader, jndiName, waitConnection, maxConnections, persistence) and the license
 * server it must use ("url#category", either part optional).
 */
public abstract class AbstractManagedConnectionFactory implements ManagedConnectionFactory
{
	static final long serialVersionUID = 1L;

	Map specificProperties = new HashMap();
	Integer waitConnection;
	protected String licenseServer;
	transient PrintWriter logWriter;

	public void putSpecificProperty(String name, Object value)
	{
		specificProperties.put(name, value);
	}

	public Object getSpecificProperty(String name)
	{
		return specificProperties.get(name);
	}

	/**
	 * Wait for a free connection set on the factory itself (config property), null when not
	 * configured.
	 */
	public Integer getWaitConnection()
	{
		return waitConnection;
	}

	public void setWaitConnection(Integer wait)
	{
		waitConnection = wait;
	}

	public void setLicenseServer(String server)
	{
		licenseServer = server;
	}

	public void setLogWriter(PrintWriter pw) throws ResourceException
	{
		logWriter = pw;
	}

	public PrintWriter getLogWriter() throws ResourceException
	{
		return logWriter;
	}
}
