/*
 * Client-side home for the SqlLess bean over the ACP transport. The constructor records the server
 * URL and the home and remote interface names, and marks the bean as a stateless session bean.
 * create then asks the server to run ejbCreate and wraps the resulting handle in a SqlLessAcpStub.
 */
package zenvizo.server.system.sql;

import java.rmi.RemoteException;

import javax.ejb.CreateException;

import zenvizo.client.AcpEJBHome;
import zenvizo.client.AcpHomeHandle;

/**
 * ACP SqlLessEJB home stub
 */

public class SqlLessHomeAcpStub extends AcpEJBHome implements SqlLessHome
{

  /**
   * ZENVIZO server URL
   * @param url Server URL
   */
  public SqlLessHomeAcpStub(String url)
  {
    setUrl(url);
    setHomeInterface("zenvizo.server.system.sql.SqlLessHome");
    setRemoteInterface("zenvizo.server.system.sql.SqlLess");
    setSession(true);
    setStateless(true);
  }

  public SqlLess create()
    throws CreateException, RemoteException
  {
    try
    {
      // Asks the server at url to run ejbCreate with no arguments.
      execute(url, "ejbCreate", null, null);
    }
    catch (Exception e)
    {
      if (e instanceof CreateException)
      {
        throw (CreateException)e;
      }
      if (e instanceof RemoteException)
      {
        throw (RemoteException)e;
      }
      // Other failures are wrapped in a RemoteException with an empty message, so only the
      // declared exception types escape.
      throw new RemoteException("", e);
    }
    AcpHomeHandle homeHandle = (AcpHomeHandle)getHomeHandle();
    SqlLessAcpStub stub = new SqlLessAcpStub(objectHandle, homeHandle, connection, interact, rfact);
    // objectHandle is cleared after it is handed to the stub, so the next create starts without
    // it.
    objectHandle = null;
    return stub;
  }
}
