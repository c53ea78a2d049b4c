/*
 * Pools stateless session containers under one pool name. matchSession returns the first entry of
 * the inherited available map without matching any key. startSession builds a new SessionContainer
 * from the RtEjb in args[3] and registers this pool as its listener, so the container's events
 * come back through stateChanged. destroy calls ejbRemove and, depending on the container's state
 * change, notifies the pool listener. Callers pass args as bean name, type, ExecutionContext and
 * RtEjb, and trace text goes to "stateless-pool" only while pool tracing is on.
 */
package zenvizo.server;

import java.util.Iterator;

import zenvizo.manager.StateEvent;
import zenvizo.server.deploy.runtime.RtEjb;
import zenvizo.server.log.ServerTrace;

/**
* The class implements stateless bean instances pool management at J2EE Server level
*/

public class StatelessBeanPool extends ServerPool {
	/**
	 * Pool name, printed inside the <pool> element of each trace.
	 */
	String name;
	String nl = System.getProperty("line.separator");

	StatelessBeanPool(String n) {
		// The manager is the Manager singleton, not a value passed in by the caller.
		super(Manager.getInstance());
		name = new String(n);
	}
/**
* Returns any available bean instance, or null if none is available
*/
	public Object matchSession(Object[] args) throws Exception {
		// The type in args[1] is only used in the trace.
		String type = (String)args[1];
		if (serverTrace == null) {
			serverTrace = manager.getServerTrace();
		}
		StringBuffer trace = null;
		if (serverTrace.isEnabled(ServerTrace.TRACE_POOLS)) {
			trace = new StringBuffer("\t<pool>");
			trace.append(name).append("</pool>").append(nl);
			trace.append("\t<match-type>").append(type).append("</match-type>").append(nl);
		}
		// Any free instance serves a stateless call, so whichever value the iterator yields first
		// is returned.
		Iterator it = available.values().iterator();
		if (it.hasNext()) {
			Object sess = it.next();
			if (trace != null) {
				trace.append("\t<available>").append(sess.toString()).append("</available>").append(nl);
				trace.append("\t<found>").append(sess.toString()).append("</found>").append(nl);
				serverTrace.trace("stateless-pool", trace.toString());
			}
			((Container)sess).setExecutionContext((ExecutionContext)args[2]);
			return sess;
		}
		if (trace != null) {
			trace.append("\t<found></found>").append(nl);
			serverTrace.trace("stateless-pool", trace.toString());
		}
		// A null result means no instance is free.
		return null;
	}

/**
* Creates a new session container for the bean
*/
	public Object startSession(String id, Object[] args) throws Exception {
		// Neither args[0] nor args[1] affects the container built here; both only reach the trace.
		String type = (String)args[1];
		RtEjb rtso = (RtEjb)args[3];
		Container ct = new SessionContainer(rtso);
		ct.setExecutionContext((ExecutionContext)args[2]);
		// Registering the pool routes this container's state events into stateChanged below.
		ct.addStateChangedListener(this);
		if (serverTrace == null) {
			serverTrace = manager.getServerTrace();
		}
		if (serverTrace.isEnabled(ServerTrace.TRACE_POOLS)) {
			StringBuffer trace = new StringBuffer("\t<pool>");
			trace.append(toString()).append("</pool>").append(nl);
			trace.append("\t<start>").append((String)args[0]).append("</start>").append(nl);
			trace.append("\t<type>").append(type).append("</type>").append(nl);
			trace.append("\t<started>").append(ct.toString()).append("</started>").append(nl);
			serverTrace.trace("stateless-pool", trace.toString());
		}
		return ct;
	}
/**
* Removes the bean instance by calling ejbRemove and notifies the pool listener
*/
	public void destroy(Object o) {
		if (serverTrace.isEnabled(ServerTrace.TRACE_POOLS)) {
			StringBuffer trace = new StringBuffer("\t<pool>");
			trace.append(name).append("</pool>").append(nl);
			trace.append("\t<destroy>").append(o.toString()).append("</destroy>").append(nl);
			serverTrace.trace("stateless-pool", trace.toString());
		}
		SessionContainer ct = (SessionContainer)o;
		try {
			// Exceptions from ejbRemove are dropped, so the listener is still notified afterwards.
			ct.getBean().ejbRemove();
		}
		catch (Exception x) { }
		// State changes 2 and 3 suppress the event; any other value sends an id 2 event to the
		// pool listener.
		if (ct.getStateChange() != 3 && ct.getStateChange() != 2) {
			if (listener != null) {
				StateEvent evt = new StateEvent(2, o);
				listener.poolStateChanged(evt);
			}
		}
	}
/**
* Handles a state change of a bean instance; an event of id 1 from a container that must stop is turned into id 2 before being passed on.
*/
	public void stateChanged(StateEvent evt) {
		if (serverTrace == null) {
			serverTrace = manager.getServerTrace();
		}
		if (serverTrace.isEnabled(ServerTrace.TRACE_POOLS)) {
			StringBuffer trace = new StringBuffer("\t<pool>");
			trace.append(name).append("</pool>").append(nl);
			// idName is indexed by the event id, so the id must lie within that array.
			trace.append("\t<state-changed>").append(StateEvent.idName[evt.getId()]).append("</state-changed>").append(nl);
			trace.append("\t<source>").append(evt.getSource().toString()).append("</source>").append(nl);
			serverTrace.trace("stateless-pool", trace.toString());
		}
		if (evt.getId() == 1 && ((Container)evt.getSource()).getMustStop()) {
			// The event object itself is changed, so super.stateChanged and anything after it see
			// id 2.
			evt.setId(2);
		}
		super.stateChanged(evt);
	}
}
