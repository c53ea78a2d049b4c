/*
 * Client-side home for the bpm proxy over the ACP transport. The constructor records the URL and
 * describes the bean as a stateless session with the Bpmproxy interfaces. create asks the server
 * to create the bean, then wraps the result in a BpmproxyAcpStub.
 */
package zenvizo.server.system.proxy;

import java.rmi.RemoteException;

import javax.ejb.CreateException;

import zenvizo.client.AcpEJBHome;
import zenvizo.client.AcpHomeHandle;

public class BpmproxyHomeAcpStub
    extends AcpEJBHome
    implements BpmproxyHome
{

    public BpmproxyHomeAcpStub(String url)
    {
        setUrl(url);
        setHomeInterface("zenvizo.server.system.proxy.BpmproxyHome");
        setRemoteInterface("zenvizo.server.system.proxy.Bpmproxy");
        setSession(true);
        setStateless(true);
    }

    public Bpmproxy create()
        throws CreateException, RemoteException
    {
        try
        {
            execute(url, "ejbCreate", null, null);
        }
        catch(Exception exception)
        {
            if(exception instanceof CreateException)
                throw (CreateException)exception;
            if(exception instanceof RemoteException)
                throw (RemoteException)exception;
            else
                throw new RemoteException("", exception);
        }
        AcpHomeHandle homeHandle = (AcpHomeHandle)getHomeHandle();
        // The new stub takes objectHandle as its URL and shares this home's connection,
        // interaction and record factory; the field is then cleared so the value does not stay on
        // the home after being handed over.
        BpmproxyAcpStub stub = new BpmproxyAcpStub(objectHandle, homeHandle, connection, interact, rfact);
        objectHandle = null;
        return stub;
    }
}
