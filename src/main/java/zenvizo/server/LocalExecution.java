/*
 * Implements a local EJB object that runs every bean call on its own daemon executor thread. A
 * client thread enters execute, waits until no call is pending, copies the caller's transaction
 * id, user, password and session id, publishes the method and arguments, and waits up to period
 * milliseconds for the result. On the executor thread, run calls invoke, which authenticates,
 * checks permissions, gets a container from mgr, executes the bean method, logs the call and
 * updates the handle. The hand-off fields are read and written under this object's monitor.
 * destroy stops the executor, and remove and finalize both reach it.
 */
package zenvizo.server;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.Objects;

import javax.ejb.AccessLocalException;
import javax.ejb.EJBException;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.RemoveException;
import javax.naming.Context;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import zenvizo.manager.LicenseException;
import zenvizo.server.deploy.Bean;
import zenvizo.server.deploy.Session;
import zenvizo.server.deploy.runtime.RtEjb;
import zenvizo.transaction.TxContext;
import zenvizo.transaction.TxId;
import zenvizo.util.LogRecord;

public class LocalExecution
  extends Execution
  implements Runnable, EJBLocalObject
{
  /**
   * In milliseconds; this is both the executor's idle wait slice and the limit execute waits for a
   * result. A call running past 10000 ms makes execute throw IllegalStateException("stopped").
   */
  static final int period = 10000;
  protected Bean bean;
  protected RtEjb rtso;
  protected EJBLocalHome home;
  protected String name;
  /**
   * Identity passed to mgr.getSession and compared by isIdentical; starts as the JNDI name and is
   * replaced by a stateful container's object handler or by a PKHandler.
   */
  protected Object handle;
  protected String protocol;
  LoginContext logCtx;
  String thName;
  /**
   * Non-null while a call is pending or running; the executor clears it when done.
   */
  volatile String methodName;
  /**
   * Thread-name counter shared by all instances; reset to 0 at Integer.MAX_VALUE.
   */
  static volatile int seq;
  Object[] arguments;
  TxId callerTxId;
  String callerUser;
  String callerPassword;
  String sessId;
  volatile boolean executed = false;
  volatile boolean stopped = false;
  /**
   * True while a client is inside a call; keeps a second client waiting.
   */
  boolean busy;
  /**
   * Credentials the cached logCtx was obtained for.
   */
  String authUser;
  String authPassword;
  Object result;
  Exception error;
  Thread ejbThread;
  
  protected LocalExecution()
  {
  }
  
  protected void initialize( EJBLocalHome h, RtEjb b )
    throws Exception
  {
    protocol = "local";
    home = h;
    rtso = b;
    bean = ( Bean ) rtso.getServerObject();
    name = rtso.getJndiName();
    handle = name;
    execContext = new ExecutionContext();
    execContext.setRtServerObject( rtso );
    execContext.setOs( Thread.currentThread().toString() );
    StringBuffer sb = new StringBuffer( "LOCAL-" );
    if ( seq == Integer.MAX_VALUE )
      seq = 0;
    // Example: JNDI name "ejb/Cart" with seq 7 gives the thread name "LOCAL-ejb/Cart-7".
    sb.append( name ).append( '-' ).append( Integer.toString( seq++ ) );
    thName = sb.toString();
    // Created inside doPrivileged so the thread-creation check uses this class's protection domain
    // rather than the caller's. The thread is a daemon, so it does not keep the JVM alive, and it
    // starts running run at once.
    ejbThread = (Thread) AccessController.doPrivileged(
      new PrivilegedExceptionAction()
      {
        public Object run() throws Exception
        {
          String name = thName;
          Thread thread = new Thread( LocalExecution.this );
          thread.setName( name );
          thread.setDaemon( true );
          thread.start();
          return thread;
        }
      } 
    );
  }
  
  /**
   * Executor thread code.
   */
  public void run()
  {
    while ( true )
    {
      // The monitor is held through invoke, so a new client entering execute blocks until the call
      // ends; a waiting client releases the monitor through wait.
      synchronized ( this )
      {
        if ( methodName != null )
        {
          try
          {
            result = invoke( methodName, arguments );
          }
          catch ( Exception x )
          {
            error = x;
          }
          catch ( Throwable x )
          {
            // Errors are reduced to an EJBException carrying only their text.
            error = new EJBException( x.toString() );
          }
          methodName = null;
          executed = true;
          this.notifyAll();
        }
        // stopped is checked both before and after the wait; destroy's interrupt ends the wait
        // early so the loop exits promptly.
        if ( stopped )
          return;
        try
        {
          this.wait( period );
        }
        catch ( InterruptedException x )
        {
        }
        if ( stopped )
          return;
      }
    }
  }
  
  /**
   * This is client thread code.
   */
  public synchronized Object execute( String met, Object[] params )
    throws Exception
  {
    // Also waits out a call whose client already gave up on timeout, since methodName stays set
    // until the executor clears it.
    while ( ( busy || methodName != null ) && !stopped )
    {
      try
      {
        this.wait( period );
      }
      catch ( InterruptedException x )
      {
      }
    }
    if ( stopped )
    {
      // Removing an already stopped object is accepted silently; any other call fails.
      if ( "ejbRemove()".equals( met ) )
        return null;
      throw new IllegalStateException( "stopped" );
    }
    busy = true;
    executed = false;
    result = null;
    error = null;
    arguments = params;
    methodName = met;
    // The caller's context is read here on the client thread and rebuilt by invoke on the executor
    // thread.
    callerTxId = TxContext.get();
    callerUser = TxContext.getUser();
    sessId = TxContext.getSessId();
    callerPassword = TxContext.getPassword();
    notifyAll();
    // The deadline is fixed once, so spurious wakeups do not extend it.
    long deadline = System.currentTimeMillis() + period;
    while ( !executed )
    {
      try
      {
        try
        {
          long left = deadline - System.currentTimeMillis();
          // On timeout the outer catch clears busy and wakes waiting clients before rethrowing.
          if ( left <= 0 )
            throw new IllegalStateException( "stopped" );
          this.wait( left );
        }
        catch ( InterruptedException x )
        {
        }
      }
      catch ( java.lang.Throwable x )
      {
        busy = false;
        notifyAll();
        throw x;
      }
    }
    busy = false;
    notifyAll();
    // A non-null result wins; an exception is thrown only when the result is null.
    if ( result != null )
      return result;
    if ( error != null )
      throw error;
    return null;
  }
  
  public void destroy()
  {
    if ( stopped )
      return;
    try
    { 
      // Failures are ignored, including when no call has authenticated yet and logCtx is null.
      logCtx.logout();
    }
    catch ( Exception ignore )
    {
    }
    stopped = true;
    try
    {
      AccessController.doPrivileged(
        new java.security.PrivilegedExceptionAction()
        {
          public Object run() throws java.lang.Exception
          {
            // Wakes the executor from its wait so it sees stopped and exits.
            ejbThread.interrupt();
            return null;
          }
        } 
      );
    }
    catch ( java.lang.Throwable x )
    {
    }
    ejbThread = null;
  }
  
  /**
   * Runs the requested bean method through its container; called on the
   * executor thread.
   */
  protected Object invoke( String met, Object[] params )
    throws Exception
  {
    // The execution and transaction contexts are rebuilt for every call from the fields execute
    // captured.
    serverTrace = mgr.getServerTrace();
    StringBuffer call = new StringBuffer( name );
    call.append( '.' ).append( met );
    execContext.setExecution( this );
    execContext.setClientAddress( getClientHost() );
    execContext.setService( call.toString() );
    execContext.setProtocol( protocol );
    execContext.setSessId( sessId );
    txContext = new TxContext();
    txContext.set( callerTxId );
    txContext.setUser( callerUser );
    txContext.setPassword( callerPassword );
    txContext.setSessId( sessId );
    txContext.setProtocol( "local" );
    BeanContainer container = null;
    Context environment = null;
    try
    {
      execContext.setUserName( txContext.getUser() );
      execContext.setPassword( txContext.getPassword() );
      txContext.setContext( execContext );
      // Re-authenticates only when no login exists yet or the caller's user or password changed
      // since the last login; Objects.equals lets two null credentials match.
      if ( logCtx == null || !Objects.equals( authUser, callerUser ) || !Objects.equals( authPassword, callerPassword ) )
      {
        logCtx = authenticate( execContext );
        subject = logCtx.getSubject();
        authUser = callerUser;
        authPassword = callerPassword;
      }
      setCallerPrincipal( execContext, logCtx.getSubject() );
      checkPermission( execContext, subject );
      Object ret = null;
      // Removing a stateless session bean is only logged; no container is fetched or called.
      if ( bean instanceof Session &&
           (( Session ) bean).isStateless() &&
         "ejbRemove()".equals( execContext.getMethod() )
       )
      {
      logCall( execContext, protocol, null, null );
      logEnd( execContext, null, protocol, container, null );
      end( environment );
      return ret;
      }
      environment = mgr.getEnvironment( rtso );
      // The lookup uses the current handle, so a stateful bean keeps reaching the same instance
      // once its handle is set.
      container = ( BeanContainer ) 
                  mgr.getSession( new Object[] { handle,
                                                 protocol,
                                                 execContext,
                                                 rtso
                                               } );
      logCall( execContext, protocol, container, params );
      mgr.setSubject( subject );
      setContextClassLoader();
      executionTrace = traceCall( container, execContext );
      execContext.setExecutionTrace( executionTrace );
      String methodSign = execContext.getMethod();
      Method method = bean.getMethod( methodSign );
      // The signature from the execution context must match a bean method, or the call fails with
      // an EJBException wrapping NoSuchMethodException.
      if ( method == null )
        throw new EJBException( new NoSuchMethodException( methodSign ) );
      if ( environment != null )
      {
        environment = mgr.setRuntimeEnvironment( environment, rtso );
        traceEnvironment( environment );
      }
      ret = container.execute( methodSign, method, params, execContext );
      Object result = ret;
      // Subclass hook: LocalEntity replaces finder results and sets the primary key here, while
      // logEnd still records the unconverted result.
      ret = endExecute( container, method.getName(), ret );
      logEnd( execContext, null, protocol, container, result );
      end( environment );
      // 2: removed, 1: released
      if ( container.isRemoved() )
        container.fireStateChanged( 2 );
      else
        container.fireStateChanged( 1 );
      // Stateful beans pick up the container's object handler for later calls.
      handle = getSessionHandler( container );
      return ret;
    }
    catch ( SecurityException sec )
    {
      handle = getSessionHandler( container );
      if ( execContext.authorizationError == null )
        execContext.authorizationError = sec;
      end( environment );
      // processSecurityException throws in every branch, so the final return null is not reached
      // from here.
      processSecurityException( execContext );
    }
    catch ( java.security.GeneralSecurityException sec )
    {
      handle = getSessionHandler( container );
      if ( execContext.authorizationError == null )
        execContext.authorizationError = sec;
      end( environment );
      processSecurityException( execContext );
    }
    catch ( Exception e )
    {
      handle = getSessionHandler( container );
      Exception failure = processException( execContext, e, container );
      end( environment );
      throw failure;
    }
    return null;
  }
  
  Object getSessionHandler( BeanContainer container )
  {
    // Only a stateful session container changes the handle; for a null or any other container the
    // current handle is kept.
    if ( container == null )
      return handle;
    if ( container instanceof SessionContainer )
    {
      SessionContainer sc = ( SessionContainer ) container;
      if ( sc.isStateful() )
        handle = container.getObjectHandler();
    }
    return handle;
  }
  
  private void processSecurityException( ExecutionContext context )
    throws EJBException
  {
    // The checks run in order, so FailedLoginException, a subclass of LoginException, maps to
    // "security.bad-user" before the general login case.
    String msg = LogRecord.getServerString( "security.unknown-error" );
    Exception error = context.authorizationError;
    if ( error instanceof AccessControlException )
      msg = LogRecord.getServerString( "security.permission-denied" );
    else
    if ( error instanceof NoSuchObjectException )
      msg = LogRecord.getServerString( "security.bad-service" );
    else
    if ( error instanceof FailedLoginException )
      msg = LogRecord.getServerString( "security.bad-user" );
    else
    if ( error instanceof LoginException )
      msg = LogRecord.getServerString( "security.auhentication-error" );
    else
    if ( error instanceof LicenseException )
      msg = LogRecord.getServerString( "security.license-overflow" );
    else
      msg = LogRecord.getServerString( "security.credential-error" );
    
    logSecurityError( context, msg, error, protocol );
    // Every path ends in an AccessLocalException carrying the chosen message and the original
    // error.
    throw new AccessLocalException( msg, error );
  }
  
  private Exception processException( ExecutionContext context,
                                      Exception exc,
                                      Container container
                                    )
  {
    // A NoSuchObjectException raised before any container was obtained destroys this object and
    // becomes a NoSuchObjectLocalException.
    if ( container == null && exc instanceof NoSuchObjectException )
    {
      logError( context, exc, protocol, container );
      destroy();
      return new NoSuchObjectLocalException( name, exc );
    }
    logEnd( context, exc, protocol, container, null );
    // 3: discarded, 1: released
    if ( container != null )
    {
      // A discardable container is marked discarded and this object destroyed, but the original
      // exception is still returned.
      if ( container.isDiscardable() )
      {
        container.fireStateChanged( 3 );
        // Here destroy runs on the executor thread itself and sets stopped, so run leaves its loop
        // right after publishing the error.
        destroy();
      }
      else
      if ( exc instanceof NoSuchObjectException )
      {
        container.fireStateChanged( 3 );
        destroy();
        return new NoSuchObjectLocalException( name, exc );
      }
      else
      {
        container.fireStateChanged( 1 );
      }
    }
    return exc;
  }
  
  protected Object endExecute( BeanContainer container, String met, Object ret )
    throws Exception
  {
    return ret;
  }
  
  public EJBLocalHome getEJBLocalHome() 
    throws EJBException
  {
    return home;
  }
  
  public Object getPrimaryKey() 
    throws EJBException
  {
    throw new EJBException( "session bean" );
  }  
  
  public void remove() 
    throws EJBException, 
           RemoveException
  {
    String methodName = "ejbRemove()";
    try
    {
      execute( methodName, null );
    }
    catch ( RemoveException x )
    {
      throw x;
    }
    catch ( RemoteException x )
    {
      throw new EJBException( x );
    }
    catch ( EJBException x )
    {
      throw x;
    }
    catch ( Exception x )
    {
      throw new EJBException( x );
    }
    finally
    {
      // The object is destroyed even when removal fails, so it cannot be called again.
      destroy();
    }
  }
  
  public boolean isIdentical( EJBLocalObject obj )
    throws EJBException
  {
    if ( obj == null )
      return false;
    if ( obj instanceof LocalExecution )
    {
      LocalExecution le = ( LocalExecution ) obj;
      // Two stateless objects of the same bean both keep the JNDI name as their handle, so they
      // compare as identical.
      return handle.equals( le.handle );
    }
    return false;
  }
  
  boolean isAlive()
  {
    Boolean alive = (Boolean) AccessController.doPrivileged(
      new PrivilegedAction()
      {
        public Object run()
        {
          return new Boolean( ejbThread.isAlive() );
        }
      }
    );
    return alive.booleanValue();
  }
  
  private java.net.InetAddress getClientHost()
  {
    return ( java.net.InetAddress ) AccessController.doPrivileged(
      new PrivilegedAction()
      {
        public Object run()
        {
          try
          {
            // Local callers are reported as the loopback address, or as null if that lookup fails.
            return java.net.InetAddress.getByName( "127.0.0.1" );
          }
          catch ( Exception x )
          {
            return null;
          }
        }
      }
    );
  }
  
  // Removes the bean if its executor thread was never stopped.
  protected void finalize()
  { 
    // destroy sets ejbThread to null, so objects already removed or destroyed are skipped.
    if ( ejbThread == null )
      return;
    try
    {
      // Any failure during remove is discarded.
      remove();
    }
    catch ( Exception x )
    {
    }
  }
}
