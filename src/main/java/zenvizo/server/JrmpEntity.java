/*
 * Ties an RMI entity to the JRMP transport through JRMI. It runs export and unexport inside
 * privileged blocks and reports the caller's address.
 */
package zenvizo.server;

import java.net.InetAddress;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteServer;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import zenvizo.server.jrmp.JRMI;

public class JrmpEntity extends RmiEntity {
	Remote exportable;

	protected JrmpEntity() {
		protocol = "rmi";
	}

	void export(final Remote obj) throws RemoteException {
		// Kept in a field that the privileged action reads. A checked failure arrives wrapped in
		// PrivilegedActionException and is unwrapped below: a RemoteException is rethrown as is,
		// anything else inside a new RemoteException with an empty message.
		exportable = obj;
		try {
			AccessController.doPrivileged(
								new PrivilegedExceptionAction() {
									public Object run() throws Exception {
										Remote exp = exportable;
										JRMI.exportObject(exp);
										return null;
									}
								});
		} catch (PrivilegedActionException x) {
			Throwable th = x.getCause();
			if (th instanceof RemoteException)
				throw (RemoteException) th;
			else
				throw new RemoteException("", th);
		}
	}

	void unexport() {
		AccessController.doPrivileged(
									new PrivilegedAction() {
										public Object run() {
											try {
												// Forces the unexport even while calls are in
												// progress; a RemoteException is ignored so that the
												// key iterator is still closed.
												JRMI.unexportObject(JrmpEntity.this, true);
											} catch (RemoteException rx) {
											}
											return null;
										}
									});
		if (primaryKeysIterator != null) {
			// Nulling it makes a repeated unexport skip the close.
			primaryKeysIterator.close();
			primaryKeysIterator = null;
		}
	}

	InetAddress getClientHost() {
		try {
			// This throws outside a remote call or when the host cannot be resolved, and null is
			// returned in either case.
			String client = RemoteServer.getClientHost();
			return InetAddress.getByName(client);
		}
		catch (Exception x) {
			return null;
		}
	}

}
