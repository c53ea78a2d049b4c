/*
 * RmiEntity whose export and unexport do nothing and whose getClientHost returns null; TimedHome
 * uses it for non-session handlers.
 */
package zenvizo.server;

import java.net.InetAddress;
import java.rmi.Remote;
import java.rmi.RemoteException;

public class TimedEntity extends RmiEntity {
	protected TimedEntity() {
	}

	void unexport() {
	}

	InetAddress getClientHost() {
		return null;
	}

	void export(Remote obj) throws RemoteException {
	}
}
