/*
 * Exposes one Quartz trigger group as a JMX managed object and builds its QuartzTrigger children.
 * The constructor looks up the group's description and configures the MBeanInfo. It then sets the
 * object name, asks the scheduler for the group's trigger names, and creates and registers one
 * child for each name other than "RECOVERING_JOBS". The children are kept twice, side by side: the
 * quartzTrigger list holds the objects and the triggers array holds their names, and removeTrigger
 * trims both. start, startRecursive and stop forward to each child in list order and only then set
 * the group's own state.
 */
package zenvizo.server.management;

import java.util.ArrayList;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;

import zenvizo.scheduler.TriggerGroupEntry;

import org.quartz.Scheduler;

public class QuartzTriggerGroup
    extends StateManagement
{

    static final MBeanAttributeInfo[] attrTriggerGroup =
    {
        new MBeanAttributeInfo("triggers", "javax.management.ObjectName[]",
                               LocalizedMessages.getString ("QuartzTriggerGroup.attr.triggers"), true, false, false),

    };
    /**
     * Names of the child triggers, indexed like the scheduler's name array; the slot for a skipped
     * name stays null.
     */
    ObjectName[] triggers;
    Scheduler scheduler;
    String groupName;
    /**
     * Child QuartzTrigger objects in creation order; remove and removeTrigger unregister them from
     * here.
     */
    ArrayList quartzTrigger = new ArrayList ();

    public QuartzTriggerGroup( MObjectRegistration mor, String group )
    {
        super( mor );
        this.groupName = group;
        this.scheduler = manager.getZenvizoServer().getQuartzConfig().getServer().getScheduler();
        String descr = null;

        TriggerGroupEntry[] tge = manager.getZenvizoServer().getQuartzConfig().getQuartzServerConfig().getTriggerGroup();
        // The first configured entry whose name equals the group supplies the description; a null
        // array from the config just skips the search.
        for (int i=0;tge!=null&&i<tge.length;i++ )
        {
            if (group.equals (tge[i].getName() ) )
            {
                descr = tge[i].getDescription();
                break;
            }
        }
        if (descr==null)
            descr = LocalizedMessages.getString ("QuartzTriggerGroup.descr");
        MBeanAttributeInfo[] attr = createAttributeArray( attrTriggerGroup );
        MBeanConstructorInfo[] constr = new MBeanConstructorInfo[] 
        { 
            new MBeanConstructorInfo( "", getClass().getConstructors()[0] ) 
        };
        MBeanOperationInfo[] oper = createOperationArray( null );

        MBeanInfo mbi = new MBeanInfo( getClass().getName(), descr, attr, constr, oper, new MBeanNotificationInfo[0] );

        // introspectionError is read right after configure, so the check has to stay after this
        // call.
        super.configure( mbi );
        if( introspectionError != null )
        {
            introspectionError.printStackTrace();
            logIntrospectionError(this.serverName, "TriggerGroup:" + groupName);
            throw new IllegalArgumentException( introspectionError.toString() );
        }

        // For group "nightly" on server "srv1" this yields
        // "<domain>:j2eeType=QuartzTriggerGroup,name=nightly,J2EEServer=srv1". A group name
        // holding ',' or '=' makes the ObjectName constructor throw, which is logged and rethrown
        // as IllegalArgumentException.
        StringBuffer sn = new StringBuffer( domainName );
        sn.append( ":j2eeType=QuartzTriggerGroup,name=" ).append( this.groupName );

        sn.append( ",J2EEServer=" ).append( this.serverName );

        try
        {
            setName( new ObjectName( sn.toString() ) );
        }
        catch( Exception x )
        {
            logNameError( x );
            throw new IllegalArgumentException( x.toString() );
        }

        // Failures from the scheduler or from building a child are printed and swallowed, so the
        // group still exists; if getTriggerNames throws, triggers stays null.
        try
        {
            String[] jn;
            jn = scheduler.getTriggerNames (this.groupName);
            triggers = new ObjectName[jn.length];
            int nbStopped = 0;
            for (int i=0;i<jn.length;i++)
            {

                if (!"RECOVERING_JOBS".equals (jn[i] ) )
                {
                    // The child is registered before it is added to the list; a throwing
                    // registration ends the loop, so that child and all later names stay out of
                    // quartzTrigger.
                    QuartzTrigger qt = new QuartzTrigger( mor, jn[i],groupName);
                    triggers[i] = qt.getName();
                    this.mObjectRegistration.register (qt);
                    quartzTrigger.add (qt);
                    if (qt.state == STOPPED)
                        nbStopped++;
                }
            }
            // The count is compared with the children created, skipped names excluded. With no triggers, 0 ==
            // 0, so an empty group starts in state 3.
            if (nbStopped == quartzTrigger.size () )
                 this.state = STOPPED;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    void remove()
    {
        // Unregisters every child; the list itself keeps its entries.
        for (int i=0;quartzTrigger!=null&&i<quartzTrigger.size ();i++)
        {
            this.mObjectRegistration.unregister ( (QuartzTrigger)quartzTrigger.get (i) );
        }
    }

    public ObjectName[] getTriggers()
    {
        return triggers;
    }

    /**
     * Replaces only the name array; quartzTrigger and the registrations are left as they are.
     */
    public void setTriggers( ObjectName[] t )
    {
        triggers = t;
    }

    public synchronized void start()throws Exception
    {
        System.err.println ("--> QuartzTriggerGroup.start "+groupName);
        // If a child's start throws, the loop ends there, children already started stay started,
        // and the group state is left as it was.
        for (int i=0;i<quartzTrigger.size (); i++)
        {
            ( (QuartzTrigger)quartzTrigger.get (i) ).start ();
        }
        this.state = RUNNING;
    }


    public synchronized void startRecursive()throws Exception
    {
        // Does the same as start; neither method checks the current state first.
        System.err.println ("--> QuartzTriggerGroup.startRecursive "+groupName);
        for (int i=0;i<quartzTrigger.size (); i++)
        {
            ( (QuartzTrigger)quartzTrigger.get (i) ).start ();
        }
        this.state = RUNNING;
    }

    public synchronized void stop()throws Exception
    {
        System.err.println ("--> QuartzTriggerGroup.stop "+groupName);
        // A throwing child stop ends the loop early and leaves the group state unchanged.
        for (int i=0;i<quartzTrigger.size (); i++)
        {
            ( (QuartzTrigger)quartzTrigger.get (i) ).stop ();
        }
        this.state = STOPPED;
    }

    public ArrayList getQuartzTrigger()
    {
        return quartzTrigger;
    }

    public String getGroupName()
    {
        return this.groupName;
    }
    
    public void removeTrigger(String name)
    {
        for (int i=0;quartzTrigger!=null&&i<quartzTrigger.size ();i++)
        {
            QuartzTrigger qt = (QuartzTrigger)quartzTrigger.get (i);
            // Matches by trigger name; only the first match is removed, then the method returns.
            if (qt.getTriggerName ().equals (name)) 
            {
                this.mObjectRegistration.unregister (qt);
                if (this.triggers.length>0)
                {
                    // The new array is one shorter and receives every entry except the one equal
                    // to the removed child's object name, null slots included.
                    ObjectName [] tmp = new ObjectName[this.triggers.length - 1];
                    int x = 0;
                    for (int j=0;j<this.triggers.length;j++)
                    {
                        if (!qt.getName().equals (this.triggers[j]))
                            tmp[x++] = this.triggers[j];
                    }
                    this.triggers = tmp;
                }
                // The list entry goes after the array is rebuilt; a name with no matching child
                // changes nothing.
                quartzTrigger.remove (i);
                return;
            }
        }
    }
}
