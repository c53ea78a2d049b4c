/*
 * Common contract through which JvmMonitor and SysMonitor each hand out a Snapshot.
 */
package zenvizo.server.monitor;

public interface Monitor {
    public Snapshot getSnapshot();
}
