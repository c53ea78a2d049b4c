/*
 * Home interface whose create returns a new Bpmproxy session, reporting failures as
 * CreateException or RemoteException.
 */
package zenvizo.server.system.proxy;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface BpmproxyHome
    extends EJBHome
{

    public abstract Bpmproxy create()
        throws CreateException, RemoteException;
}
