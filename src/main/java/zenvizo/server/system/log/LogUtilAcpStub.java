/*
 * Client-side proxy for LogUtil that forwards getAssociatedData to the server through the execute
 * call inherited from AcpEJBObject, addressed by getUrl(). LogUtilHomeAcpStub.create builds it
 * with the home's connection, interaction and record factory, so the stub uses the same connector
 * channel as its home.
 */
package zenvizo.server.system.log;

import java.rmi.RemoteException;

import javax.resource.cci.Interaction;

import zenvizo.client.AcpEJBObject;
import zenvizo.client.AcpHomeHandle;
import zenvizo.connector.AcpConnection;
import zenvizo.connector.AcpRecordFactory;

//-----------------------------------------------------------------------------
//                           class LogUtilAcpStub
//-----------------------------------------------------------------------------

/**
 * LogUtil-Objekte auf dem Client werden über diese Klasse im VM standortsicher
 * abgelegt
 */

public class
LogUtilAcpStub extends AcpEJBObject implements LogUtil
{
    /**
     * ctor
     */
    public LogUtilAcpStub(String ojbectHandle, AcpHomeHandle homeHandle)
    {
        super(ojbectHandle, homeHandle);
    }

    /**
     * ctor
     */
    public LogUtilAcpStub(
        String             objectHandle,
        AcpHomeHandle      homeHandle,
        AcpConnection      connection,
        Interaction        interact,
        AcpRecordFactory   rfact
        )
    {
        // Takes over the connector objects supplied by the creating home.
        super(objectHandle, homeHandle);
        this.connection = connection;
        this.interact   = interact;
        this.rfact      = rfact;
    }

    /**
     * getAssociatedData
     */
    public Object[] getAssociatedData(
        String  logName,
        String  jndiName,
        long    time,
        long    seq
        )
    throws
        RemoteException
    {
        try {
            // Parameter types and values go in parallel arrays, index by index; the longs are
            // declared as Long.TYPE so the remote side sees the signature (String, String, long,
            // long), while the values themselves are boxed.
            Class    []cs = new Class[4];
            Object   []os = new Object[4];

            cs[0] = String.class; os[0] = logName;
            cs[1] = String.class; os[1] = jndiName;
            cs[2] = Long.TYPE;    os[2] = new Long(time);
            cs[3] = Long.TYPE;    os[3] = new Long(seq);
            return (Object[])execute(getUrl(), "getAssociatedData", cs, os);
        }
        catch (Exception e) {
            // RemoteException passes through unchanged; any other failure is wrapped in a
            // RemoteException with an empty message and the original as cause.
            if (e instanceof RemoteException) {
                throw (RemoteException)e;
            }
            throw new RemoteException("", e);
        }
    }
}

//-----------------------------------------------------------------------------
