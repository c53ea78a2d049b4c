/*
 * Exposes one Quartz job as a JMX managed object and switches it on and off by scheduling or
 * unscheduling its triggers. The constructor reads the job detail from the scheduler, builds the
 * MBean metadata and name, then snapshots the job's triggers and computes an ObjectName for each.
 * Attribute getters read from the stored job detail, while start, startRecursive and stop act only
 * on that trigger snapshot, so triggers added to the job later are not touched. Starting moves
 * past start times forward to now before rescheduling each trigger.
 */
package zenvizo.server.management;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;

import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;

/**
 * JMX compliant MBean. Quartz job management.
 *
 */
public class QuartzJob extends StateManagement {
    static final MBeanAttributeInfo[] attrJob = {
	new MBeanAttributeInfo("jobClass","java.lang.String",LocalizedMessages.getString("QuartzJob.attr.jobClass"), true, false, false),
	new MBeanAttributeInfo("jobListenerNames","java.lang.String[]",LocalizedMessages.getString("QuartzJob.attr.jobListenerNames"), true, false, false),
	new MBeanAttributeInfo("stateful","java.lang.Boolean",LocalizedMessages.getString("QuartzJob.attr.stateful"), true, false, false),
	new MBeanAttributeInfo("triggers","javax.management.ObjectName[]",LocalizedMessages.getString("QuartzJob.attr.triggers"), true, false, false),
	new MBeanAttributeInfo("jobDataMap","java.util.Map",LocalizedMessages.getString("QuartzJob.attr.jobDataMap"), true, false, false)
    } ;
    ObjectName[] triggersON;
    /**
     * Resolved once per instance through the server's Quartz configuration; the constructor's job
     * lookup depends on it.
     */
    Scheduler scheduler=(manager.getZenvizoServer()).getQuartzConfig().getServer().getScheduler();
    JobDetail jobDetail;
    /**
     * Snapshot taken once in the constructor; start and stop loop over it, so it must never be
     * null.
     */
    Trigger[] triggers;

    public QuartzJob(MObjectRegistration mor, String job, String group) {
	super(mor);
	try {
	    jobDetail=scheduler.getJobDetail(job,group);
	} catch (SchedulerException x) {
	    logNameError(x);
	    throw new IllegalArgumentException(x.toString()); 
	}
        // A null job description falls back to the literal "Job".
        String descr=jobDetail.getDescription();
        if (descr==null) descr="Job";
	MBeanAttributeInfo[] attr=createAttributeArray(attrJob);
	MBeanConstructorInfo[] constr=new MBeanConstructorInfo[1];
	constr[0]=new MBeanConstructorInfo("",getClass().getConstructors()[0]);
	MBeanOperationInfo[] oper=createOperationArray(null);
	MBeanInfo mbi = new MBeanInfo(getClass().getName(),descr,attr,constr,oper,new MBeanNotificationInfo[0]);
	super.configure(mbi);
	if (introspectionError!=null) {
	    introspectionError.printStackTrace();
	    logIntrospectionError(serverName,"Job:"+jobDetail.getFullName());
	    throw new IllegalArgumentException(introspectionError.toString());
	}
        // The MBean name uses the job's full name, e.g. domain "D" and server "s" give
        // "D:j2eeType=QuartzJob,name=<full name>,J2EEServer=s".
        StringBuffer sn=new StringBuffer(domainName);
	sn.append(":j2eeType=QuartzJob,name=");
	sn.append(jobDetail.getFullName());
	sn.append(",J2EEServer=").append(serverName);
	try {
	    setName(new ObjectName(sn.toString()));
	} catch (Exception x) {
	    logNameError(x);
	    throw new IllegalArgumentException(x.toString()); 
	}
	try {
	    // Each trigger's ObjectName follows the same pattern with j2eeType=QuartzTrigger; nothing
	    // in this class registers MBeans under those names, it only reports them through
	    // getTriggers.
	    triggers=scheduler.getTriggersOfJob(jobDetail.getName(),jobDetail.getGroup());
	    triggersON=new ObjectName[triggers.length];
	    for (int i=0;i<triggers.length;i++) {
		sn=new StringBuffer(domainName);
		sn.append(":j2eeType=QuartzTrigger,name=");
		sn.append(triggers[i].getFullName());
		sn.append(",J2EEServer=").append(serverName);
		triggersON[i]=new ObjectName(sn.toString());
	    }
	} catch (Exception e) {	    
	    e.printStackTrace(); 
	    // If the trigger lookup itself threw, an empty array keeps the start and stop loops from
	    // failing on null.
	    if (triggers==null) triggers=new Trigger[0];
	}
    }
  

    // -------------------------------
    // Implementation of JMX interface
    public String getJobClass() {
	return jobDetail.getJobClass().getName();
    }
    public String getJobName() {
	return jobDetail.getName();
    }
    public String[] getJobListenerNames() {
	return jobDetail.getJobListenerNames();
    }
    public boolean isStateful() {
	return jobDetail.isStateful();
    }
    public ObjectName[] getTriggers() {
	return triggersON;
    }
    /**
     * Returns null when the job has no data map; otherwise a new map, so changes to it do not
     * reach the job.
     */
    public Map getJobDataMap() {
	JobDataMap jdm=jobDetail.getJobDataMap();
	if (jdm==null) return null;
	// Keys come back sorted. Values are returned as text.
	TreeMap tm=new TreeMap();
	String keys[]=jdm.getKeys();
	for (int i=0;keys!=null && i<keys.length;i++) {
	    // A null value stays null instead of being turned into text.
	    tm.put(keys[i],(jdm.get(keys[i])==null) ? null : jdm.get(keys[i]).toString());
	}
	return tm;
    }


    // ----------------------------------
    // Implementation of Management inter
    @Override
    public synchronized void start() throws Exception {
	// Each trigger need to start now or
	// if the trigger as started before Quartz will NEVER fire this job !
	Date now=new Date();
	for (int i=0;i<triggers.length;i++) {
	    // Only SimpleTrigger and CronTrigger get their start moved to now; other trigger types are
	    // rescheduled with their original past start time.
	    if (triggers[i].getStartTime().before(now)) {
		if (triggers[i] instanceof SimpleTrigger) {
		    ((SimpleTrigger)triggers[i]).setStartTime(now); 
		} else if (triggers[i] instanceof CronTrigger) {
		    ((CronTrigger)triggers[i]).setStartTime(now); 		    
		}
	    }
	    // A SchedulerException for one trigger is swallowed so the remaining triggers are still
	    // scheduled and the state still becomes RUNNING.
	    try {
		scheduler.scheduleJob(triggers[i]);
	    } catch (SchedulerException e) {}
	}
	state=RUNNING;
    }

    @Override
    public synchronized void startRecursive() throws Exception {
	// Repeats start's steps exactly; this class holds no child objects to recurse into.
	Date now=new Date();
	for (int i=0;i<triggers.length;i++) {
	    if (triggers[i].getStartTime().before(now)) {
		if (triggers[i] instanceof SimpleTrigger) {
		    ((SimpleTrigger)triggers[i]).setStartTime(now); 
		} else if (triggers[i] instanceof CronTrigger) {
		    ((CronTrigger)triggers[i]).setStartTime(now); 		    
		}
	    }
	    try {
		scheduler.scheduleJob(triggers[i]);
	    } catch (SchedulerException e) {}
	}
	state=RUNNING;
    }

    @Override
    public synchronized void stop() throws Exception {
	// Unschedules by trigger name and group, ignoring failures per trigger; the Trigger objects
	// stay in the array, so a later start can schedule them again.
	for (int i=0;i<triggers.length;i++) {
	    try {
		scheduler.unscheduleJob(triggers[i].getName(),triggers[i].getGroup());
	    } catch (SchedulerException e) {}
	}
	state=STOPPED;
    }
}
