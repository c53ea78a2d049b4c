package zenvizo.manager;

import java.util.EventObject;

/**
 * Told by the lease manager when a lease runs out. The event's source is the expired
 * LeasedObject.
 */
public interface TimerListener {

    void timer(EventObject evt);
}
