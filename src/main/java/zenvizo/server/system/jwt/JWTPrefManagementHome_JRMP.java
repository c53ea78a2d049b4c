/*
 * Creates JRMP remote objects for the preference bean: each create call builds the object, runs
 * its ejbCreate, exports it for remote calls and returns that same object.
 */
package zenvizo.server.system.jwt;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;

import zenvizo.server.JrmpHome;
import zenvizo.server.ObjectHandle;

/**
 * Implements the EJBHome for JRMP.
 */
public class JWTPrefManagementHome_JRMP extends JrmpHome implements zenvizo.server.system.jwt.JWTPrefManagementHome, ObjectHandle
{
	public zenvizo.server.system.jwt.JWTPrefManagement create()
			throws CreateException, RemoteException
	{
		JWTPrefManagement_JRMP jrmp;
		try {
			jrmp= (JWTPrefManagement_JRMP) createEJBObject();
			jrmp.ejbCreate();
			export(jrmp);
			return jrmp;
		} catch (Exception e) { 
			// Create, remote and EJB exceptions are rethrown as they are; any other, such as a
			// ClassCastException from the cast above, becomes an EJBException.
			if (e instanceof CreateException) throw ((CreateException) e);
			if (e instanceof RemoteException) throw ((RemoteException) e);
			if (e instanceof EJBException) throw ((EJBException) e);
			throw new EJBException(e); }
	}
}
