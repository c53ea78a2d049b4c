/*
 * Holds two arrays, ejb references and resource references, through setters and getters that store
 * and return the same array objects, so changes made through either are shared.
 */
package zenvizo.server.deploy.runtime;

import java.io.Serializable;

/**
 * Contains references to e.g. ejb references.
 */
public class RtWeb extends NamedDescription implements Serializable {
	static final long serialVersionUID = 9057237791058086236L;

	RtEjbRef rtEjbRef[];
	RtResourceRef rtResourceRef[];

	public void setRtEjbRef(RtEjbRef[] j) { rtEjbRef = j; }
	public RtEjbRef[] getRtEjbRef() { return rtEjbRef; }

	public void setRtResourceRef(RtResourceRef[] j) { rtResourceRef = j; }
	public RtResourceRef[] getRtResourceRef() { return rtResourceRef; }
}
