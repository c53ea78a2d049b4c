package zenvizo.manager;

/**
 * An object held by the LeaseManager for a limited time. Times are in milliseconds.
 */
public interface LeasedObject {

    /**
     * The object the lease is about; the lease manager finds and removes leases by it.
     */
    Object getObject();

    /**
     * Milliseconds left, negative once the lease has run out.
     */
    long getTimeToLive();

    long getTimeToLive(long now);

    /**
     * Starts counting the lease from now; called when the lease manager takes the object.
     */
    void setTimerStart();

    /**
     * Told when the lease runs out.
     */
    TimerListener getTimerListener();
}
