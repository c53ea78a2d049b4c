/*
 * Captures a serializable snapshot of one managed connection for display by the management layer.
 * The constructor copies the metadata user name. When the connection is an
 * AbstractManagedConnection, it also copies the slot, creation and idle times, the interaction
 * count and the state strings. It then scans the given execution contexts for the container that
 * holds this exact connection, to record the caller name and business object. The getters return
 * the snapshot, and toSimpleString and toString render it as colon-separated text.
 */
package zenvizo.server.system.management;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Set;

import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

import zenvizo.connector.AbstractManagedConnection;
import zenvizo.connector.ManagedConnectionMetaDataImpl;
import zenvizo.manager.ExecutionThreadContext;
import zenvizo.server.Container;

public class RAConnection 
    implements Serializable
{
    String name;
    /**
     * The values slot -1 and "?" remain when the connection is not an AbstractManagedConnection.
     */
    int slot = -1;
    long startTime;
    long idleTime;
    long interactions;
    int state;
    String stateDetail = "?";
    String lifeCycle = "?";
    String callerName;
    String userName;
    String businessObject;
    String deviceName;
    String stateName;
    public RAConnection() 
    {
    }

    public RAConnection(String connectionName,ManagedConnection mc,Iterator execs,int initialState) 
    {
        name = connectionName;
        ManagedConnectionMetaData md = null;
        state = initialState;
        // A failure while reading the metadata is ignored. userName then stays null and md stays
        // null, so the device name is skipped.
        try
        {
            md=mc.getMetaData();
            userName = md.getUserName();
        }
        catch(Exception x) {}
        if(mc instanceof AbstractManagedConnection)
        {
            AbstractManagedConnection amc = (AbstractManagedConnection) mc;
            slot = amc.getSlotNumber();
            startTime = amc.getCreationTime();
            // Idle time is recorded only for initial state 0. Any other state leaves it at 0.
            if(initialState==0) idleTime = amc.getIdleTime();
            interactions = amc.getInteractions();
            stateDetail = AbstractManagedConnection.getStateString(amc.getState());
            lifeCycle = AbstractManagedConnection.getCycleString(amc.getLifeCycle());
            stateName = amc.getStateName();
            if(md!=null)
            {
                ManagedConnectionMetaDataImpl mi = (ManagedConnectionMetaDataImpl) md;
                deviceName = mi.getDeviceName();
            }
        }
        if(execs!=null)
        {
            while(execs.hasNext())
            {
                ExecutionThreadContext ctx = (ExecutionThreadContext) execs.next();
                Container ct = (Container) ctx.getContainer();
                // finds out if that connection given is managed by the container
                Iterator ic = ct.connectors();
                boolean found = false;
                while(ic.hasNext())
                {
                    // Connections are matched by reference identity, not by equals.
                    if(ic.next()==mc)
                    {
                        found = true;
                        break;
                    }
                }
                if(found)
                {
                    // found the right context...
                    Subject sub = ctx.getSubject();
                    // Only the first private credential of the subject is read, and it is cast to
                    // PasswordCredential.
                    Set set = sub.getPrivateCredentials();
                    Iterator iter = set.iterator();
                    PasswordCredential pass = (PasswordCredential) iter.next();
                    callerName = pass.getUserName();
                    businessObject = ct.getObjectHandler();
                    // The first matching context wins, and later contexts are not examined.
                    break;
                }
            }
        }

    }
    public String getName() 
    {
        return name;
    }
    public int getState() 
    {
        return state;
    }
    public long getStartTime() 
    {
        return startTime;
    }
    public long getIdleTime() 
    {
        return idleTime;
    }
    public long getInteractions() 
    {
        return interactions;
    }
    public String getUserName() 
    {
        return userName;
    }
    public String getCallerName() 
    {
        return callerName;
    }
    public String getBusinessObject() 
    {
        return businessObject;
    }
    public String getDeviceName() 
    {
        return deviceName;
    }
    public String getStateName()
    {
        return stateName;
    }
    public String getLifeCyle() 
    {
        return lifeCycle;
    }
    public int getSlot() 
    {
        return slot;
    }
    public String toSimpleString() 
    {
        // With slot 3 and a null businessObject, state 1 gives "3:USED" and state 0 gives "3".
        // Setting businessObject to "Orders" gives "3:Orders" whatever the state.
        StringBuffer sb = new StringBuffer(Integer.toString(slot));
        if(businessObject!=null)
        {
            sb.append(':');
            sb.append(businessObject);
        }
        else if(state==1) sb.append(":USED");
        return sb.toString();
    }
    public String toString() 
    {
        // For slot 3, device "d1", user "u", no business object or caller, state 0 and default
        // details, the result is "3:-:d1:u:-:R:?:?:-".
        StringBuffer sb = new StringBuffer(Integer.toString(slot));
        sb.append(':');
        if(businessObject!=null) sb.append(businessObject);
        else sb.append('-');
        sb.append(':');
        if(deviceName!=null) sb.append(deviceName);
        else sb.append('-');
        sb.append(':');
        if(userName!=null) sb.append(userName);
        else sb.append('-');
        sb.append(':');
        if(callerName!=null) sb.append(callerName);
        else sb.append('-');
        sb.append(':');
        // Only state 0 renders as R, and every other value renders as U.
        if(state==0) sb.append("R");
        else sb.append("U");
        sb.append(':').append(stateDetail);
        sb.append(':').append(lifeCycle);
        sb.append(':').append(stateName==null?"-":stateName);

        return sb.toString();
    }
}
