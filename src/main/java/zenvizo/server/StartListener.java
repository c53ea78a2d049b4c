package zenvizo.server;

import java.util.EventObject;

/**
 * Notified when the server has started.
 */
public interface StartListener {

    /**
     * Called once startup has completed. The event carries its source.
     */
    void started(EventObject so);

}
