/*
 * Server-side JRMP home that builds a SqlLess_JRMP object, runs its ejbCreate, exports it for
 * remote calls and returns it.
 */
package zenvizo.server.system.sql;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;

import zenvizo.server.JrmpHome;
import zenvizo.server.ObjectHandle;

/**
 * EJB JRMP home implementation
 * @see zenvizo.server.JrmpHome
 */
public class SqlLessHome_JRMP extends JrmpHome implements SqlLessHome, ObjectHandle
{
  public SqlLess create()
     throws CreateException, RemoteException
  {
     try
     {
        SqlLess_JRMP jrmp = (SqlLess_JRMP)createEJBObject();
        jrmp.ejbCreate();
        // Export happens after ejbCreate, so an object whose creation failed is never exported.
        export(jrmp);
        return jrmp;
     }
     catch(Exception e)
     {
        // CreateException, RemoteException and EJBException pass through unchanged; anything else
        // is wrapped in an EJBException.
        if (e instanceof CreateException)
        {
           throw (CreateException)e;
        }
        if (e instanceof RemoteException)
        {
           throw (RemoteException)e;
        }
        if (e instanceof EJBException)
        {
           throw (EJBException)e;
        }
        throw new EJBException(e);
     }
  }
}
