/*
 * Holds the deploy settings of one message-driven bean: its EJB name, destination, connection
 * factory, principal, resource adapter and activation properties, plus transient links to a
 * connector and an ActivationSpec. setEnterpriseApplication derives the bean's JNDI name from the
 * application path and ejbName, so ejbName must be set first. equals compares the descriptor
 * fields, ignoring the order of the activation properties, before deferring to the superclass; the
 * transient fields take no part in it.
 */
package zenvizo.server.deploy.runtime;

import javax.resource.spi.ActivationSpec;

import zenvizo.server.deploy.ActivationConfigProperty;

/**
 * One MessageDriven bean
 */
public class RtMessageDriven
extends RtServerObject {

	
	static final long serialVersionUID = -3854916593103976869L;

	String ejbName;
	String destination;
	String connectionFactory;
	ResourcePrincipal resourcePrincipal;
	String resourceAdapter;
	ActivationConfigProperty[] activationConfigProperty;
	
	// For a RA
	public transient RtConnector rtConnector;
	public transient ActivationSpec activationSpec;
	public transient boolean autoAck;


	public void setEjbName(String n) {
		try {
			// A null name throws inside new String and is turned into an IllegalArgumentException;
			// the destination and connection factory setters do the same.
			ejbName = new String(n);
		} catch (NullPointerException x) {
			throw new IllegalArgumentException("ejbName is mandatory !");
		}
	}

	public String getEjbName() {
		return ejbName;
	}

	public void setDestination(String n) {
		try {
			destination = new String(n);
		} catch (NullPointerException x) {
			throw new IllegalArgumentException("destination is mandatory !");
		}
	}

	public String getDestination() {
		return destination;
	}
	
	public void setConnectionFactory(String n) {
		try {
			connectionFactory = new String(n);
		} catch (NullPointerException x) {
			throw new IllegalArgumentException("ConnectionFactory is mandatory !");
		}
	}

	public String getConnectionFactory() {
		return connectionFactory;
	}

	public void setResourcePrincipal(ResourcePrincipal rp) {
		resourcePrincipal = rp;
	}

	public ResourcePrincipal getResourcePrincipal() {
		return resourcePrincipal;
	}
	public void setEnterpriseApplication(EnterpriseApplication ea) {
		// Only sets jndiName; for unix path "apps/x" and ejbName "Q" it gives
		// "MessageDriven/apps/x/Q", with any ':' in the path written as '|'.
		StringBuffer sb = new StringBuffer("MessageDriven/");
		sb.append(ea.getUnixPath().replace(':', '|'));
		sb.append("/").append(ejbName);
		jndiName = sb.toString();
	}
	

	
	
	public void setResourceAdapter(String n) {
		try {
			// A null value is swallowed here, leaving any earlier adapter name unchanged.
			resourceAdapter = new String(n);
		} catch (NullPointerException x) {
		}
	}

	public String getResourceAdapter() {
		return resourceAdapter;
	}
	
	public void setActivationConfigProperty(ActivationConfigProperty[] acp) {
		activationConfigProperty = acp;
	}
	
	public ActivationConfigProperty[] getActivationConfigProperty() {
		return activationConfigProperty;
	}
	public void setAutoAck(boolean how) {
		autoAck = how;
	}
	
	public boolean getAutoAck() {
		return autoAck;
	}
	public void setActivationSpec (ActivationSpec rtc) {
		activationSpec = rtc;
	}
	public ActivationSpec getActivationSpec () {
		return activationSpec;
	}

	public void setRtConnector (RtConnector rtc) {
		rtConnector = rtc;
	}

	public RtConnector getRtConnector() {
		return rtConnector;
	}


	

	public boolean equals(Object o) {
		if ((o == null) || !(o instanceof RtMessageDriven)) {
			return false;
		}
		RtMessageDriven rt = (RtMessageDriven)o;
		if (!ejbName.equals(rt.getEjbName())) return false; 
		if (destination != null) {
			if (!destination.equals(rt.getDestination())) return false;
		}
		else if (rt.getDestination() != null) return false;
		if (connectionFactory != null) {
			if (!connectionFactory.equals(rt.getConnectionFactory())) return false;
		}
		else if (rt.getConnectionFactory() != null) return false;
		// Principals are compared by their toString values, and a null principal matches only
		// another null.
		if (resourcePrincipal != null) {
			if (rt.getResourcePrincipal() == null) {
				return false;
			}
			String str = resourcePrincipal.toString();
			if (str != null) {
				if (!str.equals((rt.getResourcePrincipal().toString()))) {
					return false;
				}
			}
			else if (rt.getResourcePrincipal().toString() != null) {
				return false;
			} 
		}
		else if (rt.getResourcePrincipal() != null) return false;

		
		if (rt.getResourceAdapter() == null? resourceAdapter != null : !rt.getResourceAdapter().equals(resourceAdapter)) return false;
		
		// Let's check activationConfigProperty (the order does not matter)
		if (activationConfigProperty == null) {
			if (rt.getActivationConfigProperty() != null) return false;
		}
		else {
			if (rt.getActivationConfigProperty() == null) return false;
			ActivationConfigProperty[] acp = rt.getActivationConfigProperty();
			if (activationConfigProperty.length != acp.length) return false;
			// With equal lengths, each property's value is looked up by name in the other array,
			// so [a=1, b=2] equals [b=2, a=1].
			for (int i = 0; i < activationConfigProperty.length; i++) {
				String tv = activationConfigProperty[i].getActivationConfigPropertyValue();
				String val = (String) ActivationConfigProperty.getValue(activationConfigProperty[i].getActivationConfigPropertyName(), acp);
				if(tv == null? val != null : !tv.equals(val)) return false;
			}
		}
		// The superclass comparison runs only after all local fields match.
		return super.equals(rt);
	}
}
