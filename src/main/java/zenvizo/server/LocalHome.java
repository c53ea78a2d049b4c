/*
 * Base for local home classes that look up the bean's runtime object by name through the manager
 * and create local objects for it. createEJBObject loads a class named after the bean's local
 * value plus "_LOCAL" with the bean jar's class loader. It initialises the new object with this
 * home and, when an execution thread context exists, registers it with that context's container.
 */
package zenvizo.server;

import java.rmi.NoSuchObjectException;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.RemoveException;

import zenvizo.manager.ExecutionThreadContext;
import zenvizo.server.deploy.Bean;
import zenvizo.server.deploy.runtime.RtEjb;

public abstract class LocalHome 
  implements EJBLocalHome
{
  protected String name;
  protected Manager manager;
  protected ClassLoader classLoader;
  String sufix;
  String protocol;
  Thread ejbThread;
  
  public void setZenvizoName( String n )
  {
    // Stores a separate String copy; a null name throws NullPointerException.
    name = new String( n );
  }
  
  public void setZenvizoManager( Manager mgr )
  {
    manager = mgr;
  }
  
  protected RtEjb getRtEjb() 
    throws NoSuchObjectException
  {
    // A name with no runtime object yields NoSuchObjectException.
    RtEjb rtso = ( RtEjb ) manager.getRtServerObject( name );
    if ( rtso == null )
      throw new NoSuchObjectException( name );
    return rtso;
  }
  
  protected Bean getServerObject() 
    throws NoSuchObjectException
  {
    return ( Bean ) getRtEjb().getServerObject();
  }
  
  protected EJBLocalObject createEJBObject()
    throws EJBException
  {
    RtEjb rtso = null;
    try
    {
      rtso = getRtEjb();
    }
    catch ( NoSuchObjectException x )
    {
      throw new EJBException( x );
    }
    Bean bean =
      ( Bean ) rtso.getServerObject();
    // The jar's loader is cached on first use unless setClassLoader already supplied one.
    if ( classLoader == null )
      classLoader = bean.getJar().getClassLoader();
    try
    {
      // E.g. getLocal returning "app.Cart" loads "app.Cart_LOCAL", which needs an accessible
      // no-argument constructor.
      StringBuffer sb = new StringBuffer( bean.getLocal() );
      sb.append( "_LOCAL" );
      LocalExecution lx = ( LocalExecution ) 
        classLoader.loadClass( sb.toString() ).newInstance();
      lx.initialize( this, rtso );
      ExecutionThreadContext ctx = manager.getExecutionThreadContext();
      // When called during an execution, the new object is added to that execution's container.
      if ( ctx != null )
        ctx.getContainer().addLocalEjb( lx );
      return lx;
    }
    catch ( java.lang.Exception t )
    {
      t.printStackTrace();
      // Any load, instantiation or initialisation failure is printed and wrapped with the bean
      // name as message.
      throw new EJBException( name, t );
    }
  }
  
  public void remove( Object primaryKey ) 
    throws EJBException, 
           RemoveException
  {
  }
  
  public void setClassLoader( ClassLoader cl )
  {
    classLoader = cl;
  }
}
