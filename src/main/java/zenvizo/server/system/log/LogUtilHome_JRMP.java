/*
 * Server-side RMI home for LogUtil: create builds the EJB object, runs its ejbCreate and only then
 * exports it, so an object whose ejbCreate throws is never exported.
 */
package zenvizo.server.system.log;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;

import zenvizo.server.JrmpHome;
import zenvizo.server.ObjectHandle;

//-----------------------------------------------------------------------------
//                             class LogUtilHome_JRMP
//-----------------------------------------------------------------------------

public class LogUtilHome_JRMP
extends JrmpHome
implements LogUtilHome, ObjectHandle
{
    /**
     * create
     */
    public LogUtil create()
    throws CreateException, RemoteException
    {
        try {
            LogUtil_JRMP o = (LogUtil_JRMP)createEJBObject();
            o.ejbCreate();
            export(o);
            return o;
        }
        catch (Exception e) {
            // CreateException, RemoteException and EJBException are rethrown as they are; any
            // other exception is wrapped in an EJBException.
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
