/*
 * Manages one deployed web application as a JMX MBean with contextRoot and ejbRef attributes and a
 * reload operation. The constructor sets state, lock and target, publishes the MBeanInfo and
 * registers an ObjectName that also names the enclosing application when there is one.
 * startRecursive, stop and reload send commands to the Tomcat manager application through a
 * JakartaManager that buildJM creates on first use and every later call reuses. Lifecycle methods
 * are synchronized on the module, so commands for one module never overlap.
 */
package zenvizo.server.management;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ObjectName;

import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.EnterpriseApplication;
import zenvizo.server.deploy.runtime.Group;
import zenvizo.server.deploy.runtime.RtWar;
import zenvizo.server.deploy.runtime.User;
import zenvizo.tools.JakartaManager;

import tyrex.concurrency.LockSet;

/**
 * MBean design for a Web Application.
 */
public class WarModule
    extends J2EEModule
    implements UpdateListener
{
    RtWar rtWar;
    LockSet configLock;

    static final MBeanAttributeInfo[] attrWar = {
        new MBeanAttributeInfo( "contextRoot", "java.lang.String", LocalizedMessages.getString("warModule.attr.contextRoot"), true, false, false ),
        new MBeanAttributeInfo( "ejbRef", "java.lang.String[]", LocalizedMessages.getString("warModule.attr.ejbRef"), true, false, false )
    };

    static final MBeanOperationInfo[] operReload = {
        new MBeanOperationInfo( "reload", LocalizedMessages.getString("WarModule.oper.reload"), new MBeanParameterInfo[0], "java.lang.Void", MBeanOperationInfo.ACTION )
    };

    JakartaManager jm;

    public WarModule( MObjectRegistration mor, RtWar war, int initialState )
    {
        super( mor );
        rtWar = war;
        // The caller supplies the starting state, so a module can begin STOPPED or FAILED, which
        // are the states the start methods accept.
        setState( initialState );
        configLock = manager.getLock( "config" );
        setTarget( rtWar );

        MBeanAttributeInfo[] attr = createAttributeArray( attrWar );
        MBeanConstructorInfo[] constr = new MBeanConstructorInfo[1];
        constr[0] = new MBeanConstructorInfo("", getClass().getConstructors()[0]);
        MBeanOperationInfo[] oper = createOperationArray( operReload );
        String descr = rtWar.getWebApp().getDisplayName();
        if( descr == null ) descr = "";
        MBeanInfo mbi = new javax.management.MBeanInfo( getClass().getName(),
            descr, attr, constr, oper, new MBeanNotificationInfo[0] );
        super.configure( mbi );

        // Read before the error check so that the log entry can identify the module by its path.
        String path = rtWar.getUnixPath();
        if( introspectionError != null )
        {
            introspectionError.printStackTrace();
            logIntrospectionError( serverName, "WarModule:" + path );
            throw new IllegalArgumentException( introspectionError.toString() );
        }

        // Register ObjectName.
        StringBuffer sb = new StringBuffer( domainName );
        sb.append( ':' ).append( "j2eeType=WarModule,name=" );
        sb.append( path.replace(':','|') ).append('/').append( rtWar.getModuleId() );

        // Only a WAR inside an enterprise application gets a J2EEApplication key; a standalone
        // WAR's name holds just module and server.
        EnterpriseApplication ea = rtWar.getEnterpriseApplication();
        if( ea != null )
        {
            sb.append( ",J2EEApplication=" ).append( ea.getUnixPath().replace(':','|') ).append('/');
            sb.append( fixName(ea.getApplicationName()) );
        }

        sb.append( ",J2EEServer=" ).append( serverName );

        try { setName( new ObjectName(sb.toString()) ); }
        catch( Exception x )
        {
            logNameError( x );
            throw new IllegalArgumentException( x.toString() );
        }
        rtWar.setObjectName( getName() );
    }


    /**
     * Configures the manager client with the first member of the "system" group as user,
     * decrypting the stored password when an encrypted one exists and otherwise using the plain
     * one. It targets the Tomcat HTTP port on the local host and this module's context root. A
     * missing group or an empty member list throws, which the calling lifecycle method catches.
     */
    void buildJM()
    {
        Manager.getInstance().getPrincipals();

        Group admgrp = Manager.getInstance().getPrincipals().getGroup( "system" );
      User admin = Manager.getInstance().getPrincipals().getUser( admgrp.getMember() [0] );
      jm = new JakartaManager ();
      jm.setUser ( admin.getName () );
      String pass = admin.getEncryptedPassword ();
      if (pass != null)
        pass = admin.decrypt( pass );
      else
        pass = admin.getPassword ();
      jm.setPassword ( pass );

      jm.setUrl ( "http://localhost:" + Manager.getInstance().getZenvizoServer().getTomcatConfig().getHttpPort() + "/manager/" );
      jm.setPath ( this.getContextRoot () );
    }


    public synchronized String getDeployementDescriptor()
    {
        return "";
    }


    public String getContextRoot()
    {
        return rtWar.getContextRoot();
    }

    /**
     * Returns null when no runtime web descriptor or reference array exists; otherwise it returns
     * one name per reference, in array order.
     */
    public String[] getEjbRef()
    {
        if( rtWar.getRtWeb() == null || rtWar.getRtWeb().getRtEjbRef() == null )
            return null;

        String[] t = new String[ rtWar.getRtWeb().getRtEjbRef().length ];
        for( int i=0; i<t.length; i++ )
            t[i] = rtWar.getRtWeb().getRtEjbRef()[i].getEjbRefName();
        return t;
    }

    /**
     * Accepts only STOPPED or FAILED, throwing IllegalStateException with the current state's name
     * otherwise. It marks the module RUNNING without contacting Tomcat and leaves startTime
     * unchanged.
     */
    public synchronized void start()
        throws Exception
    {
    if( state != STOPPED && state != FAILED )
      throw new IllegalStateException( stateNames[state] );

      state = RUNNING;
    }

    public synchronized void startRecursive()
        throws Exception
    {
	    if( state != STOPPED && state != FAILED )
            throw new IllegalStateException( stateNames[state] );

        // startTime is set only after the start command returns, and on any failure the state
        // becomes FAILED and the recorded error is rethrown.
        boolean started = false;
      state = RUNNING;
      // A Web Module has no other modules depending on it.
      try {
        if (jm == null)
          buildJM ();

        jm.setCommand( "start" );
        jm.process();
    	started = true;
        startTime = System.currentTimeMillis();
      } catch (Exception e) { error = e; }

       if( !started ) { state = FAILED; throw error; }
    }

    public synchronized void stop()
        throws Exception
    {
        if( state != RUNNING )
            throw new IllegalStateException( stateNames[state] );

        // The state becomes STOPPED whether or not the command succeeded; a failure is rethrown
        // only after that.
        boolean stopped = false;

        try {
        if (jm == null)
          buildJM ();

        jm.setCommand( "stop" );
        jm.process();
        stopped = true;
      } catch (Exception e) { error = e; }
      state = STOPPED;

        if( !stopped ) throw error;
    }

    synchronized void remove()
    {
    }

    public synchronized void updated( UpdateEvent evt )
    {
        // Nothing depends on this module.
    }

    /**
     * Runs without a state check and leaves the state unchanged; any failure is stored in error
     * and rethrown.
     */
    public synchronized void reload()
        throws Exception
    {
        try {
        if (jm == null)
          buildJM ();

        jm.setCommand( "reload" );
        jm.process();
      } catch (Exception e) { error = e; throw e; }
    }

    public void setState( int newState )
    {
        state = newState;
    }

    public int getState()
    {
        return state;
    }
}
