package zenvizo.connector.in;

import java.io.PrintWriter;

import javax.resource.spi.ResourceAdapter;

/**
 * Base of the resource adapters of the connectors: the server gives it its log writer, the JNDI
 * name of the connector and the license server it must use ("url#category", either part
 * optional).
 */
public abstract class AbstractResourceAdapter implements ResourceAdapter
{
	protected String licenseServer;
	protected PrintWriter logWriter;
	protected String jndiName;

	public void setLicenseServer(String server)
	{
		licenseServer = server;
	}

	public void setLogWriter(PrintWriter pw)
	{
		logWriter = pw;
	}

	public void setJndiName(String name)
	{
		jndiName = name;
	}
}
