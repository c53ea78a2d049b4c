/*
 * Samples the JVM process and the whole machine through the Sigar native library, filling every
 * Snapshot field except activity. Process CPU, resident memory and the open file count come from
 * Sigar for the pid read at construction. Heap share and thread count come from the JVM itself.
 * Machine CPU, memory and swap come from Sigar's system-wide calls. As a TimerTask, its run prints
 * a snapshot to standard error.
 */
package zenvizo.server.monitor;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.TimerTask;

import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.Mem;
import org.hyperic.sigar.ProcCpu;
import org.hyperic.sigar.ProcFd;
import org.hyperic.sigar.ProcMem;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.Swap;

public class SysMonitor extends TimerTask implements Monitor {
    Runtime runtime;
    Sigar sigar = new Sigar();
    long pid;

    public SysMonitor() {
        runtime = Runtime.getRuntime();
        pid = sigar.getPid();
    }

    public Snapshot getSnapshot() {
        return (Snapshot)AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                try {
                    // Jvm part --------------------------------------------------------------
                    ProcCpu procCpu = sigar.getProcCpu(pid);
                    // Sigar gives a fraction, which is scaled to a percent: 0.35 becomes 35.
                    // Anything above 100 is clamped by the Snapshot constructor.
                    double val = procCpu.getPercent() * 100.0;
                    int cpu = (int)val;
                    long mem = runtime.totalMemory();
                    long max = runtime.maxMemory();
                    mem = (mem * 100) / max;

                    Snapshot snap = new Snapshot(cpu, (int)mem);

                    ProcMem procMem = sigar.getProcMem(pid);
                    long memSize = procMem.getResident();
                    // The value is stored divided by 1024, so 52,428,800 becomes 51,200.
                    snap.setJvmMemSize(memSize / 1024);

                    // System part ------------------------------------------------------------
                    CpuPerc cpuPerc = sigar.getCpuPerc();
                    // The combined machine CPU is scaled the same way, but setCpuUsage stores it
                    // without clamping.
                    val = cpuPerc.getCombined() * 100.0;
                    snap.setCpuUsage((int)val);

                    ProcFd procFd = sigar.getProcFd(pid);
                    snap.setJvmOpenedFiles((int)procFd.getTotal());

                    Swap swap = sigar.getSwap();
                    // a machine without swap reports a total of zero
                    long lval = swap.getTotal() > 0 ? (swap.getUsed() * 100) / swap.getTotal() : 0;
                    snap.setSwapUsage((int)lval);

                    Mem memory = sigar.getMem();
                    lval = (memory.getUsed() * 100) / memory.getTotal();
                    snap.setMemUsage((int)lval);

                    ThreadMXBean thread = ManagementFactory.getThreadMXBean();
                    long[] id = thread.getAllThreadIds();
                    snap.setThreads(id.length);
                    return snap;
                } catch (SigarException sex) {
                    sex.printStackTrace();
                }
                return null;
            }
        });
    }

    /**
     * Each pass allocates memory and spins through an empty billion-step loop, so the hundred
     * printed snapshots show load.
     */
    public static void main(String[] args) throws Exception {
        SysMonitor mon = new SysMonitor();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 100; ++i) {
            System.err.println(mon.getSnapshot());
            for (int j = 0; j < 1000000; ++j) {
                sb.append(" ");
            }
            for (long j = 0; j < 1000000000; ++j) {
            }
            Thread.sleep(10);
        }
    }

    public void run() {
        System.err.println(getSnapshot());
    }
}
