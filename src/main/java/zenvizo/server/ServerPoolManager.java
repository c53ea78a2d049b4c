/*
 * Reports pool and execution-context events from the shared PoolManager to the server trace. Each
 * event is written as tab-indented XML-like elements, each ended by the platform line separator.
 * The server trace is fetched from the Manager on every call, so a change to a trace category's
 * setting applies to the next event. traceCall and traceResult write the same event, source, class
 * and thread fields, and only traceResult appends the pool dump. traceContexts writes the
 * operation name, the context's thread name and hash code, followed by a dump of execution
 * threads.
 */
package zenvizo.server;

import zenvizo.manager.ExecutionThreadContext;
import zenvizo.manager.LeaseManager;
import zenvizo.manager.PoolManager;
import zenvizo.manager.StateEvent;
import zenvizo.server.log.ServerTrace;

public class ServerPoolManager extends PoolManager {

  Manager manager;
  /**
   * Platform line separator placed after each traced element, read once when the instance is
   * built.
   */
  String nl = System.getProperty("line.separator");

  public ServerPoolManager(Manager mgr, LeaseManager lm) {
    super(lm);
    manager = mgr;
  }

  protected void traceCall(StateEvent evt) {
    ServerTrace serverTrace = manager.getServerTrace();
    // Checked before any text is built, so nothing is built when TRACE_POOLS is off.
    if (serverTrace.isEnabled(ServerTrace.TRACE_POOLS)) {
      StringBuffer sb = new StringBuffer("\t<event>");
      // idName is indexed by the event id, so every id passed here must lie within that array's
      // bounds.
      sb.append(StateEvent.idName[evt.getId()]).append("</event>").append(nl);
      sb.append("\t<source>").append(evt.getSource().toString()).append("</source>").append(nl);
      sb.append("\t<class>").append(evt.getSource().getClass().getName()).append("</class>").append(nl);
      sb.append("\t<thread>").append(Thread.currentThread().getName()).append("</thread>").append(nl);
      serverTrace.trace("pool-state-changed-call", sb.toString());
    }
  }

  protected void traceResult(StateEvent evt) {
    ServerTrace serverTrace = manager.getServerTrace();
    if (serverTrace.isEnabled(ServerTrace.TRACE_POOLS)) {
      StringBuffer sb = new StringBuffer("\t<event>");
      sb.append(StateEvent.idName[evt.getId()]).append("</event>").append(nl);
      sb.append("\t<source>").append(evt.getSource().toString()).append("</source>").append(nl);
      sb.append("\t<class>").append(evt.getSource().getClass().getName()).append("</class>").append(nl);
      sb.append("\t<thread>").append(Thread.currentThread().getName()).append("</thread>").append(nl);
      // Only the result trace carries the pool contents; the call trace for the same event shows
      // just its fields.
      sb.append(dumpPools());
      serverTrace.trace("pool-state-changed-result", sb.toString());
    }
  }
  
  protected void traceContexts(String op, ExecutionThreadContext ctx) {
    ServerTrace serverTrace = manager.getServerTrace();
    // Context changes trace under TRACE_EXECUTION_CONTEXT, separately from the pool-state TRACE_POOLS.
    if (serverTrace.isEnabled(ServerTrace.TRACE_EXECUTION_CONTEXT)) {
      StringBuffer sb = new StringBuffer("\t<event>");
      sb.append(op).append("</event>").append(nl);
      // A context may have no thread bound; an empty context element is written instead of
      // dereferencing a null thread.
      if (ctx.getThread() == null) sb.append("\t<context></context>").append(nl);
      else sb.append("\t<context>").append(ctx.getThread().getName()).append("</context>").append(nl);
      // The hash code tells apart contexts that share a thread name or have no thread.
      sb.append("\t<context-id>").append(Integer.toString(ctx.hashCode())).append("</context-id>").append(nl);
      sb.append(dumpExecutionThreads());
      serverTrace.trace("execution-context-changed", sb.toString());
    }
  }
  
}
