/*
 * A javax.ejb.Timer that only carries the Serializable info given at construction, which getInfo
 * returns. The schedule queries report zero remaining time and no next timeout or handle, and
 * cancel changes nothing.
 */
package zenvizo.server.system.recovery;

import java.io.Serializable;
import java.util.Date;

import javax.ejb.EJBException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.Timer;
import javax.ejb.TimerHandle;

public class RecoveryTimer implements Timer {

    Serializable data;

    /**
     * Creates a new RecoveryTimer object.
     */
    RecoveryTimer(Serializable data) {
        // The value is stored by reference as given, including null. The constructor is
        // package-private, so only code in this package can create these timers.
        this.data = data;
    }

    public void cancel() throws IllegalStateException, NoSuchObjectLocalException, EJBException {
    }

    public long getTimeRemaining() throws IllegalStateException, NoSuchObjectLocalException, EJBException {
        return 0;
    }

    public Date getNextTimeout() throws IllegalStateException, NoSuchObjectLocalException, EJBException {
        return null;
    }

    public Serializable getInfo() throws IllegalStateException, NoSuchObjectLocalException, EJBException {
        return data;
    }

    public TimerHandle getHandle() throws IllegalStateException, NoSuchObjectLocalException, EJBException {
        return null;
    }
}
