/*
 * Runs JAX-RPC handler callbacks for a web service endpoint inside the target bean's runtime
 * naming environment. Each request, response or fault call tags the message context with a
 * "zenvizo.sessid" session id and installs the environment from mgr when one exists. It then
 * fetches the handler by class name and stores the handler's boolean outcome on the context as a
 * JaxrpcMessageContext return code. Handler instances are created lazily through the deployed
 * jar's class loader and cached in one map shared by every callback, until destroy, unexport or
 * unreferenced releases them. JAXRPCException and SOAPFaultException pass through after logging;
 * other failures are logged and wrapped in RemoteException.
 */
package zenvizo.server;

import java.rmi.RemoteException;
import java.rmi.server.Unreferenced;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Context;
import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.soap.SOAPFaultException;

import zenvizo.server.deploy.runtime.RtJar;

/**
 * This is the skeleton code that invokes the target EJB from the web 
 * service endpoint.
 */
public class JrmpWebsvc extends JrmpExecution
  implements WebsvcEjb, Unreferenced
{
  /**
   * Handler instances keyed by class name; one instance per class serves every callback until
   * destroy or destroyHandlers removes it.
   */
  Map handlers = new HashMap();
  Handler jaxrpcHandler;
  /**
   * Headers reported by the handler most recently passed to init; one array is shared by every
   * handler class.
   */
  QName[] headers;
  
  protected JrmpWebsvc()
  {
    // Tags executions through this skeleton with the "web" protocol name.
    protocol = "web";
  } 
  
  public void setMessageContext( Object mc ) throws RemoteException
  {
    // The argument must be a MessageContext or the cast throws ClassCastException. An existing
    // "zenvizo.sessid" property is reused; otherwise a fresh unique id is stored on the context so
    // later calls for the same message see the same session.
    messageContext = ( MessageContext ) mc;
    sessid = (String) messageContext.getProperty( "zenvizo.sessid" );
    if ( sessid == null )
    {
      sessid = mgr.getUniqueExecutionId();
      messageContext.setProperty( "zenvizo.sessid", sessid );
    }
  }
  
  /**
   * One-shot hand-off: the stored context is returned and the field cleared, so a second call
   * returns null until setMessageContext runs again.
   */
  public MessageContext getMessageContext() throws RemoteException
  {
    MessageContext mc = messageContext;
    messageContext = null;
    return mc;
  }
  
  public MessageContext handleRequest( MessageContext context,
                                       String handlerClass )
    throws RemoteException
  {
    boolean ret = false;
    // Reuses the message's session id or creates and stores one, so handleResponse and handleFault
    // on the same context keep the id chosen here.
    sessid = (String) context.getProperty( "zenvizo.sessid" );
    if ( sessid == null )
    {
      sessid = mgr.getUniqueExecutionId();
      context.setProperty( "zenvizo.sessid", sessid );
    }
    Context environment = null;
    try
    {
      // A null environment means none is installed and the handler still runs; end is then passed
      // null.
      environment = mgr.getEnvironment( rtso );
      if ( environment != null )
        environment = mgr.setRuntimeEnvironment( environment, rtso );
      
      // A class that cannot be loaded or instantiated throws here and surfaces through the
      // Throwable branch as a RemoteException.
      Handler hand = getHandler( handlerClass );
      // The context must be a JaxrpcMessageContext for the return code to be stored; otherwise the
      // ClassCastException is wrapped like any other failure.
      ret = hand.handleRequest( context );
      ((JaxrpcMessageContext)context).setReturnCode( ret );
      end( environment );
      return context;
    }
    catch ( JAXRPCException x )
    {
      // JAX-RPC exceptions are rethrown unchanged so the runtime sees the handler's own error.
      logHandlerError( x, handlerClass );
      throw x;
    }
    catch ( SOAPFaultException x )
    {
      logHandlerError( x, handlerClass );
      throw x;
    }
    catch ( Throwable t )
    {
      logHandlerError( t, handlerClass );
      // The wrapper keeps the original as its cause and its toString text as the message.
      throw new RemoteException( t.toString(), t );
    }
    finally 
    {
      // Releases the environment on both the success and the failure paths.
      end( environment );
    }
  }
  
  /**
   * Same flow as handleRequest, but dispatches to the handler's handleFault.
   */
  public MessageContext handleFault( MessageContext context,
                                     String handlerClass )
    throws RemoteException
  {
    boolean ret = false;
    sessid = (String) context.getProperty( "zenvizo.sessid" );
    if ( sessid == null )
    {
      sessid = mgr.getUniqueExecutionId();
      context.setProperty( "zenvizo.sessid", sessid );
    }
    Context environment = null;
    try
    {
      environment = mgr.getEnvironment( rtso );
      if ( environment != null )
        environment = mgr.setRuntimeEnvironment( environment, rtso );

      Handler hand = getHandler( handlerClass );
      ret = hand.handleFault( context );
      ((JaxrpcMessageContext)context).setReturnCode( ret );
      end( environment );
      return context;
    }
    catch ( JAXRPCException x )
    {
      logHandlerError( x, handlerClass );
      throw x;
    }
    catch ( SOAPFaultException x )
    {
      logHandlerError( x, handlerClass );
      throw x;
    }
    catch ( Throwable t )
    {
      logHandlerError( t, handlerClass );
      throw new RemoteException( t.toString(), t );
    }
    finally 
    {
      end( environment );
    }
  }

  /**
   * Same flow as handleRequest, but dispatches to the handler's handleResponse.
   */
  public MessageContext handleResponse( MessageContext context,
                                        String handlerClass )
    throws RemoteException
  {
    boolean ret = false;
    Context environment = null;
    sessid = (String) context.getProperty( "zenvizo.sessid" );
    if ( sessid == null )
    {
      sessid = mgr.getUniqueExecutionId();
      context.setProperty( "zenvizo.sessid", sessid );
    }
    try
    {
      environment = mgr.getEnvironment( rtso );
      if ( environment != null )
        environment = mgr.setRuntimeEnvironment( environment, rtso );

      Handler hand = getHandler( handlerClass );
      ret = hand.handleResponse( context );
      ((JaxrpcMessageContext)context).setReturnCode( ret );
      end( environment );
      return context;
    }
    catch ( JAXRPCException x )
    {
      logHandlerError( x, handlerClass ); 
      throw x;
    }
    catch ( SOAPFaultException x )
    {
      logHandlerError( x, handlerClass );
      throw x;
    }
    catch ( Throwable t )
    {
      logHandlerError( t, handlerClass );
      throw new RemoteException( t.toString(), t );
    }
    finally 
    {
      end( environment );
    }
  }
  
  /**
   * Writes a record only when fill accepts "error" for "container.error". The record names the
   * bean's JNDI name and the handler class and is flushed at once.
   */
  void logHandlerError( Throwable x, String handlerClass )
  {
    if ( logRecord.fill( "error", "container.error" ) )
    {
      logRecord.setError( x );
      logRecord.addField( "name", rtso.getJndiName() );
      logRecord.addField( "handler", handlerClass );
      logWriter.print( logRecord );
      logWriter.flush();
    }
  }
  
  /**
   * Returns the cached instance for the class, or loads the class with the bean jar's class loader
   * and caches a new instance. The class needs an accessible no-argument constructor, and a new
   * instance is initialised only by init, not here.
   */
  Handler getHandler( String handlerClass ) throws Exception
  {
    Handler hand = ( Handler ) handlers.get( handlerClass );
    if ( hand == null )
    { 
      RtJar rtJar = rtso.getRtJar();
      hand = ( Handler ) rtJar.getJar().getClassLoader()
                      .loadClass( handlerClass ).newInstance();
      handlers.put( handlerClass, hand );
    }
    return hand;
  }
  
  void unexport()
  {
    // Ends the export first, then destroys every cached handler.
    super.unexport();
    destroyHandlers(); 
  }
  
  public void unreferenced()
  {
    // Called by the RMI runtime once no remote client holds a reference, releasing all cached
    // handlers.
    destroyHandlers();
  }
  
  /**
   * Synchronized so unexport and unreferenced cannot walk the map at once. The environment is
   * fetched once and shared by all handler destroys; each failure is logged under its class name
   * and the loop moves on.
   */
  synchronized void destroyHandlers()
  {
    Context environment = null;
    boolean first = true;
    Iterator it = handlers.keySet().iterator();
    while ( it.hasNext() )
    {
      String key = ( String ) it.next();
      Handler hand = ( Handler ) handlers.get( key );
      try
      {
        // If getEnvironment throws, first stays true and that handler's destroy is skipped; the
        // next iteration tries the environment again.
        if ( first )
          environment = mgr.getEnvironment( rtso );
        if ( first )
        {
          if ( environment != null )
          {
            environment = mgr.setRuntimeEnvironment( environment, rtso );
          }
          first = false;
        }
        hand.destroy();
      }
      catch ( JAXRPCException x )
      {
        logHandlerError( x, key );
      }
      catch ( SOAPFaultException x )
      {
        logHandlerError( x, key );
      }
      catch ( Throwable t )
      {
        logHandlerError( t, key );
      }
    }
    // With an empty map the environment stays null and end receives null.
    end( environment );
    // Cleared even when some destroy calls failed, so a later getHandler builds fresh instances.
    handlers.clear();
  }
  
  public void init( HandlerInfo config, String handlerClass )
    throws RemoteException
  {
    Context environment = null;
    try
    {
      environment = mgr.getEnvironment( rtso );
      if ( environment != null )
      {
        environment = mgr.setRuntimeEnvironment( environment, rtso );
      }
      Handler hand = getHandler( handlerClass );
      hand.init( config );
      // Headers are recorded only after init returns normally; a failing init leaves the previous
      // array.
      headers = config.getHeaders();
      end( environment );
    }
    catch ( JAXRPCException x )
    {
      logHandlerError( x, handlerClass );
      throw x;
    }
    catch ( SOAPFaultException x )
    {
      logHandlerError( x, handlerClass );
      throw x;
    }
    catch ( Throwable t )
    {
      logHandlerError( t, handlerClass );
      throw new RemoteException( t.toString(), t );
    }
    finally 
    {
      end( environment );
    }
  }
  
  /**
   * getHandler creates an instance when none is cached, so destroying a class that was never used
   * instantiates it just to destroy it.
   */
  public void destroy( String handlerClass ) throws RemoteException
  {
    Context environment = null;
    try
    {
      environment = mgr.getEnvironment( rtso );
      if ( environment != null )
      {
        environment = mgr.setRuntimeEnvironment( environment, rtso );
      }
      Handler hand = getHandler( handlerClass );
      hand.destroy();
      // Removed from the cache only when destroy returns normally; a handler whose destroy throws
      // stays cached.
      handlers.remove( handlerClass );
      end( environment );
    }
    catch ( JAXRPCException x )
    {
      logHandlerError( x, handlerClass );
      throw x;
    }
    catch ( SOAPFaultException x )
    {
      logHandlerError( x, handlerClass );
      throw x;
    }
    catch ( Throwable t )
    {
      logHandlerError( t, handlerClass );
      throw new RemoteException( t.toString(), t );
    }
    finally 
    {
      end( environment );
    }
  }
  
  /**
   * Returns the array set by the most recent init, or null before any init.
   */
  public QName[] getHeaders( String handlerClass ) throws RemoteException{
    return headers;
  }
}
