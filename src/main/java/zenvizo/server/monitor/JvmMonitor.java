/*
 * Measures this JVM's CPU and heap use as percentages and packs them, with the thread count, into
 * a Snapshot. CPU is a delta. Static fields shared by all instances keep the previous time and CPU
 * total, so each call reports the average since the previous call, and the first call averages
 * since JVM start. The first call also decides once, from the OS name and Java version, whether to
 * sum every thread's CPU time or take only the calling thread's. As a TimerTask it prints a
 * snapshot on each scheduled run, and main drives it in a loop.
 */
package zenvizo.server.monitor;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.TimerTask;

public class JvmMonitor extends TimerTask implements Monitor {
    /**
     * Stays -1 until the first getSnapshot call, then holds 1 or 0 for the rest of the JVM's life;
     * it selects how total CPU time is gathered.
     */
    static int linuxBug = -1;
    static int numProcs;
    /**
     * Together with lastCpu, holds the wall-clock milliseconds and total CPU nanoseconds of the
     * last sample whose elapsed time was nonzero; that sample is the base for the next delta.
     */
    static long lastSnapshot;
    static long lastCpu;

    @Override
    public Snapshot getSnapshot() {
        if (linuxBug == -1) {
            OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
            if ("Linux".equals(os.getName()) && "1.5.0_07".compareTo(System.getProperty("java.version")) > 0) {
                linuxBug = 1;
            } else {
                linuxBug = 0;
            }
            RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();
            // Starting from the JVM start time makes the first call report the average CPU since
            // startup, because lastCpu is still zero.
            lastSnapshot = rt.getStartTime();
        }
        // The MXBean queries run under doPrivileged, so callers without management permissions
        // still get a result when a security manager is installed.
        return (Snapshot)AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                Snapshot snap = null;
                try {
                    long cpu = 0L;
                    ThreadMXBean thread = ManagementFactory.getThreadMXBean();
                    long[] id = thread.getAllThreadIds();
                    if (thread.isThreadCpuTimeSupported() && thread.isThreadCpuTimeEnabled()) {
                        long totalCpu = 0L;
                        if (JvmMonitor.linuxBug == 1) {
                            totalCpu = thread.getCurrentThreadCpuTime();
                        } else {
                            for (int i = 0; i < id.length; i++) {
                                totalCpu += thread.getThreadCpuTime(id[i]);
                            }
                        }
                        long time = System.currentTimeMillis();
                        // CPU nanoseconds divided by 10000 and by elapsed milliseconds give a
                        // percent: 2,000,000,000 ns over 1000 ms gives 200, which Snapshot clamps
                        // to 100. A call in the same millisecond as the last one reports zero CPU
                        // and keeps the previous sample as the base.
                        long elapsed = time - JvmMonitor.lastSnapshot;
                        if (elapsed != 0L) {
                            cpu = (totalCpu - JvmMonitor.lastCpu) / 10000L / elapsed;
                            JvmMonitor.lastSnapshot = time;
                            JvmMonitor.lastCpu = totalCpu;
                        }
                    }
                    long mem = Runtime.getRuntime().totalMemory();
                    long max = Runtime.getRuntime().maxMemory();
                    // Committed heap as a share of the maximum heap: 256 MB of 1024 MB gives 25.
                    // Unlike CPU, this value is not clamped.
                    mem = (mem * 100) / max;
                    snap = new Snapshot((int)cpu, (int)mem);
                    snap.setThreads(id.length);
                } catch (Throwable x) {
                    x.printStackTrace();
                }
                return snap;
            }
        });
    }

    public void run() {
        Snapshot snap = getSnapshot();
        System.err.println(snap);
    }

    /**
     * Each pass appends a million spaces to grow the heap and use CPU, so the hundred printed
     * snapshots show changing numbers.
     */
    public static void main(String[] args) throws Exception {
        StringBuilder sb = new StringBuilder();
        JvmMonitor monitor = new JvmMonitor();
        for (int i = 0; i < 100; ++i) {
            System.err.println(monitor.getSnapshot());
            for (int j = 0; j < 1000000; ++j) {
                sb.append(" ");
            }
            Thread.sleep(100);
        }
    }
}
