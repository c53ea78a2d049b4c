/*
 * Remote home whose create call returns a reference to a SqlLess session bean.
 */
package zenvizo.server.system.sql;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface SqlLessHome extends EJBHome
{
   public SqlLess create() throws CreateException, RemoteException;

}
