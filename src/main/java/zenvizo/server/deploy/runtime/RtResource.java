/*
 * Holds a serializable connector resource description together with the array of resource
 * references bound to it.
 */
package zenvizo.server.deploy.runtime;

import java.io.Serializable;

/**
 * Connector one resource (ie: a JDBC JNDI connection)
 */
public class RtResource
extends NamedDescription
implements Serializable {

	
	static final long serialVersionUID = -841888004251560355L;

	
	RtResourceRef rtResourceRef[];

	public void setRtResourceRef(RtResourceRef[] j) {
		rtResourceRef = j;
	}
	public RtResourceRef[] getRtResourceRef() {
		return rtResourceRef;
	}
}
