package zenvizo.util;

/**
 * A descriptor or configuration file that cannot be loaded. The message names the file; the
 * exception that stopped the load is kept as the linked exception, apart from the cause, which
 * callers may still set with initCause.
 */
public class DeploymentException extends Exception {

    static final long serialVersionUID = 3196534386745811375L;

    Throwable linkedException;

    public DeploymentException(String message, Throwable linked) {
        super(message);
        linkedException = linked;
    }

    public Throwable getLinkedException() {
        return linkedException;
    }

    /**
     * The message, followed by the linked exception when there is one.
     */
    public String getMessage() {
        String m = super.getMessage();
        if (linkedException == null)
            return m;
        return m + ": " + linkedException;
    }
}
