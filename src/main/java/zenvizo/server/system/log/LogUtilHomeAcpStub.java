/*
 * Client-side home for LogUtil over the connector: the constructor records the URL and describes
 * the bean as a stateless session bean with its home and remote interface names, and create asks
 * the server to create it and wraps the result in a LogUtilAcpStub.
 */
package zenvizo.server.system.log;

import java.rmi.RemoteException;

import javax.ejb.CreateException;

import zenvizo.client.AcpEJBHome;
import zenvizo.client.AcpHomeHandle;

//-----------------------------------------------------------------------------
//                          class LogUtilHomeAcpStub
//-----------------------------------------------------------------------------

/**
 * LogUtilHome-Objekte auf dem Client werden über diese Klasse im VM
 * standortsicher abgelegt
 */

public class
LogUtilHomeAcpStub extends AcpEJBHome implements LogUtilHome
{
    /**
     * ctor
     */
    public LogUtilHomeAcpStub(String url)
    {
        setUrl(url);
        setHomeInterface("zenvizo.server.system.log.LogUtilHome");
        setRemoteInterface("zenvizo.server.system.log.LogUtil");
        setSession(true);
        setStateless(true);
    }

    /**
     * create
     */
    public LogUtil create()
    throws
        CreateException,
        RemoteException
    {
        try {
            // Runs ejbCreate remotely with no arguments; CreateException and RemoteException pass
            // through, and other failures become a RemoteException with an empty message.
            execute(url, "ejbCreate", null, null);
        }
        catch (Exception e) {
            if (e instanceof CreateException) {
                throw (CreateException)e;
            }
            if (e instanceof RemoteException) {
                throw (RemoteException)e;
            }
            throw new RemoteException("", e);
        }
        AcpHomeHandle homeHandle = (AcpHomeHandle)getHomeHandle();
        LogUtil do2 = new LogUtilAcpStub(objectHandle,homeHandle,connection,interact,
                                        rfact);
        // The handle now belongs to the new stub; clearing it keeps a later create from handing
        // out the same handle.
        objectHandle = null;
        return do2;
    }
}

//-----------------------------------------------------------------------------
