/*
 * Pool of service containers. matchSession finds no existing session for any arguments.
 * startSession reads the bean name, the execution context and the runtime service from positions
 * 0, 2 and 3 of args, builds a ServiceContainer and registers the pool as its state listener.
 * destroy and stateChanged trace under TRACE_POOLS; destroy also reports a state event to the pool
 * listener, and stateChanged passes the event on to ServerPool.
 */
package zenvizo.server;

import zenvizo.manager.StateEvent;
import zenvizo.server.deploy.runtime.RtService;
import zenvizo.server.log.ServerTrace;

public class ServicePool extends ServerPool {

    ServicePool(Manager mgr) {
        super(mgr);
    }

    public Object matchSession(Object[] args) throws Exception {
        return null;
    }

    public Object startSession(String id, Object[] args) throws Exception {
        String bname = (String)args[0];
        RtService service = (RtService)args[3];
        Container cont = new ServiceContainer(service, (ExecutionContext)args[2]);
        // Registering the pool as a listener lets the container's state changes reach stateChanged
        // below.
        cont.addStateChangedListener(this);
        
        // The trace is fetched from the manager on first use and cached in the inherited field.
        if (serverTrace == null) serverTrace = manager.getServerTrace();
        if (serverTrace.isEnabled(ServerTrace.TRACE_POOLS)) {
            StringBuffer trace = new StringBuffer();
            trace.append("\t<start>").append(bname).append("</start>\n");
            trace.append("\t<started>").append(cont.toString()).append("</started>\n");
            serverTrace.trace("service-pool", trace.toString());
        }
        return cont;
    }

    public void destroy(Object o) {
        if (serverTrace == null) serverTrace = manager.getServerTrace();
        if (serverTrace.isEnabled(ServerTrace.TRACE_POOLS)) {
            StringBuffer trace = new StringBuffer();
            trace.append("\t<destroy>").append(o.toString()).append("</destroy>\n");
            serverTrace.trace("service-pool", trace.toString());
        }
        // Without a pool listener, a destroyed object is only traced.
        if (listener != null) {
            StateEvent evt = new StateEvent(2, o);
            listener.poolStateChanged(evt);
        }
    }

    public void stateChanged(StateEvent evt) {
        if (serverTrace == null) serverTrace = manager.getServerTrace();
        if (serverTrace.isEnabled(ServerTrace.TRACE_POOLS)) {
            StringBuffer trace = new StringBuffer();
            trace.append("\t<state-changed>").append(StateEvent.idName[evt.getId()]).append("</state-changed>\n");
            trace.append("\t<source>").append(evt.getSource().toString()).append("</source>\n");
            serverTrace.trace("stateful-pool", trace.toString());
        }
        // Superclass handling runs after tracing, whatever the trace setting.
        super.stateChanged(evt);
    }
}
