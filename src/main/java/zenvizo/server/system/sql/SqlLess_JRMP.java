/*
 * Forwards each SqlLess call to the inherited execute method, naming the target by a signature
 * string and passing the arguments in declaration order as an Object array. Int values are boxed
 * into Integer, and null is passed when there are no arguments. The returned Object is cast to the
 * declared return type, or to Boolean and unboxed for the boolean methods. Every method sorts
 * failures the same way: the checked exceptions it declares, RemoteException and EJBException are
 * rethrown unchanged, and anything else is wrapped in a new EJBException.
 */
package zenvizo.server.system.sql;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.naming.NamingException;

import zenvizo.server.JrmpExecution;

public class SqlLess_JRMP extends JrmpExecution
	implements SqlLess
{
  public void update(String bdName, String command)
	throws NamingException, SQLException, RemoteException
  {
    // The signature must list the parameter types fully qualified and exactly in order, because it
    // is the only method name execute receives.
    String method = "update(java.lang.String,java.lang.String)";
    Object[] args = new Object[2];
    args[0] = bdName;
    args[1] = command;
    try
    {
      // The result of execute is ignored because update returns void.
      execute(method, args);
      return;
    }
    catch (Exception e)
    {
      // The checks run in this order so each declared checked type keeps its own class, and an
      // EJBException is rethrown as it is instead of being nested inside another one.
      if(e instanceof NamingException)
        throw (NamingException)e;
      if(e instanceof SQLException)
        throw (SQLException)e;
      if(e instanceof RemoteException)
        throw (RemoteException)e;
      if(e instanceof EJBException)
        throw (EJBException)e;
      // Anything not matched above, including runtime errors raised inside the try, ends up as the
      // cause of a new EJBException.
      throw new EJBException(e);
    }
  }

  public java.util.Properties getInfo(String bdName)
	throws NamingException, SQLException, RemoteException
  {
    String method = "getInfo(java.lang.String)";
    Object[] args = new Object[1];
    args[0] = bdName;
    try
    {
      // If execute returns something other than Properties, the cast throws ClassCastException
      // inside the try, and the catch below wraps it in EJBException, while a null result passes
      // through as null.
      return (java.util.Properties)execute(method, args);
    }
    catch (Exception e)
    {
      if(e instanceof NamingException)
        throw (NamingException)e;
      if(e instanceof SQLException)
        throw (SQLException)e;
      if(e instanceof RemoteException)
        throw (RemoteException)e;
      if(e instanceof EJBException)
        throw (EJBException)e;
      throw new EJBException(e);
    }
  }

  public void deleteData(String bdName, String tableName, int[] ids, int del)
	throws NamingException, SQLException, RemoteException
  {
    String method = "deleteData(java.lang.String,java.lang.String,int[],int)";
    Object[] args = new Object[4];
    args[0] = bdName;
    args[1] = tableName;
    args[2] = ids;
    // The argument array holds only objects, so del is boxed, for example 1 becomes an Integer
    // with value 1 in slot 3.
    args[3] = new Integer(del);
    try
    {
      execute(method, args);
      return;
    }
    catch (Exception e)
    {
      if(e instanceof NamingException)
        throw (NamingException)e;
      if(e instanceof SQLException)
        throw (SQLException)e;
      if(e instanceof RemoteException)
        throw (RemoteException)e;
      if(e instanceof EJBException)
        throw (EJBException)e;
      throw new EJBException(e);
    }
  }

  public boolean isRepository(String tablename)
	throws RemoteException
  {
    String method = "isRepository(java.lang.String)";
    Object[] args = new Object[1];
    args[0] = tablename;
    try
    {
      // A null result makes the unboxing throw NullPointerException, which the catch below wraps
      // in EJBException; isRepository declares only RemoteException, so only that and EJBException
      // pass through unchanged.
      return ((Boolean)execute(method, args)).booleanValue();
    }
    catch (Exception e)
    {
      if(e instanceof RemoteException)
        throw (RemoteException)e;
      if(e instanceof EJBException)
        throw (EJBException)e;
      throw new EJBException(e);
    }
  }

  public boolean isBpmRepository(String tablename)
	throws RemoteException
  {
    String method = "isBpmRepository(java.lang.String)";
    Object[] args = new Object[1];
    args[0] = tablename;
    try
    {
      // Follows the same path as isRepository, with a different signature string.
      return ((Boolean)execute(method, args)).booleanValue();
    }
    catch (Exception e)
    {
      if(e instanceof RemoteException)
        throw (RemoteException)e;
      if(e instanceof EJBException)
        throw (EJBException)e;
      throw new EJBException(e);
    }
  }

  public String[] getHsqlBases()
	throws RemoteException
  {
    String method = "getHsqlBases()";
    try
    {
      // There are no arguments, so the argument array passed is null.
      return (String[])execute(method, (Object[])null);
    }
    catch (Exception e)
    {
      if(e instanceof RemoteException)
        throw (RemoteException)e;
      if(e instanceof EJBException)
        throw (EJBException)e;
      throw new EJBException(e);
    }
  }

  public ArrayList showTables(String schem)
	throws NamingException, SQLException, RemoteException
  {
    String method = "showTables(java.lang.String)";
    Object[] args = new Object[1];
    args[0] = schem;
    try
    {
      // The cast checks only that the result is an ArrayList, not the type of its elements.
      return (ArrayList)execute(method, args);
    }
    catch (Exception e)
    {
      if(e instanceof NamingException)
        throw (NamingException)e;
      if(e instanceof SQLException)
        throw (SQLException)e;
      if(e instanceof RemoteException)
        throw (RemoteException)e;
      if(e instanceof EJBException)
        throw (EJBException)e;
      throw new EJBException(e);
    }
  }

  public ArrayList describeTable(String schem, String tab)
	throws NamingException, SQLException, RemoteException
  {
    String method = "describeTable(java.lang.String,java.lang.String)";
    Object[] args = new Object[2];
    args[0] = schem;
    args[1] = tab;
    try
    {
      return (ArrayList)execute(method, args);
    }
    catch (Exception e)
    {
      if(e instanceof NamingException)
        throw (NamingException)e;
      if(e instanceof SQLException)
        throw (SQLException)e;
      if(e instanceof RemoteException)
        throw (RemoteException)e;
      if(e instanceof EJBException)
        throw (EJBException)e;
      throw new EJBException(e);
    }
  }

  public ArrayList viewData(String schem, String tab, String where)
	throws NamingException, SQLException, RemoteException
  {
    String method = "viewData(java.lang.String,java.lang.String,java.lang.String)";
    Object[] args = new Object[3];
    args[0] = schem;
    args[1] = tab;
    args[2] = where;
    try
    {
      return (ArrayList)execute(method, args);
    }
    catch (Exception e)
    {
      if(e instanceof NamingException)
        throw (NamingException)e;
      if(e instanceof SQLException)
        throw (SQLException)e;
      if(e instanceof RemoteException)
        throw (RemoteException)e;
      if(e instanceof EJBException)
        throw (EJBException)e;
      throw new EJBException(e);
    }
  }

  public ArrayList viewData(String schem, String tab, String wher, int ini, int fim)
	throws NamingException, SQLException, RemoteException
  {
    // This shares its name with the three-argument viewData, so the trailing int,int in the
    // signature is what selects this overload; ini and fim are boxed into slots 3 and 4, for
    // example 0 and 50 become Integer values.
    String method = "viewData(java.lang.String,java.lang.String,java.lang.String,int,int)";
    Object[] args = new Object[5];
    args[0] = schem;
    args[1] = tab;
    args[2] = wher;
    args[3] = new Integer(ini);
    args[4] = new Integer(fim);
    try
    {
      return (ArrayList)execute(method, args);
    }
    catch (Exception e)
    {
      if(e instanceof NamingException)
        throw (NamingException)e;
      if(e instanceof SQLException)
        throw (SQLException)e;
      if(e instanceof RemoteException)
        throw (RemoteException)e;
      if(e instanceof EJBException)
        throw (EJBException)e;
      throw new EJBException(e);
    }
  }

  public SqlLess ejbCreate()
	throws CreateException, RemoteException
  {
    String method = "ejbCreate()";
    try
    {
      // ejbCreate also lets CreateException through unchanged, and its result is cast to SqlLess.
      return (SqlLess)execute(method, (Object[])null);
    }
    catch (Exception e)
    {
      if(e instanceof CreateException)
        throw (CreateException)e;
      if(e instanceof RemoteException)
        throw (RemoteException)e;
      if(e instanceof EJBException)
        throw (EJBException)e;
      throw new EJBException(e);
    }
  }
}
