/*
 * Base for pools of server objects: setRtServerObject applies lease, wait timeout and maximum size
 * from the runtime description, and the pool listens to state changes of its objects to recycle or
 * discard them and relays each change to its own listener.
 */
package zenvizo.server;

import zenvizo.manager.AbstractPool;
import zenvizo.manager.StateEvent;
import zenvizo.server.deploy.runtime.RtServerObject;
import zenvizo.server.log.ServerTrace;

/**
 * <p>Title: ServerPool</p>
 * <p>Description: base pool for server objects.</p>
 */

public abstract class ServerPool extends AbstractPool implements StateChangedListener {

    Manager manager;
    ServerTrace serverTrace;
    RtServerObject rtServerObject;

    ServerPool(Manager mgr) {
        manager = mgr;
    }
    
    void setRtServerObject(RtServerObject rt) {
        
        rtServerObject = rt;
        
        // -1 in any of the three values keeps the pool's current setting.
        int val = rt.getPersistence();
        if (val != -1) {
            setLease(val);
        }

        val = rt.getWaitTimeout();
        if (val != -1) {
            setWaitTimeout(val);
        }

        val = rt.getMaxInstances();
        if (val != -1) {
            setMaximum(val);
        }
    }
    
    public long getInstanceTimeout(Object[] args) {
        return -1;
    }

    /**
     * Makes the source available again, or removes and destroys it,
     * and passes the change on to the listener.
     */
    public void stateChanged(StateEvent evt) {
        Object cont = evt.getSource();
        switch (evt.getId()) {
            
            case 1: // available
                // A Container is made available with its own persistence as lease; other sources
                // use the default lease.
                if (cont instanceof Container) {
                    setAvailable(cont, ((Container) cont).getPersistence());
                } else {
                    setAvailable(cont);
                }
                if (listener != null) {
                    StateEvent se = new StateEvent(1, cont);
                    listener.poolStateChanged(se);
                }
                break;

            // Ids 2, 3 and 6 all remove and destroy the object and reach the listener as id 2; any
            // other id is ignored.
            case 2: // no longer usable
            case 3:
            case 6:
                remove(cont);
                destroy(cont);
                if (listener != null) {
                    StateEvent se = new StateEvent(2, cont);
                    listener.poolStateChanged(se);
                }
                break;
        }
    }
}
