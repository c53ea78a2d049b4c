package zenvizo.util;

/**
 * Trace of one execution, set on the execution thread while the call runs.
 */
public interface Tracer {

	boolean isTraced();

	boolean isEnabled(int level);

	void trace(String module, String msg);

	void trace(String module, Exception e);
}
