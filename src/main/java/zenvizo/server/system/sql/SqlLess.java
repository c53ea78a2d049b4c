/*
 * Declares the remote operations that SqlLessAcpStub forwards, all keyed by a repository name:
 * repository checks, listing HSQL bases, table listing, description and data views, SQL updates
 * and row deletion. As an EJBObject interface, every method declares RemoteException, and most
 * also declare NamingException and SQLException.
 */
package zenvizo.server.system.sql;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

import javax.ejb.EJBObject;
import javax.naming.NamingException;

/**
 * Remote for SqlEjb
 */
public interface SqlLess
extends EJBObject
{
  public boolean isRepository(String repository) throws RemoteException;
  public boolean isBpmRepository(String repository) throws RemoteException;
  public String[] getHsqlBases() throws RemoteException;
  public Properties getInfo(String repository)
    throws NamingException, SQLException, RemoteException;
  public ArrayList showTables(String repository)
    throws NamingException, SQLException, RemoteException;
  public ArrayList describeTable(String repository, String table)
    throws NamingException, SQLException, RemoteException;
  public ArrayList viewData(String repository, String table, String col)
    throws NamingException, SQLException, RemoteException;
  /**
   * Overload of viewData with two extra ints; the stub declares them as int.class so the remote
   * side can tell this signature from the three-argument one.
   */
  public ArrayList viewData(String repository, String table, String col,
    int start, int amount)
    throws NamingException, SQLException, RemoteException;
  public void update(String repository, String sql)
    throws NamingException, SQLException, RemoteException;
  public void deleteData(String repository, String table, int[] idx,
    int invalidIdx)
    throws NamingException, SQLException, RemoteException;
}
