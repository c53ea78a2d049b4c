package zenvizo.util;

/**
 * Trace of one execution, set on the execution thread while the call runs.
 */
public interface Tracer {
}
