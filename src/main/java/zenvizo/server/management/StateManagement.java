package zenvizo.server.management;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

/**
 * Base class of all JMX MBeans managing static objects. Static objects represent
 * configuration elements or J2EE modules.
 */
public abstract class StateManagement extends ManagedObject
{
    /**
     * These codes are also indexes into stateNames, so the constant values and the array order
     * must stay in step.
     */
    public static final int STARTING = 0;
    public static final int RUNNING = 1;
    public static final int STOPPING = 2;
    public static final int STOPPED = 3;
    public static final int FAILED = 4;

    static final String[] stateNames = { "STARTING", "RUNNING", "STOPPING", "STOPPED", "FAILED" };
    /**
     * Set when the object is constructed. Subclasses may overwrite it when a real start happens.
     */
    long startTime = System.currentTimeMillis();
    int state = RUNNING;
    Object failure;

    /**
     * Attribute names match the getters getState, getStartTime and getFailureReason. All three are
     * read-only.
     */
    static final MBeanAttributeInfo[] attrState = {
        new MBeanAttributeInfo( "state", "java.lang.Integer", LocalizedMessages.getString("common.state.state"), true, false, false ),
        new MBeanAttributeInfo( "startTime", "java.lang.Long", LocalizedMessages.getString("common.state.startTime"), true, false, false ),
        new MBeanAttributeInfo( "failureReason", "java.lang.String", LocalizedMessages.getString("common.state.failureReason"), true, false, false )
    };

    static final MBeanOperationInfo[] operState = {
        new MBeanOperationInfo( "start", LocalizedMessages.getString("common.state.start"), new MBeanParameterInfo[0], "java.lang.Void", MBeanOperationInfo.ACTION ),
        new MBeanOperationInfo( "startRecursive", LocalizedMessages.getString("common.state.startRecursive"), new MBeanParameterInfo[0], "java.lang.Void", MBeanOperationInfo.ACTION ),
        new MBeanOperationInfo( "stop", LocalizedMessages.getString("common.state.stop"), new MBeanParameterInfo[0], "java.lang.Void", MBeanOperationInfo.ACTION )
    };

    public StateManagement( MObjectRegistration mor )
    {
        super( mor );
        subBAI.add( attrState );
        subOper.add( operState );
        stateManageable = true;
    }

    /**
     * Starts this MBean.
     */
    public abstract void start()
        throws Exception;

    /**
     * Starts this MBean recursively. All child MBeans are started as well.
     */
    public abstract void startRecursive()
        throws Exception;

    /**
     * Stops this MBean.
     */
    public abstract void stop()
        throws Exception;

    /**
     * Returns the start time of this MBean.
     */
    public long getStartTime()
    {
        return startTime;
    }

    /**
     * Forces this MBean into a new state.
     */
    public void setState( int newState )
    {
        // There is no range check. A value outside STARTING..FAILED makes later stateNames[state]
        // lookups throw ArrayIndexOutOfBoundsException.
        state = newState;
    }

    /**
     * Returns the state of this MBean.
     */
    public int getState()
    {
        return state;
    }

    /**
     * Returns a failure reason if this MBean is in state <code>FAILED</code>
     * and a failure is known. Otherwise returns an empty string.
     */
    public String getFailureReason()
    {
        // A stored failure shows only in state FAILED. Otherwise the result is the empty string,
        // never null.
        if( state == FAILED && failure != null )
            return failure.toString();

        return "";
    }

    /**
     * Sets a failure object when an Exception occurred during
     * startup.
     */
    public void setFailure( Object reason )
    {
        // Only the reference is kept, and getFailureReason reports it through toString().
        failure = reason;
    }
}
