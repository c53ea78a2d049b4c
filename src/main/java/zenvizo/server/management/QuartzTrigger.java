/*
 * Wraps one Quartz trigger, looked up by name and group in the server's scheduler, as a JMX model
 * MBean. The constructor fetches the trigger, marks the MBean stopped if Quartz reports it paused,
 * and builds MBeanInfo whose description falls back to the trigger's type. It then names the MBean
 * from the trigger's full name, the server and the type. Lookup, introspection and naming failures
 * all surface as IllegalArgumentException. Getters read the cached Trigger object and setters
 * change it in place after range checks, while start and startRecursive put it back into the
 * scheduler by unscheduling and rescheduling it. stop pauses it there, and start, startRecursive
 * and stop each write a log record.
 */
package zenvizo.server.management;

import java.io.PrintWriter;
import java.text.ParseException;
import java.util.Date;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;

import zenvizo.util.LogRecord;

import org.quartz.CronTrigger;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;

/**
 * Model MBean for QuartzTrigger.
 *
 */
public class QuartzTrigger
    extends StateManagement
{
    /**
     * The start time, end time, repeat count, repeat interval and cron expression are writable
     * (fifth argument true); the other attributes are read-only.
     */
    final static MBeanAttributeInfo attrJob[] = {
        new MBeanAttributeInfo( "jobName", "java.lang.String",
                LocalizedMessages.getString("QuartzTrigger.attr.jobName"), true, false, false),

        new MBeanAttributeInfo( "jobGroup", "java.lang.String",
                LocalizedMessages.getString("QuartzTrigger.attr.jobGroup"), true, false, false),

        new MBeanAttributeInfo( "triggerStartTime", "java.lang.Long",
                LocalizedMessages.getString("QuartzTrigger.attr.startTime"), true, true, false),

        new MBeanAttributeInfo( "endTime", "java.lang.Long",
                LocalizedMessages.getString("QuartzTrigger.attr.endTime"), true, true, false),

        new MBeanAttributeInfo( "nextTime", "java.lang.Long",
                LocalizedMessages.getString("QuartzTrigger.attr.nextTime"), true, false, false),

        new MBeanAttributeInfo( "repeatCount", "java.lang.Integer",
                LocalizedMessages.getString("QuartzTrigger.attr.repeatCount"), true, true, false),

        new MBeanAttributeInfo( "repeatInterval", "java.lang.Integer",
                LocalizedMessages.getString("QuartzTrigger.attr.repeatInterval"), true, true, false),

        new MBeanAttributeInfo( "cronExpression", "java.lang.String",
                LocalizedMessages.getString("QuartzTrigger.attr.cronExpression"), true, true, false),

        new MBeanAttributeInfo( "timeZone", "java.lang.String",
                LocalizedMessages.getString("QuartzTrigger.attr.timeZone"), true, false, false),

        new MBeanAttributeInfo( "triggerListenerNames", "java.lang.String[]",
                LocalizedMessages.getString("QuartzTrigger.attr.triggerListenerNames"), true, false, false),

        new MBeanAttributeInfo( "calendarName", "java.lang.String",
                LocalizedMessages.getString("QuartzTrigger.attr.calendarName"), true, false, false),

        new MBeanAttributeInfo( "info", "java.lang.Object",
                LocalizedMessages.getString("QuartzTrigger.attr.info"), true, false, false),
    };


    /**
     * Fetched once in the constructor; every getter and setter works on this object, and start
     * re-submits it to the scheduler.
     */
    Trigger            trigger;  // quartz runtime
    /**
     * This initializer runs after super(mor) returns and before the constructor body, which needs
     * scheduler right away for getTrigger.
     */
    Scheduler          scheduler = manager.getZenvizoServer().getQuartzConfig().getServer().getScheduler();


    public QuartzTrigger( MObjectRegistration mor, String n, String g )
    {
        super( mor );

        try {
            trigger = scheduler.getTrigger( n, g );
            // A paused trigger starts out as STOPPED; otherwise state keeps whatever value it
            // already had.
            if ( scheduler.getTriggerState( n, g ) == Trigger.STATE_PAUSED )
                state = STOPPED; // stopped
            // A missing trigger and a SchedulerException are both turned into
            // IllegalArgumentException, so callers deal with one exception type.
            if ( trigger == null )
                throw new IllegalArgumentException( n +"-"+g+": not found" );
        } catch ( SchedulerException e ) {
            throw new IllegalArgumentException( e.toString() );
        }
        String descr = trigger.getDescription();
        if ( descr == null ) {
            // Any trigger that is not a SimpleTrigger is described as "CronTrigger".
            if ( trigger instanceof SimpleTrigger )
                descr = "SimpleTrigger";
            else
                descr = "CronTrigger";
        }
        MBeanAttributeInfo[] attr = createAttributeArray(attrJob);

        MBeanConstructorInfo constr[] = new MBeanConstructorInfo[1];
        constr[0] = new MBeanConstructorInfo("", getClass().getConstructors()[0]);

        MBeanOperationInfo[] oper = createOperationArray(null);

        MBeanInfo mbi = new MBeanInfo( getClass().getName(),
                        descr,
                        attr, constr, oper,
                        new MBeanNotificationInfo[0] );
        super.configure( mbi );
        // Unlike QuartzScheduler, which returns on an introspection error, this constructor
        // throws, so no unconfigured trigger MBean is handed back.
        if ( introspectionError != null ) {
            introspectionError.printStackTrace();
            logIntrospectionError(serverName, "Trigger:"+trigger.getFullName());
            throw new IllegalArgumentException( introspectionError.toString() );
        }
        // Example: domain "zv", trigger full name "g1.t1" and server "s1" give
        // zv:j2eeType=QuartzTrigger,name=g1.t1,J2EEServer=s1,TriggerType=CronTrigger for a cron
        // trigger.
        StringBuffer sn = new StringBuffer( domainName );
        sn.append(":j2eeType=QuartzTrigger,name=");
        sn.append( trigger.getFullName() );
        sn.append(",J2EEServer=").append(serverName);
        sn.append(",TriggerType=");
        if ( trigger instanceof SimpleTrigger )
            sn.append( "SimpleTrigger" );
        else
            sn.append( "CronTrigger" );

        try {
            setName( new ObjectName(sn.toString()) );
        } catch ( Exception x )  {
            logNameError(x);
            throw new IllegalArgumentException( x.toString() );
        }
    }


    /**
     * Get triggerName. The triggers name.
     *
     * @return triggerName.
     */
    public String getTriggerName()
    {
        return trigger.getName();
    }

    /**
     * Get jobName. The job name.
     *
     * @return jobName.
     */
    public String getJobName()
    {
        return trigger.getJobName();
    }

    /**
     * Get jobGroup. The job group.
     *
     * @return jobGroup.
     */
    public String getJobGroup()
    {
        return trigger.getJobGroup();
    }

    /**
     * Get triggerStartTime.
     *
     * @return startTime.
     */
    public long getTriggerStartTime()
    {
        return trigger.getStartTime().getTime();
    }

    /**
     * Set startTime. Start date.
     *
     * @param l startTime.
     */
    public void setTriggerStartTime( long l )
    {
        // Only times strictly in the future are applied. With now=1000, l=500 or l=1000 is
        // silently ignored and l=2000 is set. Trigger types other than simple and cron are left
        // unchanged.
        long now = System.currentTimeMillis();
        if ( l > now ) {
            if ( trigger instanceof SimpleTrigger )
                ((SimpleTrigger) trigger).setStartTime( new Date( l ));
            else if ( trigger instanceof CronTrigger )
                ((CronTrigger) trigger).setStartTime( new Date( l ));
        }
    }

    /**
     * Get endTime.
     *
     * @return endTime.
     */
    public long getEndTime()
    {
        // -1 stands for "no end time", and setEndTime accepts -1 to clear the end time.
        if ( trigger.getEndTime()==null )
            return -1;
        return trigger.getEndTime().getTime();
    }

    /**
     * Set endTime. End date.
     *
     * @param l endTime.
     */
    public void setEndTime( long l )
    {
        long now = System.currentTimeMillis();
        // -1 clears the end time; any other value that is not in the future is ignored. For
        // example, with now=1000, l=-1 gives null, l=900 changes nothing and l=5000 sets that
        // date.
        if ( l > now  ||  l == -1 ) {
            if ( trigger instanceof SimpleTrigger ) {
                if ( l == -1 )
                    ((SimpleTrigger) trigger).setEndTime( null );
                else
                    ((SimpleTrigger) trigger).setEndTime( new Date( l ));
            } else if ( trigger instanceof CronTrigger ) {
                if ( l == -1 )
                    ((CronTrigger) trigger).setEndTime( null );
                else
                    ((CronTrigger) trigger).setEndTime( new Date( l ));
            }
        }
    }

    /**
     * Get nextTime. Next trigger time.
     *
     * @return nextTime.
     */
    public long getNextTime()
    {
        // -1 when the trigger will not fire again, as getEndTime gives for no end time.
        Date next = trigger.getFireTimeAfter(new Date());
        if ( next == null )
            return -1;
        return next.getTime();
    }

    /**
     * Get repeatCount. Repeat count (for simple trigger).
     *
     * @return repeatCount.
     */
    public int getRepeatCount()
    {
        // Cron triggers report 0 because they have no repeat count.
        if ( trigger instanceof SimpleTrigger )
            return ((SimpleTrigger) trigger).getRepeatCount();
        return 0;
    }

    /**
     * Set repeatCount. Repeat count (for simple trigger).
     *
     * @param i repeatCount.
     */
    public void setRepeatCount( int i )
    {
        // Values below -1 are ignored, while -1 is accepted as Quartz's "repeat indefinitely";
        // cron triggers are not affected.
        if ( trigger instanceof SimpleTrigger && i>=-1 )
            ((SimpleTrigger) trigger).setRepeatCount( i );
    }

    /**
     * Get repeatInterval. Repeat interval in ms (for simple trigger).
     *
     * @return repeatInterval.
     */
    public long getRepeatInterval()
    {
        if ( trigger instanceof SimpleTrigger )
            return ((SimpleTrigger) trigger).getRepeatInterval();
        return 0;
    }

    /**
     * Set repeatInterval (ms). Repeat interval (for simple trigger).
     *
     * @param l repeatInterval.
     */
    public void setRepeatInterval( long l )
    {
        // Intervals under one second are dropped: 500 is ignored and 1000 is accepted.
        if ( trigger instanceof SimpleTrigger && l>=1000 )
            ((SimpleTrigger) trigger).setRepeatInterval( l );
    }

    /**
     * Get cronExpression. Cron expression (for cron trigger).
     *
     * @return cronExpression.
     */
    public String getCronExpression()
    {
        if ( trigger instanceof CronTrigger )
            return ((CronTrigger) trigger).getCronExpression();
        return null;
    }

    /**
     * Set cronExpression. Cron expression (for cron trigger).
     *
     * @param s cronExpression.
     */
    public void setCronExpression( String s )
    {
        // A parse error is printed and not passed back to the JMX caller, who sees the set
        // succeed.
        if ( trigger instanceof CronTrigger ) {
            try {
                ((CronTrigger) trigger).setCronExpression( s );
            } catch ( ParseException e ) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Get timeZone. The time zone (for cron trigger).
     *
     * @return timeZone.
     */
    public String getTimeZone()
    {
        // Returns the time zone's display name, not its ID.
        if ( trigger instanceof CronTrigger )
            return ((CronTrigger) trigger).getTimeZone().getDisplayName();
        return null;
    }

    /**
     * Get triggerListenerNames. Trigger listener names.
     *
     * @return triggerListenerNames.
     */
    public String[] getTriggerListenerNames()
    {
        return trigger.getTriggerListenerNames();
    }

    /**
     * Get calendarName. Calendar name for trigger.
     *
     * @return calendarName.
     */
    public String getCalendarName()
    {
        return trigger.getCalendarName();
    }

    /**
     * Get info. Trigger info data.
     *
     * @return info.
     */
    public Object getInfo() {
        try {
            // Reads the "info" entry of the trigger's job data map; any exception is printed and
            // null is returned.
            return trigger.getJobDataMap().get( "info" );
        } catch ( Exception e ) {
            e.printStackTrace();
            return null;
        }
    }

    public synchronized void start() throws Exception {
        System.err.println("--> QuartzTrigger.start " + trigger.getGroup()+"."+trigger.getName() +
            " state=" + state );

        // Unscheduling comes first because Quartz rejects scheduling a trigger whose name and
        // group are already stored.
        scheduler.unscheduleJob( trigger.getName(), trigger.getGroup() );
        Date now = new Date();
        // A start time in the past is moved to now, so the re-added trigger counts from the
        // restart rather than from its original start.
        if ( trigger.getStartTime().before( now ) ) {
            if ( trigger instanceof SimpleTrigger )
                ((SimpleTrigger) trigger).setStartTime( now );
            else if ( trigger instanceof CronTrigger )
                ((CronTrigger) trigger).setStartTime( now );
        }
        try {
        scheduler.scheduleJob( trigger );
        } catch ( SchedulerException e ) {
            // The trigger was unscheduled above, so it is no longer in the scheduler.
            setFailure( e );
            state = FAILED;
            throw e;
        }
        // The start is logged only after scheduleJob succeeds, so a failed restart leaves just the
        // FAILED state and the recorded failure.
        log( "start" );
        state = RUNNING; // running
    }

    /**
     * Follows the same unschedule, move start time, reschedule and log steps as start; only the
     * debug line differs.
     */
    public synchronized void startRecursive() throws Exception {
        System.err.println("--> QuartzTrigger.startRecursive " + trigger.getName() +
            " state=" + state );
        scheduler.unscheduleJob( trigger.getName(), trigger.getGroup() );
        Date now = new Date();
        if ( trigger.getStartTime().before( now ) ) {
            if ( trigger instanceof SimpleTrigger )
                ((SimpleTrigger) trigger).setStartTime( now );
            else if ( trigger instanceof CronTrigger )
                ((CronTrigger) trigger).setStartTime( now );
        }
        try {
            scheduler.scheduleJob( trigger );
        } catch ( SchedulerException e ) {
            setFailure( e );
            state = FAILED;
            throw e;
        }
        log( "start" );
        state = RUNNING; // running
    }

    public synchronized void stop() throws Exception {
        System.err.println("--> QuartzTrigger.stop " + trigger.getName() +
            " state=" + state );
        // Pausing keeps the trigger stored in the scheduler; a later start removes it and adds it
        // again with the current settings.
        scheduler.pauseTrigger(  trigger.getName(), trigger.getGroup() );
        log( "stop" );
        state = STOPPED; // stopped
    }

    /**
     * Log.
     */
    void log( String op)
    {
        // A record is written only when fill returns true. For example, op "start" gives the
        // message "manager.start-timer" with a name field of "<group>.<name>".
        LogRecord   logRecord = manager.getLogRecord();
        PrintWriter logWriter = manager.getLogWriter();
        if ( logRecord.fill( "info", "manager."+op+"-timer" ) ) {
            logRecord.addField( "name", trigger.getGroup()+"."+trigger.getName() );
            logWriter.print( logRecord );
            logWriter.flush();
        }
    }
}
