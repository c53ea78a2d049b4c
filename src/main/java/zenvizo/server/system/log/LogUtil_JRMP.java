/*
 * Server-side EJB object for LogUtil that hands each call to the inherited execute method as a
 * method signature string plus an argument array, and maps the exceptions that come back to those
 * the interface allows.
 */
package zenvizo.server.system.log;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;

import zenvizo.server.JrmpExecution;

//-----------------------------------------------------------------------------
//                                class LogUtil_JRMP
//-----------------------------------------------------------------------------

/**
 * LogUtil_JRMP als "direkte" EJBObject-Implementation fuer diese LogUtil-Session
 */

public class LogUtil_JRMP
extends JrmpExecution
implements LogUtil
{
    /**
     * getAssociatedData
     */
    public Object[] getAssociatedData(
        String logName,
        String jndiName,
        long time,
        long seq
        )
    throws
        RemoteException
    {
        // The signature must match the bean method's parameter list exactly, with long for the
        // primitive arguments, which are boxed as Long in the array.
        String methodSignature = "getAssociatedData(java.lang.String,java.lang.String,long,long)";
        Object []parameter = new Object[4];
        parameter[0] = logName;
        parameter[1] = jndiName;
        parameter[2] = new Long(time);
        parameter[3] = new Long(seq);

        try {
            return (Object[])execute(methodSignature, parameter);
        }
        catch (Exception e) {
            // RemoteException and EJBException pass through; anything else is wrapped in an
            // EJBException.
            if (e instanceof RemoteException) {
                throw (RemoteException)e;
            }
            if (e instanceof EJBException) {
                throw (EJBException)e;
            }
            throw new EJBException(e);
        }
    }

    /**
     * ejbCreate
     */
    public LogUtil ejbCreate()
    throws CreateException, RemoteException
    {
        String methodSignature = "ejbCreate()";

        try {
            // LogUtilHome_JRMP.create calls this before exporting the object; no arguments are
            // sent, and CreateException passes through in addition to the exceptions handled
            // above.
            return (LogUtil)execute(methodSignature, (Object [])null);
        }
        catch (Exception e) {
            if (e instanceof CreateException) {
                throw (CreateException)e;
            }
            if (e instanceof RemoteException) {
                throw (RemoteException)e;
            }
            if (e instanceof EJBException) {
                throw (EJBException)e;
            }
            throw new EJBException(e);
        }
    }
}

//-----------------------------------------------------------------------------
