/*
 * Sets the JRMP name suffix and protocol for an RMI home and exports homes through JRMI.
 */
package zenvizo.server;

import java.rmi.Remote;
import java.rmi.RemoteException;

import zenvizo.server.jrmp.JRMI;

public class JrmpHome extends RmiHome {
	protected JrmpHome() {
		sufix = "_JRMP";
		protocol = "rmi";
	}

	protected void export(Remote obj) throws RemoteException {
		JRMI.exportObject(obj);
	}
}
