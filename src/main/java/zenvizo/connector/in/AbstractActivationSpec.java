package zenvizo.connector.in;

import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.InvalidPropertyException;
import javax.resource.spi.ResourceAdapter;

import zenvizo.connector.cci.ActivationListener;

/**
 * Base of the activation specs of the inbound connectors. The server gives it the JNDI name of
 * the message endpoint; the activation-config property activationListenerClass names a class of
 * the bean jar the server instantiates and hands over as its ActivationListener.
 */
public abstract class AbstractActivationSpec implements ActivationSpec
{
	protected String messageEndpointName;
	protected ActivationListener activationListener;
	String activationListenerClass;
	ResourceAdapter resourceAdapter;

	public void setMessageEndpointName(String name)
	{
		messageEndpointName = name;
	}

	public void setActivationListenerClass(String className)
	{
		activationListenerClass = className;
	}

	public String getActivationListenerClass()
	{
		return activationListenerClass;
	}

	void setActivationListener(ActivationListener al)
	{
		activationListener = al;
	}

	public void validate() throws InvalidPropertyException
	{
	}

	public ResourceAdapter getResourceAdapter()
	{
		return resourceAdapter;
	}

	public void setResourceAdapter(ResourceAdapter ra) throws ResourceException
	{
		resourceAdapter = ra;
	}
}
