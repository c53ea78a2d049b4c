/*
 * Variant of RmiEntity that exports and unexports itself over IIOP with PortableRemoteObject,
 * running both steps inside privileged actions; finalize() also unexports.
 */
package zenvizo.server;

import java.net.InetAddress;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.rmi.PortableRemoteObject;

public class IiopEntity extends RmiEntity implements Remote
{
	/**
	 * Holds the object being exported so the privileged action can read it.
	 */
	Remote exportable;

	protected IiopEntity()
	{
		super();
		protocol = "iiop";
	}

	void export(Remote obj)
	throws RemoteException
	{
		exportable = obj;
		try
		{
			AccessController.doPrivileged(new PrivilegedExceptionAction()
			{
				public Object run()
				throws Exception
				{
					Remote exp = exportable;
					PortableRemoteObject.exportObject(exp);
					return null;
				}
			});
		}
		catch (PrivilegedActionException x)
		{
			// Unwraps the privileged failure: a RemoteException is rethrown unchanged, and any
			// other cause is wrapped in a RemoteException with an empty message.
			Throwable th = x.getCause();
			if (th instanceof RemoteException)
			{
				throw (RemoteException) th;
			}
			throw new RemoteException("", th);
		}
	}

	void unexport()
	{
		AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				try
				{
					PortableRemoteObject.unexportObject(IiopEntity.this);
				}
				catch (RemoteException rx)
				{}
				return null;
			}
		});
		// After unexporting, closes and clears the inherited primaryKeysIterator, so a repeated
		// call skips it.
		if (primaryKeysIterator != null)
		{
			primaryKeysIterator.close();
			primaryKeysIterator = null;
		}
	}

	/**
	 * No client address is reported for IIOP; this always returns null.
	 */
	InetAddress getClientHost()
	{
		return null;
	}

	protected void finalize()
	{
		unexport();
	}
}
