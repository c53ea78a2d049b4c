/*
 * Holds a server identity and a device string as a serializable pair, copying each string on set
 * and on clone.
 */
package zenvizo.server.system.jwt;

import java.io.Serializable;

public class JWTCredentialMap implements Serializable {

	String serverIdentity;

	String device;		// client(component) identification - agent information

	public JWTCredentialMap() {
	}

	/**
	 * ident must be non-null, since copying a null string throws NullPointerException.
	 */
	public void setServerIdentity(String ident) {
		
		serverIdentity	= new String(ident);

	}

	public String getServerIdentity() {
		
		return serverIdentity;

	}

	/**
	 * Unlike the server identity, a null device is accepted and stored as null.
	 */
	public void setDevice(String dev) { 

		if (dev!=null)
			device	= new String(dev); 
		else
			device	= null;
			
	}

	public String getDevice() {

		return device;

	}

	public String toString() {
		return (new String("{" + getServerIdentity() + "," + getDevice() + "}"));
	}

	/**
	 * Builds a fresh instance through the setters, so a null server identity makes this throw.
	 */
	public Object clone() {
		JWTCredentialMap cm = new JWTCredentialMap();

		cm.setServerIdentity(new String(getServerIdentity()));
		cm.setDevice(getDevice() != null ? new String(getDevice()) : null);

		return cm;
	}

}
