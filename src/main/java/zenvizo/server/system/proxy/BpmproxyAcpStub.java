/*
 * Client-side Bpmproxy that sends each call by name over the AcpEJBObject transport. Each method
 * builds parallel arrays of parameter types and values, then passes them with its method name and
 * the object URL to the inherited execute. It casts the result to the declared type. Failures
 * reach the caller as RemoteException, except that executeProcess also lets runtime exceptions
 * through.
 */
package zenvizo.server.system.proxy;

import java.rmi.RemoteException;

import javax.resource.cci.Interaction;

import zenvizo.client.AcpEJBObject;
import zenvizo.client.AcpHomeHandle;
import zenvizo.connector.AcpConnection;
import zenvizo.connector.AcpRecordFactory;
import zenvizo.process.BpmDescription;

public class BpmproxyAcpStub
    extends AcpEJBObject
    implements Bpmproxy
{

    public BpmproxyAcpStub(String url, AcpHomeHandle homeHandle)
    {
        super(url, homeHandle);
    }

    /**
     * Takes over the home stub's connection, interaction and record factory, as passed in from
     * BpmproxyHomeAcpStub.create.
     */
    public BpmproxyAcpStub(String url, AcpHomeHandle homeHandle, AcpConnection acpConnection, Interaction interaction, AcpRecordFactory recordFactory)
    {
        super(url, homeHandle);
        connection = acpConnection;
        this.interact = interaction;
        rfact = recordFactory;
    }

    public String[] getProcesses()
        throws RemoteException
    {
        try
        {
            // A method with no parameters passes null for both the types array and the values
            // array.
            return (String[])execute(getUrl(), "getProcesses", null, null);
        }
        catch(Exception exception)
        {
            // Non-remote failures, runtime ones included, are wrapped with an empty message, so
            // only the cause carries the detail.
            if(exception instanceof RemoteException)
                throw (RemoteException)exception;
            else
                throw new RemoteException("", exception);
        }
    }

    public BpmDescription[] getProcessDescription(String name)
        throws RemoteException
    {
        try
        {
            Class types[] = new Class[1];
            Object values[] = new Object[1];
            types[0] = String.class;
            values[0] = name;
            return (BpmDescription[])execute(getUrl(), "getProcessDescription", types, values);
        }
        catch(Exception exception)
        {
            if(exception instanceof RemoteException)
                throw (RemoteException)exception;
            else
                throw new RemoteException("", exception);
        }
    }

    public Object executeProcess(String jndiName, String signature, Object params[])
        throws RuntimeException, RemoteException
    {
        try
        {
            // types[i] and values[i] must stay paired by position; params travels as one Object[]
            // value and is not spread into separate arguments.
            Class types[] = new Class[3];
            Object values[] = new Object[3];
            types[0] = String.class;
            values[0] = jndiName;
            types[1] = String.class;
            values[1] = signature;
            types[2] = Object[].class;
            values[2] = params;
            return execute(getUrl(), "executeProcess", types, values);
        }
        catch(Exception exception)
        {
            // Unlike the other two methods, runtime exceptions pass through unwrapped, matching
            // the RuntimeException that the interface declares.
            if(exception instanceof RuntimeException)
                throw (RuntimeException)exception;
            if(exception instanceof RemoteException)
                throw (RemoteException)exception;
            else
                throw new RemoteException("", exception);
        }
    }
}
