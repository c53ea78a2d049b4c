/*
 * Wraps one named Quartz calendar as a JMX managed object. The constructor looks the calendar up
 * in the server's scheduler, derives a type label from its class, builds the MBean metadata and
 * sets an ObjectName that carries that label. The read-only attributes query the held calendar
 * object directly, and a getter returns null for calendar kinds it does not apply to. start and
 * stop move the same calendar object into and out of the scheduler, so the field must keep the
 * instance across a stop for a later start to restore it.
 */
package zenvizo.server.management;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;

import org.quartz.Calendar;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.calendar.AnnualCalendar;
import org.quartz.impl.calendar.HolidayCalendar;
import org.quartz.impl.calendar.MonthlyCalendar;
import org.quartz.impl.calendar.WeeklyCalendar;

/**
 * JMX compliant MBean. Quartz calendar management.
 *
 */
public class QuartzCalendar extends StateManagement {
    static final MBeanAttributeInfo[] attrJob = {
	new MBeanAttributeInfo("nextIncludedTime","java.lang.Long",LocalizedMessages.getString("QuartzCalendar.attr.nextIncludedTime"), true, false, false),
	new MBeanAttributeInfo("daysExcluded","java.lang.Boolean[]",LocalizedMessages.getString("QuartzCalendar.attr.daysExcluded"), true, false, false),
	new MBeanAttributeInfo("daysOfYearExcluded","java.util.ArrayList",LocalizedMessages.getString("QuartzCalendar.attr.daysOfYearExcluded"), true, false, false)
    } ;
    /**
     * The instance fetched at construction; it is kept even after stop removes it from the
     * scheduler, and it is what start re-adds.
     */
    Calendar calendar;
    Scheduler scheduler;
    String calendarName;

    public QuartzCalendar(MObjectRegistration mor, String name) {
	super(mor);
	calendarName=name;
	scheduler=(manager.getZenvizoServer()).getQuartzConfig().getServer().getScheduler();
	try {
	    calendar=scheduler.getCalendar(name);
	} catch (SchedulerException e) {
	    throw new IllegalArgumentException(e.toString()); 
	}
	// Any calendar that is not weekly, monthly or annual falls through to the HolidayCalendar
	// label, so the label is only as precise as these three instanceof checks.
	String type;
	if (calendar instanceof WeeklyCalendar) {
	    type="WeeklyCalendar";
	} else if (calendar instanceof MonthlyCalendar) {
	    type="MonthlyCalendar";
	} else if (calendar instanceof AnnualCalendar) {
	    type="AnnualCalendar";
	} else {
	    type="HolidayCalendar";
	}
        // With no description set, the type label becomes the MBean description, e.g. a
        // WeeklyCalendar without a description is described as "WeeklyCalendar".
        String descr=calendar.getDescription();
	if (descr==null) descr=type;
	MBeanAttributeInfo[] attr=createAttributeArray(attrJob);
	MBeanConstructorInfo[] constr=new MBeanConstructorInfo[1];
	constr[0]=new MBeanConstructorInfo("",getClass().getConstructors()[0]);
	MBeanOperationInfo[] oper=createOperationArray(null);
	MBeanInfo mbi = new MBeanInfo(getClass().getName(),descr,attr,constr,oper,new MBeanNotificationInfo[0]);
	super.configure(mbi);
	// A non-null introspectionError after configure aborts construction with
	// IllegalArgumentException, after logging it under a "Calendar:" prefix.
	if (introspectionError!=null) {
	    introspectionError.printStackTrace();
	    logIntrospectionError(serverName,"Calendar:"+calendarName);
	    throw new IllegalArgumentException(introspectionError.toString());
	}
        // For example, domain "D", calendar "c1", server "s" and an annual calendar give
        // "D:j2eeType=QuartzCalendar,name=c1,J2EEServer=s,CalendarType=AnnualCalendar".
        StringBuffer sn=new StringBuffer(domainName);
	sn.append(":j2eeType=QuartzCalendar,name=").append(calendarName);
	sn.append(",J2EEServer=").append(serverName);
        sn.append(",CalendarType=").append(type);
	try {
	    setName(new ObjectName(sn.toString()));
	} catch (Exception x) {
	    logNameError(x);
	    throw new IllegalArgumentException(x.toString()); 
	}
    }

    public long getNextIncludedTime() {
	// Searches forward from the current clock, so the value changes between reads.
	return calendar.getNextIncludedTime(System.currentTimeMillis());
    }

    /**
     * Only weekly and monthly calendars carry a per-day flag array; every other type yields null.
     */
    public boolean[] getDaysExcluded() {
	if (calendar instanceof WeeklyCalendar) {
	    return ((WeeklyCalendar)calendar).getDaysExcluded();
	} else if (calendar instanceof MonthlyCalendar) {
	    return ((MonthlyCalendar)calendar).getDaysExcluded();
	} 
	return null;
    }
  

    /**
     * Annual calendars give their excluded days with java.util.Calendar entries turned into Date;
     * holiday calendars give their excluded date set copied into a new list in iteration order;
     * weekly and monthly give null.
     */
    public ArrayList getDaysOfYearExcluded() {
	if (calendar instanceof AnnualCalendar) {
	    ArrayList days=((AnnualCalendar)calendar).getDaysExcluded();
	    ArrayList list=new ArrayList();
	    for (int i=0;i<days.size();i++) {
		Object item=days.get(i);
		if (item instanceof java.util.Calendar) {
		    list.add(((java.util.Calendar)item).getTime());
		} else {
		    list.add(item);
		}
	    }
	    return list;
	} else if (calendar instanceof HolidayCalendar) {
	    ArrayList list=new ArrayList();
	    Set set=((HolidayCalendar)calendar).getExcludedDates();
	    Iterator it=set.iterator();
	    while (it.hasNext()) list.add(it.next());
	    return list;
	} else {
	    return null;
	}
    }

    // ---------------------------
    // Management implementation
    @Override
    public synchronized void start() throws Exception {
	// The two true flags let Quartz replace a calendar already stored under this name and update
	// the triggers that use it, so a repeated start does not clash with the stored copy.
	scheduler.addCalendar(calendarName,calendar,true,true);
	state=RUNNING;
    }

    @Override
    public synchronized void startRecursive() throws Exception {
	scheduler.addCalendar(calendarName,calendar,true,true);
	state=RUNNING;
    }

    @Override
    public synchronized void stop() throws Exception {
	// Removes the calendar from the scheduler by name only; the field still holds it for the next
	// start.
	scheduler.deleteCalendar(calendarName);
	state=STOPPED;
    }
}
