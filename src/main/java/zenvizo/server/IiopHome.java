/*
 * RmiHome variant for IIOP that sets the suffix "_IIOP" and exports objects through
 * PortableRemoteObject.
 */
package zenvizo.server;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.rmi.PortableRemoteObject;

public class IiopHome extends RmiHome implements Remote
{
	protected IiopHome()
	{
		super();
		sufix = "_IIOP";
		protocol = "iiop";
	}

	protected void export(Remote obj)
	throws RemoteException
	{
		PortableRemoteObject.exportObject(obj);
	}
}
