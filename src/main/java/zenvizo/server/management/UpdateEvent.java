/*
 * Carries one configuration-change notification to an UpdateListener: the target listener's
 * ObjectName, the source, a numeric event type, an optional detail object and a state that
 * defaults to RUNNING. Type and detail can be changed only from within the package, while state is
 * public. toString renders all parts through getName so that an unknown type still prints.
 */
package zenvizo.server.management;

import java.util.EventObject;

import javax.management.ObjectName;

/**
 * Encapsulates a request to a UpdateListener to notify about
 * changes to configuration MBeans.
 */
public class UpdateEvent
    extends EventObject
{
    /**
     * Event types start at 1 so that each value indexes its own name in evtNames directly.
     */
    public static final int CREATED = 1;
    public static final int REMOVED = 2;
    public static final int UPDATED = 3;
    public static final int STOPPED = 4;
    public static final int STARTED = 5;
    public static final int FAILED = 6;
    public static final int KEEP_RECORD = 7;
    public static final int DELETE_RECORD = 8;

    /**
     * Slot 0 holds "DUMMY", the name shown for an event whose type was never set, since type
     * starts at 0.
     */
    static final String[] evtNames = {
        "DUMMY", "CREATED", "REMOVED", "UPDATED", "STOPPED", "STARTED", "FAILED", "KEEP_RECORD", "DELETE_RECORD"
    };
    int type = 0;
    ObjectName listenerName;
    Object detail;
    int state = StateManagement.RUNNING;

    public UpdateEvent( ObjectName listener, Object source, int eventType, Object det )
    {
        super( source );
        listenerName = listener;
        type = eventType;
        detail = det;
    }

    public int getType()
    {
        return type;
    }

    void setType( int newType )
    {
        type = newType;
    }

    public int getState()
    {
        return state;
    }

    public void setState( int newState )
    {
        state = newState;
    }

    public ObjectName getListenerName()
    {
        return listenerName;
    }

    /**
     * An index outside 0..8, such as 9 or -1, makes the array access throw, which is caught and
     * reported as "BAD_EVENT_NUMBER" instead of failing.
     */
    public static String getName( int index )
    {
        try { return evtNames[index]; }
        catch( Exception x ) { return "BAD_EVENT_NUMBER"; }
    }

    public Object getDetail()
    {
        return detail;
    }

    void setDetail( Object newDetail )
    {
        detail = newDetail;
    }

    /**
     * Produces text such as listener=X|type=UPDATED|source=Y|detail=null, printing "null" for any
     * missing part instead of throwing.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer( "listener=" );
        String val = null;
        if( listenerName == null ) val = "null";
        else val = listenerName.toString();
        sb.append( val );
        sb.append( "|type=" );
        sb.append( getName( type ) );
        sb.append( "|source=" );
        if( getSource() == null ) val = "null";
        else val = getSource().toString();
        sb.append( val );
        sb.append( "|detail=" );
        if( detail == null ) val = "null";
        else val = detail.toString();
        sb.append( val );
        return sb.toString();
    }
}
