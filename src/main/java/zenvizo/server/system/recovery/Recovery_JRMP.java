/*
 * Passes each Recovery operation to the execute method inherited from JrmpExecution. Each method
 * packs its arguments into an Object array, boxing primitive longs into Long, and names the target
 * with a signature string. An exception from execute is rethrown as is when it is a
 * RemoteException or an EJBException. Anything else is wrapped in an EJBException, which is
 * unchecked, so callers see only declared or unchecked types.
 */
package zenvizo.server.system.recovery;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;

import zenvizo.server.JrmpExecution;

public class Recovery_JRMP extends JrmpExecution implements Recovery {

    public void setTimer(String cSent, long nKey, long dtExec, long dtFreq) throws RemoteException {
        // The string lists the full parameter types in the same order that the array below is
        // filled.
        String method = "setTimer(java.lang.String,long,long,long)";
        Object[] objects = new Object[4];
        objects[0] = cSent;
        objects[1] = new Long(nKey);
        objects[2] = new Long(dtExec);
        objects[3] = new Long(dtFreq);
        try {
            this.execute(method, objects);
        } catch (Exception ex) {
            if (ex instanceof RemoteException) {
                throw (RemoteException) ex;
            } else if (ex instanceof EJBException) {
                throw (EJBException) ex;
            } else {
                throw new EJBException(ex);
            }
        }
    }

    public void removeRecovery(String cSent, long nKey, long dtExec) throws RemoteException {
        String method = "removeRecovery(java.lang.String,long,long)";
        Object[] objects = new Object[3];
        objects[0] = cSent;
        objects[1] = new Long(nKey);
        objects[2] = new Long(dtExec);
        try {
            this.execute(method, objects);
        } catch (Exception ex) {
            if (ex instanceof RemoteException) {
                throw (RemoteException) ex;
            } else if (ex instanceof EJBException) {
                throw (EJBException) ex;
            } else {
                throw new EJBException(ex);
            }
        }
    }

    public Recovery ejbCreate() throws CreateException, RemoteException {
        String method = "ejbCreate()";
        try {
            // The result of execute is cast to Recovery, and null is sent as the argument array.
            // CreateException is tested first because ejbCreate declares it alongside
            // RemoteException.
            return (Recovery) this.execute(method, (Object[]) null);
        } catch (Exception ex) {
            if (ex instanceof CreateException) {
                throw (CreateException) ex;
            } else if (ex instanceof RemoteException) {
                throw (RemoteException) ex;
            } else if (ex instanceof EJBException) {
                throw (EJBException) ex;
            } else {
                throw new EJBException(ex);
            }
        }
    }
}
