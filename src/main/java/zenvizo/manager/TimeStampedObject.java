package zenvizo.manager;

/**
 * A pooled object that knows when it was created, so a pool can tell it is older than its
 * expiration time.
 */
public interface TimeStampedObject {

    /**
     * Creation time in milliseconds since January 1, 1970.
     */
    long getCreationTime();
}
