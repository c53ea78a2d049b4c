/*
 * Controls the embedded Tomcat described by a TomcatConfig as a JMX MBean named ApacheTomcat. The
 * constructor records any instantiation failure from the config, publishes the MBeanInfo and name,
 * and leaves the container STOPPED. start() instantiates Tomcat when needed, launches a
 * CatalinaThread and briefly polls its state; waitRunning blocks on that thread's monitor until it
 * reports started. The context methods reach the embedded object only by reflection, looking
 * methods up by name, and print rather than rethrow any exception.
 */
package zenvizo.server.management;

import java.lang.reflect.Method;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;

import zenvizo.server.deploy.runtime.TomcatConfig;

import tyrex.concurrency.LockSet;

/**
 * JMX management for web container.
 */
public class WebContainer
    extends StateManagement
{
    long startTime;
    LockSet configLock = manager.getLock( "config" );
    CatalinaThread catalinaThread;
    Object embedded;

    public WebContainer( MObjectRegistration mor, TomcatConfig tc )
    {
        super( mor );
        setTarget( tc );

        MBeanAttributeInfo[] attr = createAttributeArray( null );
        MBeanConstructorInfo[] constr = new MBeanConstructorInfo[1];
        constr[0] = new MBeanConstructorInfo("", getClass().getConstructors()[0]);
        MBeanOperationInfo[] oper = createOperationArray( null );
        // A null value means Tomcat could not be instantiated; the config's error is then recorded
        // as the failure and a default description is used.
        embedded = tc.getCatalinaManager(); // Embedded
        String descr = null;
        if( embedded == null )
        {
            state = FAILED;
            setFailure( tc.getError() );
            descr = "Apache Tomcat";
        }
        else
        {
            descr = tc.getServerName();
            if( descr == null ) descr = "Apache Tomcat";
        }
        MBeanInfo mbi = new MBeanInfo( getClass().getName(),
            descr, attr, constr, oper, new MBeanNotificationInfo[0] );

        super.configure( mbi );
        if( introspectionError != null )
        {
            introspectionError.printStackTrace();
            logIntrospectionError( serverName, "WebContainer:" + descr );
            throw new IllegalArgumentException( introspectionError.toString() );
        }

        // Register ObjectName.
        StringBuffer sn = new StringBuffer( domainName );
        sn.append( ':' ).append( "j2eeType=WebContainer,name=ApacheTomcat" );
        sn.append( ",J2EEServer=" );
        sn.append( serverName );

        try { setName( new ObjectName(sn.toString()) ); }
        catch( Exception x )
        {
            logNameError(x);
            throw new IllegalArgumentException( x.toString() );
        }

        tc.setObjectName( getName() );
        // Whatever the branch above chose, construction ends with state STOPPED, so a later
        // start() passes its state check; any recorded failure stays in failure.
        state = STOPPED;
    }

    public synchronized void start()
        throws Exception
    {
        // Only STOPPED or FAILED are accepted; any other state throws IllegalStateException naming
        // it.
        if( state != STOPPED && state != FAILED )
            throw new IllegalStateException( stateNames[state] );

        TomcatConfig tc = (TomcatConfig) target;

        // Instantiate Tomcat if not yet created or failed before.
        if( tc.getCatalinaManager() == null || state == FAILED )
        {
            tc.instantiate();
            if( tc.getError() != null )
            {
                // The instantiation error is recorded as the failure before it is thrown, so it
                // replaces any earlier reason.
                setFailure( tc.getError() );
                throw tc.getError();
            }
            setFailure( null );
        }

        // Set only after instantiation succeeded, so a failed instantiation leaves the previous
        // state in place.
        state = STARTING;

        // Start or restart.
		catalinaThread = new CatalinaThread( this, manager );

		// Poll up to 10 times until Tomcat reports state 2 (started).
		for (int i=0; i<10; i++) {
			// Checks at most ten times with 100 ms sleeps, about one second in all, then returns
			// whether or not Tomcat reported state 2; this method itself never sets RUNNING.
			int st = catalinaThread.getTomcatState();
			if (st==2) {
				System.err.println (">>> TOMCAT started OK <<<");
				break;
			}
			// Keep polling...
			Thread.sleep (100);
		}
    }

    public synchronized void startRecursive()
        throws Exception
    {
        start();
    }

    public synchronized void stop()
        throws Exception
    {
        if( state != RUNNING )
            throw new IllegalStateException( stateNames[state] );

        // Requires RUNNING, and halting depends on catalinaThread, which start() creates.
        catalinaThread.halt();
        state = STOPPED;
    }

    public void waitRunning()
        throws Exception
    {
        // Returns at once if start() has not yet created the thread.
        if( catalinaThread == null ) return;

        synchronized( catalinaThread )
        {
            if( catalinaThread.started ) return;

            do
            {
                // Waiting in a loop repeats the wait after a spurious wakeup or a swallowed
                // interrupt until started is true.
                try { catalinaThread.wait(); }
                catch( InterruptedException x ) { }
            }
            while( !catalinaThread.started );
        }

        // A recorded failure must be an Exception for this cast; it is rethrown to the waiting
        // caller.
        if( failure != null ) throw (Exception) failure;
    }


    public String getServerName()
    {
        TomcatConfig tc = (TomcatConfig) target;
        return tc.getServerName();
    }

    public String getAbsolutePath()
    {
        return ((TomcatConfig) target).getAbsolutePath();
    }

    public void addContext( String path )
    {
      try
      {
        Class[] param = new Class[]{ String.class };
        // A missing method, a null embedded object or an error inside Tomcat is caught and
        // printed, so callers get no signal that the context was not added.
        Method mt = embedded.getClass().getMethod( "addContext", param );
        Object[] args = new Object[1];
        args[0] = path;
        mt.invoke( embedded, args );
      } catch ( Exception x ) { x.printStackTrace(); }
    }

    public void addContext( String path, String base )
    {
      try
      {
        Class[] param = new Class[]{ String.class, String.class };
        // The two-argument form calls registerWAR on the embedded object with the context path and
        // base.
        Method mt = embedded.getClass().getMethod( "registerWAR", param );
        Object[] args = new Object[2];
        args[0] = path;
        args[1] = base;
        mt.invoke( embedded, args );
      } catch ( Exception x ) { x.printStackTrace(); }
    }

    public void removeContext( String path )
    {
      try
      {
        Class[] param = new Class[]{ String.class };
        Method mt = embedded.getClass().getMethod( "unregisterWAR", param );
        Object[] args = new Object[1];
        args[0] = path;
        mt.invoke( embedded, args );
      } catch ( Exception x ) { x.printStackTrace(); }
    }

    public void scanWebApps()
    {
      try
      {
        Class[] param = null;
        // A null parameter array selects the no-argument scanWebApps method, and null arguments
        // invoke it with none.
        Method mt = embedded.getClass().getMethod( "scanWebApps", param );
        Object[] args = null;
        mt.invoke( embedded, args );
      } catch ( Exception x ) { x.printStackTrace(); }
    }
}
