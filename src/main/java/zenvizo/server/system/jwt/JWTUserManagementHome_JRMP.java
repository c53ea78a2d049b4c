/*
 * Server-side home: create() builds the bean object through the inherited createEJBObject, runs
 * ejbCreate on it, and only then exports it, so remote callers never reach an uninitialized
 * object.
 */
package zenvizo.server.system.jwt;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;

import zenvizo.server.JrmpHome;
import zenvizo.server.ObjectHandle;

public class JWTUserManagementHome_JRMP extends JrmpHome implements JWTUserManagementHome,ObjectHandle {

    public JWTUserManagement create() throws CreateException,RemoteException {
        try {
            JWTUserManagement_JRMP jrmp=(JWTUserManagement_JRMP)createEJBObject();
            jrmp.ejbCreate();
            export(jrmp);
            return jrmp;
        } catch (Exception e) {
            if(e instanceof CreateException) {
                throw (CreateException)e;
            }
            if(e instanceof RemoteException) {
                throw (RemoteException)e;
            }
            if(e instanceof EJBException) {
                throw (EJBException)e;
            }
            // CreateException, RemoteException and EJBException pass through unchanged. Any other
            // exception is wrapped in the unchecked EJBException, because create declares only the
            // two checked types.
            throw new EJBException(e);
        }
    }

}
