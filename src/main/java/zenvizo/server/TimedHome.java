/*
 * RmiHome built from an object handler, which TimeoutJob uses to reach a bean for timer delivery.
 * createEJBObject looks up the RtEjb by the handler's name and initializes a TimedExecution or a
 * TimedEntity with this home. export does nothing.
 */
package zenvizo.server;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;

import zenvizo.server.deploy.runtime.RtEjb;

public class TimedHome extends RmiHome {
	Object handler;

	TimedHome(Object hand) {
		handler = hand;
		manager = Manager.getInstance();
		name = Container.getObjectName(handler);
	}

	protected EJBObject createEJBObject() throws RemoteException {
		try {
			RtEjb rtso = (RtEjb)manager.getRtServerObject(name);
			RmiExecution rx = null;
			// HANDLER_SESSION gets a TimedExecution and any other type gets a TimedEntity.
			if (Container.getHandlerType(handler) == Container.HANDLER_SESSION) {
				rx = new TimedExecution();
			}
			else {
				rx = new TimedEntity();
			}
			rx.initialize(this, rtso);
			return rx;
		}
		catch (NoSuchObjectException nsoe) {
			// TimeoutJob ignores IllegalStateException, so a stopped EJB ends timer delivery
			// without an error.
			throw new IllegalStateException(name + ": EJB stopped");
		}
		catch (Throwable t) {
			log("createEJBObject", t);
			t.printStackTrace();
			// Other failures are logged and rethrown as RemoteException.
			throw new RemoteException(name, t);
		}
	}

	protected void export(Remote obj) throws RemoteException {
	}
}
