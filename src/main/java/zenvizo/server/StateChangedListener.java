package zenvizo.server;

import zenvizo.manager.StateEvent;

/**
 * Listener for state change events in the server.
 */
public interface StateChangedListener {

    /**
     * Called on each server state change, with the event describing it.
     */
    void stateChanged(StateEvent se);
}
