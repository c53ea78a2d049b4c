/*
 * Lease manager that writes put, remove and expiry events of leased objects to the server trace
 * under the timer-manager category, and only when TRACE_TIMER is enabled. Each entry wraps the
 * object's text in a tag and adds a class name; put entries also carry the time to live.
 */
package zenvizo.server;

import zenvizo.manager.LeaseManager;
import zenvizo.manager.LeasedObject;
import zenvizo.server.log.ServerTrace;

/** Lease manager that writes its operations to the server trace. */

class ServerLeaseManager extends LeaseManager {
   
    Manager manager;

    ServerTrace serverTrace;
    String newLine = System.getProperty("line.separator");

    ServerLeaseManager(Manager mgr) {
        manager = mgr;
    }

    protected void traceRemove(Object o) {

        if (!serverTrace.isEnabled(ServerTrace.TRACE_TIMER)) {
            return;
        }

        StringBuffer trace = new StringBuffer("\t<remove>");
        String obj = o.toString();
        // A newline after the first character marks multi-line text, which then starts on its own
        // line and gets a tab before the closing tag; e.g. "a\nb" gives "\t<remove>", newline,
        // "a\nb", tab, "</remove>".
        boolean ident = obj.indexOf('\n') > 0;
        if (ident) {
            trace.append(newLine);
        }
        trace.append(obj);
        if (ident) {
            trace.append('\t');
        }
        trace.append("</remove>").append(newLine);

        // Names the class of o itself, whereas expired and put entries name the class of the
        // object wrapped in the LeasedObject.
        trace.append("\t<class>").append(o.getClass().getName()).append("</class>").append(newLine);

        serverTrace.trace("timer-manager", trace.toString());
    }

    protected void traceExpired(Object o) {

        if (!serverTrace.isEnabled(ServerTrace.TRACE_TIMER)) {
            return;
        }

        StringBuffer trace = new StringBuffer("\t<expired>");
        String obj = o.toString();
        boolean ident = obj.indexOf('\n') > 0;
        if (ident) {
            trace.append(newLine);
        }
        trace.append(obj);
        if (ident) {
            trace.append('\t');
        }
        trace.append("</expired>").append(newLine);

        trace.append("\t<class>").append(((LeasedObject) o).getObject().getClass().getName()).append("</class>").append(newLine);

        serverTrace.trace("timer-manager", trace.toString());
    }

    protected void tracePut(Object o, long ttl) {

        // The trace is fetched from the manager on the first put.
        if (serverTrace == null) {
            serverTrace = manager.getServerTrace();
        }
        if (!serverTrace.isEnabled(ServerTrace.TRACE_TIMER)) {
            return;
        }

        StringBuffer trace = new StringBuffer("\t<put>");
        String obj = o.toString();
        boolean ident = obj.indexOf('\n') > 0;
        if (ident) {
            trace.append(newLine);
        }
        trace.append(obj);
        if (ident) {
            trace.append('\t');
        }
        trace.append("</put>\n");

        trace.append("\t<class>").append(((LeasedObject) o).getObject().getClass().getName()).append("</class>").append(newLine);
        // ttl is written as a plain decimal number.
        trace.append("\t<time-to-live>").append(Long.toString(ttl)).append("</time-to-live>").append(newLine);

        serverTrace.trace("timer-manager", trace.toString());
    }
}
