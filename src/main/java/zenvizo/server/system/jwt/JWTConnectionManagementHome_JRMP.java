/*
 * Server-side home that makes a JWTConnectionManagement_JRMP object, runs the matching ejbCreate
 * on it, exports it for remote calls and returns it; both create methods keep that order.
 */
package zenvizo.server.system.jwt;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;

import zenvizo.server.JrmpHome;
import zenvizo.server.ObjectHandle;

public class JWTConnectionManagementHome_JRMP extends JrmpHome implements JWTConnectionManagementHome, ObjectHandle{

	public JWTConnectionManagement create()
	throws CreateException, RemoteException{
	
		try{
			JWTConnectionManagement_JRMP obj = (JWTConnectionManagement_JRMP) createEJBObject();
			obj.ejbCreate();
			
			// Export comes after ejbCreate, so an object whose initialisation threw is never
			// passed to export.
			export(obj);
			
			return obj;
		}catch(Exception f){
			// Declared exceptions and EJBException are rethrown as they are; anything else,
			// including a ClassCastException from the cast above, becomes an EJBException.
			if(f instanceof CreateException)
				throw (CreateException)f;
			else
				if(f instanceof RemoteException)
					throw (RemoteException)f;
				else if(f instanceof EJBException)
						throw (EJBException)f;
				else throw new EJBException(f);
		}
	}

	public JWTConnectionManagement create(String jwtServer,String jwtAdmin)
	throws CreateException, RemoteException{
	
		//Creates a JRMP object
		try{
			JWTConnectionManagement_JRMP obj = (JWTConnectionManagement_JRMP) createEJBObject();
			obj.ejbCreate(jwtServer, jwtAdmin);

			export(obj);
			
			return obj;
		}catch(Exception f){
			if(f instanceof CreateException)
				throw (CreateException)f;
			else
				if(f instanceof RemoteException)
					throw (RemoteException)f;
				else if(f instanceof EJBException)
						throw (EJBException)f;
					else throw new EJBException(f);
		}
	}
}
