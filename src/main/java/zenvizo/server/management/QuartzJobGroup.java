/*
 * Represents a Quartz job group as a JMX managed object that owns one child job MBean per job in
 * the group. The constructor takes its description from the matching job group entry in the
 * server's Quartz configuration, names itself, then creates and registers a child for each job
 * name the scheduler lists. Children are held in two parallel forms, their ObjectNames in jobs for
 * the JMX attribute and the objects in quartzJob for lifecycle calls, and removeJob keeps both in
 * step. Lifecycle calls fan out to the children before the group's own state changes.
 */
package zenvizo.server.management;

import java.util.ArrayList;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;

import zenvizo.scheduler.JobGroupEntry;

import org.quartz.Scheduler;

/**
 * JMX compliant MBean. Quartz job group management.
 *
 */
public class QuartzJobGroup extends StateManagement {
    static final MBeanAttributeInfo[] attrJobGroup = {
        new MBeanAttributeInfo("jobs","javax.management.ObjectName[]",LocalizedMessages.getString("QuartzJobGroup.attr.jobs"), true, false, false),
    } ;

    ObjectName[] jobs;
    ArrayList quartzJob=new ArrayList();
    Scheduler scheduler;
    String groupName;

    public QuartzJobGroup(MObjectRegistration mor, String group) {
	super(mor);
	groupName=group;
	scheduler=(manager.getZenvizoServer()).getQuartzConfig().getServer().getScheduler();
	JobGroupEntry[] jge=((manager.getZenvizoServer()).getQuartzConfig()).getQuartzServerConfig().getJobGroup();
	String descr=null;
	// The first entry whose name equals the group wins; a missing array or no match leaves descr
	// null, so the localized default is used.
	for (int i=0;jge!=null && i<jge.length;i++) {
	    if (group.equals(jge[i].getName())) {
		descr=jge[i].getDescription();
		break;
	    }
	}
	if (descr==null) descr=LocalizedMessages.getString("QuartzJobGroup.descr");
	MBeanAttributeInfo[] attr=createAttributeArray(attrJobGroup);
	MBeanConstructorInfo[] constr=new MBeanConstructorInfo[1];
	constr[0]=new MBeanConstructorInfo("",getClass().getConstructors()[0]);
	MBeanOperationInfo[] oper=createOperationArray(null);
	MBeanInfo mbi = new MBeanInfo(getClass().getName(),descr,attr,constr,oper,new MBeanNotificationInfo[0]);
	super.configure(mbi);
	if (introspectionError!=null) {
	    introspectionError.printStackTrace();
	    logIntrospectionError(serverName,"JobGroup:"+groupName);
	    throw new IllegalArgumentException(introspectionError.toString());
	}
        StringBuffer sn=new StringBuffer(domainName);
	sn.append(":j2eeType=QuartzJobGroup,name=").append(groupName);
	sn.append(",J2EEServer=").append(serverName);
	try {
	    setName(new ObjectName(sn.toString()));
	} catch (Exception x) {
	    logNameError(x);
	    throw new IllegalArgumentException(x.toString()); 
	}
	// Each child is built with the same registration object as the group and registered right
	// away; if anything throws, children made before the failure stay registered and listed, and
	// jobs stays null if getJobNames itself failed.
	try {
	    String[] jn=scheduler.getJobNames(groupName);
	    jobs=new ObjectName[jn.length];
	    for (int i=0;i<jn.length;i++) {
		QuartzJob cj=new QuartzJob(mor,jn[i],groupName);
		jobs[i]=cj.getName();
		mObjectRegistration.register(cj);
		quartzJob.add(cj);
	    }
	} catch (Exception e) {	    
	    e.printStackTrace(); 
	}   
    }
  
    /**
     * Unregisters every child but leaves quartzJob and jobs as they are.
     */
    void remove() {
	for (int i=0;quartzJob!=null && i<quartzJob.size();i++) {
	    mObjectRegistration.unregister((QuartzJob)quartzJob.get(i));
	}
    }
    
    // -------------------------------
    // Implementation of JMX interface
    public ObjectName[] getJobs() {
	return jobs;
    }
    /**
     * Replaces only the reported names; lifecycle calls still walk quartzJob.
     */
    public void setJobs(ObjectName[] j) {
	jobs=j;
    }


    // ---------------------------
    // Management implementation
    @Override
    public synchronized void start() throws Exception {
	// An exception from any child's start propagates, leaving later children unstarted and the
	// group's state unchanged.
	for (int i=0;i<quartzJob.size();i++) 
	    ((QuartzJob)quartzJob.get(i)).start();
	state=RUNNING;
    }

    @Override
    public synchronized void startRecursive() throws Exception {
	// Calls start, not startRecursive, on each child; for QuartzJob the two do the same.
	for (int i=0;i<quartzJob.size();i++) 
	    ((QuartzJob)quartzJob.get(i)).start();
	state=RUNNING;
    }

    @Override
    public synchronized void stop() throws Exception {
	for (int i=0;i<quartzJob.size();i++) 
	    ((QuartzJob)quartzJob.get(i)).stop();
	state=STOPPED;
    }
    public String getGroupName() {
        return groupName;
    }

    public ArrayList getQuartzJob() {
	return quartzJob;
    }
    
    /**
     * Matches on the plain job name, not the full name, and handles only the first match; e.g.
     * jobs [A,B,C] with B removed becomes [A,C], and an unknown name changes nothing.
     */
    public void removeJob(String name) {
	for (int i=0;quartzJob!=null && i < quartzJob.size();i++) {
	    QuartzJob qj=(QuartzJob) quartzJob.get(i);
	    if (qj.getJobName().equals(name)) {
		mObjectRegistration.unregister(qj);
		if (jobs.length>0) {	  
		    ObjectName[] tmp=new ObjectName[jobs.length-1];
		    int x=0;
		    for (int j=0;j<jobs.length;j++) {
			if (!jobs[j].equals(qj.getName()))
			    tmp[x++]=jobs[j];			
		    }
		    jobs=tmp;
		}
		quartzJob.remove(i);
		break;
	    }
	}
    }
}
