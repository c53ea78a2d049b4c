/*
 * RmiExecution variant for IIOP. unexport() first logs out logCtx, then unexports this object,
 * both inside one privileged action, ignoring either failure so the other step still runs;
 * finalize() calls it too.
 */
package zenvizo.server;

import java.net.InetAddress;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.rmi.PortableRemoteObject;

public class IiopExecution extends RmiExecution implements Remote
{
	protected IiopExecution()
	{
		super();
		protocol = "iiop";
	}

	void unexport()
	{
		AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				try
				{
					logCtx.logout();
				}
				catch (Exception ignore)
				{}
				try
				{
					PortableRemoteObject.unexportObject(IiopExecution.this);
				}
				catch (RemoteException rx)
				{}
				return null;
			}
		});
	}

	InetAddress getClientHost()
	{
		return null;
	}

	protected void finalize()
	{
		unexport();
	}
}
