/*
 * Implements SqlLess on the client by turning each call into one execute call. Each call passes
 * the URL from getUrl(), the remote method name, an array of parameter types and an array of
 * argument values. The Object result is cast to the declared return type. Each catch block
 * rethrows the checked exceptions that its method declares unchanged. Anything else, including a
 * failed cast or a runtime exception, is wrapped in a RemoteException with an empty message.
 */
package zenvizo.server.system.sql;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

import javax.naming.NamingException;
import javax.resource.cci.Interaction;

import zenvizo.client.AcpEJBObject;
import zenvizo.client.AcpHomeHandle;
import zenvizo.connector.AcpConnection;
import zenvizo.connector.AcpRecordFactory;

/**
 * Proxy for SqlLess EJB
 */
public class SqlLessAcpStub
extends AcpEJBObject
implements SqlLess
{
  /**
   * Passes only the URL and home handle to the superclass and sets no fields of its own.
   */
  public SqlLessAcpStub(String url,AcpHomeHandle home)
  {
    super(url,home);
  }

  /**
   * After super(url,home), assigns the inherited connection, interact and rfact fields, so the
   * caller's values replace anything the superclass constructor set.
   */
  public SqlLessAcpStub(String url,AcpHomeHandle home,AcpConnection conn,Interaction interact,AcpRecordFactory rfact)
  {
    super(url,home);
    connection=conn;
    this.interact=interact;
    this.rfact=rfact;
  }

  // Method implementations

 public void update(String repository, String sql) throws NamingException,SQLException,RemoteException {
    try {
     // The types array must match the values array position for position, with the same length and
     // order, since both describe one remote signature.
     Class[] _acptypes={String.class, String.class};
     Object[] _accparams={repository, sql};
     // The execute result is discarded because update returns nothing.
     execute(getUrl(),"update",_acptypes,_accparams);
    } catch (Exception e) {
      // Declared checked types pass through as they are; any other exception becomes the cause of
      // a new RemoteException.
      if(e instanceof NamingException)
        throw (NamingException)e;
      else if(e instanceof SQLException)
        throw (SQLException)e;
      else if(e instanceof RemoteException)
        throw (RemoteException)e;
      else
        throw new RemoteException("",e);
    }
  }

 public Properties getInfo(String repository) throws NamingException,SQLException,RemoteException {
    try {
     Class[] _acptypes={String.class};
     Object[] _accparams={repository};
     // A result that is not a Properties fails this cast, and the catch block wraps that failure
     // in a RemoteException.
     return (Properties)execute(getUrl(),"getInfo",_acptypes,_accparams);
    } catch (Exception e) {
      if(e instanceof NamingException)
        throw (NamingException)e;
      else if(e instanceof SQLException)
        throw (SQLException)e;
      else if(e instanceof RemoteException)
        throw (RemoteException)e;
      else
        throw new RemoteException("",e);
    }
  }

 public void deleteData(String repository, String table, int[] idx, int invalidIdx) throws NamingException,SQLException,RemoteException {
    try {
     // int.class names the primitive parameter type, but the values array holds objects, so
     // invalidIdx is boxed in an Integer on the next line.
     Class[] _acptypes={String.class, String.class, int[].class, int.class};
     Object[] _accparams={repository, table, idx, new Integer(invalidIdx)};
     execute(getUrl(),"deleteData",_acptypes,_accparams);
    } catch (Exception e) {
      if(e instanceof NamingException)
        throw (NamingException)e;
      else if(e instanceof SQLException)
        throw (SQLException)e;
      else if(e instanceof RemoteException)
        throw (RemoteException)e;
      else
        throw new RemoteException("",e);
    }
  }

 public boolean isRepository(String repository) throws RemoteException {
    try {
     Class[] _acptypes={String.class};
     Object[] _accparams={repository};
     // The result is cast to String and parsed with Boolean.valueOf, which gives true only for
     // "true" in any letter case; null or any other text gives false, and a non-String result
     // fails the cast.
     return Boolean.valueOf((String)execute(getUrl(),"isRepository",_acptypes,_accparams)).booleanValue();
    } catch (Exception e) {
      // Only RemoteException is declared here, so a NamingException or SQLException from execute
      // is wrapped like any other exception.
      if(e instanceof RemoteException)
        throw (RemoteException)e;
      else
        throw new RemoteException("",e);
    }
  }

 public boolean isBpmRepository(String repository) throws RemoteException {
    try {
     Class[] _acptypes={String.class};
     Object[] _accparams={repository};
     return Boolean.valueOf((String)execute(getUrl(),"isBpmRepository",_acptypes,_accparams)).booleanValue();
    } catch (Exception e) {
      if(e instanceof RemoteException)
        throw (RemoteException)e;
      else
        throw new RemoteException("",e);
    }
  }

 public String[] getHsqlBases() throws RemoteException {
    try {
     // The remote method takes no parameters, so null is passed for both the types array and the
     // values array.
     return (String[])execute(getUrl(),"getHsqlBases",null,null);
    } catch (Exception e) {
      if(e instanceof RemoteException)
        throw (RemoteException)e;
      else
        throw new RemoteException("",e);
    }
  }

 public ArrayList showTables(String repository) throws NamingException,SQLException,RemoteException {
    try {
     Class[] _acptypes={String.class};
     Object[] _accparams={repository};
     // A result of another type throws ClassCastException, which ends up wrapped in a
     // RemoteException.
     return (ArrayList)execute(getUrl(),"showTables",_acptypes,_accparams);
    } catch (Exception e) {
      if(e instanceof NamingException)
        throw (NamingException)e;
      else if(e instanceof SQLException)
        throw (SQLException)e;
      else if(e instanceof RemoteException)
        throw (RemoteException)e;
      else
        throw new RemoteException("",e);
    }
  }

 public ArrayList describeTable(String repository, String table) throws NamingException,SQLException,RemoteException {
    try {
     Class[] _acptypes={String.class, String.class};
     Object[] _accparams={repository, table};
     return (ArrayList)execute(getUrl(),"describeTable",_acptypes,_accparams);
    } catch (Exception e) {
      if(e instanceof NamingException)
        throw (NamingException)e;
      else if(e instanceof SQLException)
        throw (SQLException)e;
      else if(e instanceof RemoteException)
        throw (RemoteException)e;
      else
        throw new RemoteException("",e);
    }
  }

 /**
  * Uses the same remote name as the five-argument overload below, so only the types array tells
  * the two apart.
  */
 public ArrayList viewData(String repository, String table, String where) throws NamingException,SQLException,RemoteException {
    try {
     Class[] _acptypes={String.class, String.class, String.class};
     Object[] _accparams={repository, table, where};
     return (ArrayList)execute(getUrl(),"viewData",_acptypes,_accparams);
    } catch (Exception e) {
      if(e instanceof NamingException)
        throw (NamingException)e;
      else if(e instanceof SQLException)
        throw (SQLException)e;
      else if(e instanceof RemoteException)
        throw (RemoteException)e;
      else
        throw new RemoteException("",e);
    }
  }

 public ArrayList viewData(String repository, String table, String where, int from, int count) throws NamingException,SQLException,RemoteException {
    try {
     Class[] _acptypes={String.class, String.class, String.class, int.class, int.class};
     // from and count are boxed like invalidIdx in deleteData, while the types array keeps
     // int.class for each.
     Object[] _accparams={repository, table, where, new Integer(from), new Integer(count)};
     return (ArrayList)execute(getUrl(),"viewData",_acptypes,_accparams);
    } catch (Exception e) {
      if(e instanceof NamingException)
        throw (NamingException)e;
      else if(e instanceof SQLException)
        throw (SQLException)e;
      else if(e instanceof RemoteException)
        throw (RemoteException)e;
      else
        throw new RemoteException("",e);
    }
  }
}
