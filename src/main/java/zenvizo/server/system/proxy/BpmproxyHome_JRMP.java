/*
 * Server-side RMI home that builds a Bpmproxy_JRMP object, runs its ejbCreate, exports it and
 * returns it to the caller.
 */
package zenvizo.server.system.proxy;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;

import zenvizo.server.JrmpHome;
import zenvizo.server.ObjectHandle;

public class BpmproxyHome_JRMP extends JrmpHome implements BpmproxyHome, ObjectHandle
{

    public BpmproxyHome_JRMP()
    {
    }

    public Bpmproxy create()
        throws CreateException, RemoteException
    {
        try
        {
            // ejbCreate runs before export, so a failed creation is never exported.
            // CreateException, RemoteException and EJBException pass through, and any other
            // exception is wrapped in EJBException.
            Bpmproxy_JRMP jrmp = (Bpmproxy_JRMP)createEJBObject();
            jrmp.ejbCreate();
            export(jrmp);
            return jrmp;
        }
        catch(Exception exception)
        {
            if(exception instanceof CreateException)
                throw (CreateException)exception;
            if(exception instanceof RemoteException)
                throw (RemoteException)exception;
            if(exception instanceof EJBException)
                throw (EJBException)exception;
            else
                throw new EJBException(exception);
        }
    }
}
