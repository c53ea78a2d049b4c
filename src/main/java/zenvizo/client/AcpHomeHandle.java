package zenvizo.client;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.HomeHandle;

/**
 * Handle of an ACP home: the home stub itself, which travels by value.
 */
public class AcpHomeHandle implements HomeHandle
{
    AcpEJBHome home;

    public AcpHomeHandle(AcpEJBHome home)
    {
        this.home = home;
    }

    public EJBHome getEJBHome() throws RemoteException
    {
        return home;
    }
}
