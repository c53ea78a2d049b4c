/*
 * Ends an RMI execution over JRMP. In one privileged block it logs out logCtx and then forcibly
 * unexports the object, ignoring a failure of either step so the second still runs. getClientHost
 * returns the caller's address, or null outside a remote call or on a lookup failure.
 */
package zenvizo.server;

import java.net.InetAddress;
import java.rmi.RemoteException;
import java.rmi.server.RemoteServer;
import java.security.AccessController;
import java.security.PrivilegedAction;

import zenvizo.server.jrmp.JRMI;

public class JrmpExecution extends RmiExecution {
	protected JrmpExecution() {
		protocol = "rmi";
	}

	void unexport() {
		AccessController.doPrivileged(
									new PrivilegedAction() {
											public Object run() {
											try {
												logCtx.logout();
											} catch (Exception ignore) {
											}
											try {
												JRMI.unexportObject(JrmpExecution.this, true);
											} catch (RemoteException rx) {
											}
											return null;
										}
									});
	}

	InetAddress getClientHost() {
		try {
			String client = RemoteServer.getClientHost();
			return InetAddress.getByName(client);
		}
		catch (Exception x) {
			return null;
		}
	}

}
