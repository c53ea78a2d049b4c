/*
 * Exposes a Quartz scheduler as a JMX model MBean. The constructor gets the server's Quartz
 * runtime through the manager and builds MBeanInfo from the static attribute and operation tables.
 * It then names itself and creates and registers one child MBean for each job group, trigger group
 * and calendar the scheduler reports at that moment. The group and calendar name arrays are
 * snapshots from construction, while the listener, executing-job, job-count and version getters
 * query the scheduler on every read. remove() unregisters the children the constructor built, and
 * start, startRecursive and stop call start or pause on the scheduler and record the resulting
 * state.
 */
package zenvizo.server.management;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ObjectName;

import zenvizo.scheduler.QuartzServer;
import zenvizo.server.deploy.runtime.ZenvizoServer;

import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;

import tyrex.concurrency.LockSet;

/**
 * Model MBean for QuartzScheduler.
 *
 */
public class QuartzScheduler
    extends StateManagement
{
    /**
     * Quartz runtime read from the server's Quartz configuration in the constructor; its scheduler
     * is cached in scheduler and the runtime itself becomes the MBean target.
     */
    QuartzServer      quartzServer;  // quartz runtime
    Scheduler         scheduler;

    /**
     * Parallel to jobGroupNames: jobGroups[i] is the child MBean for the i-th name from
     * getJobGroupNames, and jobGroupNames[i] is that child's ObjectName. Both stay null if the
     * listing throws, and a failure partway through leaves later slots null.
     */
    QuartzJobGroup[]  jobGroups;
    ObjectName[]      jobGroupNames;

    QuartzTriggerGroup[]  triggerGroups;
    ObjectName[]          triggerGroupNames;

    QuartzCalendar[]  calendars;
    ObjectName[]      calendarNames;

    String[]          jobListeners;
    String[]          triggerListeners;

    LockSet           configLock;

    MObjectRegistration mObjectRegistration;

    /**
     * All entries are readable and not writable, so every scheduler attribute is read-only over
     * JMX; the table goes through createAttributeArray to build the MBeanInfo.
     */
    final static MBeanAttributeInfo attrSched[] = {
        new MBeanAttributeInfo("version", "java.lang.String",
            LocalizedMessages.getString("QuartzScheduler.attr.version"), true, false, false),

        new MBeanAttributeInfo("jobGroups", "javax.management.ObjectName[]",
            LocalizedMessages.getString("QuartzScheduler.attr.jobGroups"), true, false, false),

        new MBeanAttributeInfo("triggerGroups", "javax.management.ObjectName[]",
            LocalizedMessages.getString("QuartzScheduler.attr.triggerGroups"), true, false, false),

        new MBeanAttributeInfo("calendars", "javax.management.ObjectName[]",
            LocalizedMessages.getString("QuartzScheduler.attr.calendars"), true, false, false),

        new MBeanAttributeInfo("jobListeners", "javax.management.ObjectName[]",
            LocalizedMessages.getString("QuartzScheduler.attr.jobListeners"), true, false, false),

        new MBeanAttributeInfo("triggerListeners", "javax.management.ObjectName[]",
            LocalizedMessages.getString("QuartzScheduler.attr.triggerListeners"), true, false, false),

        new MBeanAttributeInfo("currentlyExecutingJobs", "javax.management.ObjectName[]",
            LocalizedMessages.getString("QuartzScheduler.attr.currentlyExecutingJobs"), true, false, false),

        new MBeanAttributeInfo("numJobsExecuted", "java.lang.Integer",
            LocalizedMessages.getString("QuartzScheduler.attr.numJobsExecuted"), true, false, false),
    };

    /**
     * A single parameterless operation, served by reconfigure().
     */
    final static MBeanOperationInfo operSched[] = {
        new MBeanOperationInfo("reconfigure",
            LocalizedMessages.getString("QuartzScheduler.reconfig.descr"),
            new MBeanParameterInfo[] {

            },
            "java.lang.Void", MBeanOperationInfo.ACTION),
    };


    /**
     * Constructor.
     */
    public QuartzScheduler( MObjectRegistration mor )
    {
        super( mor );
        this.mObjectRegistration = mor;

        // Lock taken from the manager under the key "quartzServer".
        configLock = manager.getLock("quartzServer");

        ZenvizoServer js = manager.getZenvizoServer();
        this.quartzServer    = js.getQuartzConfig().getServer();
        this.scheduler        = quartzServer.getScheduler();
        // The target is set before configure(mbi) runs below.
        target = quartzServer;

        MBeanAttributeInfo[] attr = createAttributeArray(attrSched);

        MBeanConstructorInfo constr[] = new MBeanConstructorInfo[1];
        // Uses the first public constructor found by reflection; this class declares only one.
        constr[0] = new MBeanConstructorInfo("", getClass().getConstructors()[0]);

        MBeanOperationInfo[] oper = createOperationArray(operSched);

        MBeanInfo mbi = new MBeanInfo( getClass().getName(),
                        js.getDescription(),
                        attr, constr, oper,
                        new MBeanNotificationInfo[0] );
        super.configure( mbi );
        // On an introspection failure the constructor returns early, leaving the MBean unnamed and
        // with no children; the group arrays stay null, which remove() tolerates.
        if ( introspectionError != null ) {
            introspectionError.printStackTrace();
            logIntrospectionError(serverName, "QuartzScheduler");
            return;
        }
        try {
            // Example: domain "zv" and server "s1" give the name
            // zv:j2eeType=QuartzScheduler,name=s1.
            StringBuffer sb = new StringBuffer(domainName);
            sb.append(":").append("j2eeType=QuartzScheduler,name=")
                .append(serverName);
            setName( new ObjectName(sb.toString()) );
        } catch ( Exception x )  {
            logNameError(x);
            // A naming failure is kept in error, and construction stops before any child MBean is
            // created.
            this.error = x;
            return;
        }

        // Each of the three listings has its own try, so a failure reading job groups still lets
        // trigger groups and calendars be built.
        try {
            String[]  grp = scheduler.getJobGroupNames();
            jobGroupNames = new ObjectName[ grp.length ];
            jobGroups = new QuartzJobGroup[ grp.length ];
            for ( int i=0; i<grp.length; i++ ) {
                // The child receives the same registration object mor, and its name is read only
                // after its constructor has finished, just before registration.
                jobGroups[ i ] = new QuartzJobGroup( mor, grp[ i ] );
                jobGroupNames[ i ] = jobGroups[ i ].getName();
                mObjectRegistration.register( jobGroups[ i ] );
            }
        } catch ( Exception e )
        {
            e.printStackTrace();
        }

        try {
            String[]  grp = scheduler.getTriggerGroupNames();
            triggerGroupNames = new ObjectName[ grp.length ];
            triggerGroups = new QuartzTriggerGroup [ grp.length ];
            for ( int i=0; i<grp.length; i++ ) {
                triggerGroups[ i ] = new QuartzTriggerGroup( mor, grp[ i ] );
                triggerGroupNames[ i ] = triggerGroups[ i ].getName();
                mObjectRegistration.register( triggerGroups[ i ] );
            }
        } catch ( Exception e )
        {
            e.printStackTrace();
        }

        try {
            String[]  grp = scheduler.getCalendarNames();
            calendarNames = new ObjectName[ grp.length ];
            calendars = new QuartzCalendar[ grp.length ];
            for ( int i=0; i<grp.length; i++ ) {
                calendars[ i ] = new QuartzCalendar( mor, grp[ i ] );
                calendarNames[ i ] = calendars[ i ].getName();
                mObjectRegistration.register( calendars[ i ] );
            }
        } catch ( Exception e )
        {
            e.printStackTrace();
        }

    }

    /**
     * Undoes the constructor's registrations. Job and trigger groups first get their own remove()
     * and are then unregistered, and null slots left by a failed build are skipped. Calendars are
     * only unregistered.
     */
    void remove() {
        for ( int i= 0; jobGroups!=null && i<jobGroups.length; i++ ) {
            if ( jobGroups[ i ] == null ) continue;
            jobGroups[ i ].remove();
            mObjectRegistration.unregister( jobGroups[ i ] );
        }
        for ( int i= 0; triggerGroups!=null && i<triggerGroups.length; i++ ) {
            if ( triggerGroups[ i ] == null ) continue;
            triggerGroups[ i ].remove();
            mObjectRegistration.unregister( triggerGroups[ i ] );
        }
        for ( int i= 0; calendars!=null && i<calendars.length; i++ ) {
            mObjectRegistration.unregister( calendars[ i ] );
        }
    }

    /**
     * Get jobGroups. All quartz job groups.
     *
     * @return jobGroups.
     */
    public ObjectName[] getJobGroups()
    {
        // Returns the snapshot taken at construction rather than querying the scheduler, so groups
        // added later are not listed.
        return jobGroupNames;
    }

    /**
     * Get triggerGroups. All quartz trigger groups.
     *
     * @return triggerGroups.
     */
    public ObjectName[] getTriggerGroups()
    {
        return triggerGroupNames;
    }

    /**
     * Get calendars. All quartz calendars.
     *
     * @return calendars.
     */
    public ObjectName[] getCalendars()
    {
        return calendarNames;
    }

    /**
     * Get jobListeners. All job listeners.
     *
     * @return jobListeners.
     */
    public String[] getJobListeners()
    {
        try {
            // Copies the listener names into an array sized from set.size(), and the hasNext guard
            // stops the loop if the set yields fewer. A SchedulerException gives null.
            Set set = scheduler.getJobListenerNames();
            String[] jobListener = new String[ set.size() ];
            Iterator it = set.iterator();
            for ( int i=0; i<jobListener.length && it.hasNext(); i++ ) {
                jobListener[ i ] = (String) it.next();
            }
            return jobListener;
        }
        catch ( SchedulerException e ) {
            return null;
        }
    }

    /**
     * Get triggerListeners. All trigger listeners.
     *
     * @return triggerListeners.
     */
    public String[] getTriggerListeners()
    {
        try {
            Set set = scheduler.getTriggerListenerNames();
            String[] triggerListener = new String[ set.size() ];
            Iterator it = set.iterator();
            for ( int i=0; i<triggerListener.length && it.hasNext(); i++ ) {
                triggerListener[ i ] = (String) it.next();
            }
            return triggerListener;
        }
        catch ( SchedulerException e ) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Get numJobsExecuted. Number of jobs executed.
     *
     * @return numJobsExecuted.
     */
    public int getNumJobsExecuted()
    {
        try {
            // Returns 0 when the metadata cannot be read, which looks the same as no jobs having
            // run.
            return scheduler.getMetaData().numJobsExecuted();
        }  catch (SchedulerException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Get currentlyExecutingJobs. Currently executing jobs.
     *
     * @return currentlyExecutingJobs.
     */
    public ObjectName[] getCurrentlyExecutingJobs()
    {
        try {
            // Builds one ObjectName per running job in the form
            // domain:j2eeType=QuartzJob,name=<job full name>,J2EEServer=<server>. For example, job
            // full name g1.j1 on server s1 in domain zv gives
            // zv:j2eeType=QuartzJob,name=g1.j1,J2EEServer=s1.
            List list = scheduler.getCurrentlyExecutingJobs();
            ObjectName[] on = new ObjectName[ list.size() ];
            Iterator it = list.iterator();
            int i = 0;
            while ( it.hasNext() ) {
                try {
                    JobExecutionContext jec = (JobExecutionContext) it.next();
                    JobDetail jd = jec.getJobDetail();
                    StringBuffer sb = new StringBuffer(domainName);
                    sb.append(":j2eeType=QuartzJob,name=");
                    sb.append(jd.getFullName());
                    sb.append(",J2EEServer=").append(serverName);
                    on[ i ] = new ObjectName( sb.toString() );
                }
                catch ( Exception e ) {
                    e.printStackTrace();
                }
                // i advances even when an entry failed, so that entry's slot stays null and later
                // entries keep their positions.
                i++;
            }
            return on;
        }
        catch ( SchedulerException e ) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Re-configure quartzServer.
     */
    public synchronized void reconfigure()
    {
        // Delegates to the manager, and is synchronized so it cannot interleave with start or stop
        // on this instance.
        manager.quartzSystem( null );
    }

    public synchronized void start() throws Exception {
        scheduler.start();
        state = RUNNING; // running
    }

    /**
     * Same as start; this method does not touch the child group MBeans.
     */
    public synchronized void startRecursive() throws Exception {
        scheduler.start();
        state = RUNNING; // running
    }

    public synchronized void stop() throws Exception {
        // Pauses the scheduler rather than shutting it down, so start can call start on the same
        // scheduler object again.
        scheduler.pause();
        state = STOPPED; // stopped
    }

    public MObjectRegistration getMObjectRegistration()
    {
        return mObjectRegistration;
    }


    public QuartzJobGroup[] getQuartzJobGroup()
    {
        return jobGroups;
    }

    /**
     * Replaces the array that remove() walks; the ObjectName array returned by getJobGroups is
     * separate and is left unchanged.
     */
    public void setQuartzJobGroup(QuartzJobGroup[] g) {
        jobGroups = g;
    }

    public QuartzTriggerGroup[] getQuartzTriggerGroup()
    {
        return triggerGroups;
    }

    /**
     * Replaces the array that remove() walks; getTriggerGroups still returns the names captured at
     * construction.
     */
    public void setQuartzTriggerGroup(QuartzTriggerGroup[] g) {
        triggerGroups = g;
    }

    public String getVersion() {
        try {
            // Returns null when the scheduler metadata cannot be read.
            return scheduler.getMetaData().getVersion();
        } catch (SchedulerException e) {
            return null;
        }
    }
}
