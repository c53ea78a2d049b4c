package zenvizo.manager;

import java.util.EventObject;

/**
 * Change of state of a pooled object, the source, told to its pool and by the pool to the pool
 * manager.
 */
public class StateEvent extends EventObject {

    /**
     * Trace names, indexed by id: 1 available again, 2 removed (no longer usable), 3 discarded,
     * 4 taken into use, 5 managed connection factory replaced, 6 stopped (handled like 2).
     */
    public static String[] idName = {
        "none", "available", "removed", "discarded", "used", "factory-replaced", "stopped"
    };

    int id;
    Object pool;

    public StateEvent(int id, Object source) {
        super(source);
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The pool that raised the event.
     */
    public void setPool(Object pool) {
        this.pool = pool;
    }

    public Object getPool() {
        return pool;
    }
}
