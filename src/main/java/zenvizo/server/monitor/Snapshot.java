/*
 * Holds one set of monitoring figures: percentages and counts for the JVM process, plus
 * machine-wide CPU, memory and swap use, the thread count and an activity value. Monitors fill it
 * through the constructor and setters. toString(true) writes the fields colon-separated and load
 * reads them back in that same order, so the two must change together. display gives a labelled
 * form for reading.
 */
package zenvizo.server.monitor;

import java.io.Serializable;

import zenvizo.util.StringParser;

public class Snapshot implements Serializable {
    // JVM part
    int jvmCpuUsage; // %
    int jvmMemUsage; // %
    int jvmOpenedFiles;
    long jvmMemSize;

    // Whole machine part
    int cpuUsage;
    int swapUsage;
    int memUsage;
    int threads;
    int activity;

    public Snapshot() {
    }

    /**
     * Only the CPU figure is clamped to the range 0..100, so 200 becomes 100 and -5 becomes 0; the
     * memory figure is stored as given.
     */
    public Snapshot(int cpu, int mem) {
        if (cpu > 100) cpu = 100;
        else if (cpu < 0) cpu = 0;
        jvmCpuUsage = cpu;
        jvmMemUsage = mem;
    }

    public int getJvmCpuUsage() {
        return jvmCpuUsage;
    }

    public int getJvmMemUsage() {
        return jvmMemUsage;
    }

    public void setJvmMemSize(long mem) {
        jvmMemSize = mem;
    }

    public long getJvmMemSize() {
        return jvmMemSize;
    }

    public void setJvmOpenedFiles(int f) {
        jvmOpenedFiles = f;
    }

    public int getJvmOpenedFiles() {
        return jvmOpenedFiles;
    }

    // Whole machine part ----------------------------------------------------

    public void setCpuUsage(int cpu) {
        cpuUsage = cpu;
    }

    public int getCpuUsage() {
        return cpuUsage;
    }

    public void setMemUsage(int val) {
        memUsage = val;
    }

    public int getMemUsage() {
        return memUsage;
    }

    public void setSwapUsage(int val) {
        swapUsage = val;
    }

    public int getSwapUsage() {
        return swapUsage;
    }

    public void setThreads(int val) {
        threads = val;
    }

    public int getThreads() {
        return threads;
    }

    public void setActivity(int val) {
        activity = val;
    }

    public int getActivity() {
        return activity;
    }

    public String display() {
        StringBuilder sb = new StringBuilder("CPU:");
        sb.append(jvmCpuUsage).append("% MEM:").append(jvmMemUsage);
        sb.append("% MEM-SIZE ").append(jvmMemSize).append(" TOTAL-CPU ");
        sb.append(cpuUsage).append(" TOTAL-MEM ").append(memUsage);
        sb.append(" FILES ").append(jvmOpenedFiles);
        sb.append(" SWAP ").append(swapUsage);
        sb.append(" THREADS ").append(threads);
        sb.append(" ACTIVITY ").append(activity);
        return sb.toString();
    }

    public String toString() {
        return toString(true);
    }

    /**
     * With full set, writes all nine fields in load's order, for example
     * 12:40:80:51200:30:0:65:25:0. Without it, writes only open files, JVM memory size, machine
     * memory and threads, giving 80:51200:65:25.
     */
    public String toString(boolean full) {
        StringBuilder sb = new StringBuilder("");
        if (full) {
            sb.append(jvmCpuUsage);
            sb.append(':').append(jvmMemUsage).append(':');
        }
        sb.append(jvmOpenedFiles);
        sb.append(':').append(jvmMemSize);
        if (full) sb.append(':').append(cpuUsage);
        if (full) sb.append(':').append(swapUsage);
        sb.append(':').append(memUsage);
        sb.append(':').append(threads);
        if (full) sb.append(':').append(activity);
        return sb.toString();
    }

    /**
     * Assigns up to nine tokens by position and ignores any beyond the ninth. Fewer tokens leave
     * the later fields unchanged. A non-numeric token throws NumberFormatException after the
     * earlier fields have already been set.
     */
    public void load(String s) {
        StringParser st = new StringParser(s, ":");
        for (int i = 0; i < 9 && st.hasMoreTokens(); i++) {
            String v = st.nextToken();
            switch (i) {
                case 0: jvmCpuUsage = Integer.parseInt(v);break;
                case 1: jvmMemUsage = Integer.parseInt(v);break;
                case 2: jvmOpenedFiles = Integer.parseInt(v);break;
                case 3: jvmMemSize = Long.parseLong(v);break;
                case 4: cpuUsage = Integer.parseInt(v);break;
                case 5: swapUsage = Integer.parseInt(v);break;
                case 6: memUsage = Integer.parseInt(v);break;
                case 7: threads = Integer.parseInt(v);break;
                case 8: activity = Integer.parseInt(v);break;
            }
        }
    }
}
