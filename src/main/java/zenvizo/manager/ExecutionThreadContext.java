package zenvizo.manager;

import javax.security.auth.Subject;

/**
 * What a thread is running: the container taken from a pool for the current call, and the
 * caller's subject. Kept by the PoolManager, one per thread running a container.
 */
public class ExecutionThreadContext {

    volatile Thread thread;
    volatile ContainerResources container;
    volatile Subject subject;
    volatile Object tracer;

    ExecutionThreadContext(Thread thread) {
        this.thread = thread;
    }

    public ContainerResources getContainer() {
        return container;
    }

    public Subject getSubject() {
        return subject;
    }

    public Thread getThread() {
        return thread;
    }

    /**
     * The execution trace of the current call, or null once it has ended.
     */
    public void setTracer(Object tracer) {
        this.tracer = tracer;
    }

    public String toString() {
        String nl = System.getProperty("line.separator");
        StringBuffer sb = new StringBuffer("\t<execution-thread>").append(nl);
        Thread t = thread;
        sb.append("\t\t<thread>").append(t == null ? "" : t.getName()).append("</thread>").append(nl);
        sb.append("\t\t<context-id>").append(Integer.toString(hashCode())).append("</context-id>").append(nl);
        sb.append("\t\t<container>").append(container).append("</container>").append(nl);
        if (tracer != null) {
            sb.append("\t\t<tracer>").append(tracer).append("</tracer>").append(nl);
        }
        sb.append("\t</execution-thread>").append(nl);
        return sb.toString();
    }
}
