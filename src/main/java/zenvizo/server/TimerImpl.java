package zenvizo.server;

import java.io.Serializable;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Date;

import javax.ejb.EJBException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.Timer;
import javax.ejb.TimerHandle;

import zenvizo.server.management.J2EEServer;
import zenvizo.server.management.MObjectRegistration;
import zenvizo.server.management.QuartzJobGroup;
import zenvizo.server.management.QuartzTriggerGroup;

import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;

/**
 * Wraps one Quartz job and trigger pair. Once canceled is set, every Timer method throws
 * NoSuchObjectLocalException.
 */
public class TimerImpl implements Timer {

	Scheduler scheduler;
	JobDetail detail;
	Trigger trigger;
	boolean canceled;

	TimerImpl(JobExecutionContext ctx) {
		detail = ctx.getJobDetail();
		trigger = ctx.getTrigger();
		scheduler = ctx.getScheduler();
		if (trigger == null) {
			try {
				scheduler.deleteJob(detail.getName(), detail.getGroup());
				unregisterTimer();
			} catch (SchedulerException sex) {
			}
			canceled = true;
		}
	}

	TimerImpl(Scheduler s, JobDetail d, Trigger t) {
		detail = d;
		trigger = t;
		scheduler = s;
	}

	/**
	 * Cancel the timer.
	 * @throws EJBException 			if the timer service encountered an unexpected failure to cancel the timer.
	 * @throws NoSuchObjectLocalException if the timer has already been cancelled
	 */
	public void cancel()
		throws IllegalStateException, NoSuchObjectLocalException, EJBException {
		// A second cancel on the same instance is rejected.
		if (canceled)
			throw new NoSuchObjectLocalException();
		try {
			// Jobs are created durable, so removing the trigger leaves the job stored. It has to
			// be deleted separately.
			scheduler.unscheduleJob(trigger.getName(), trigger.getGroup());
			scheduler.deleteJob(trigger.getJobName(), trigger.getJobGroup());
			// Must run before canceled is set, because unregisterTimer refuses to run on a
			// canceled timer.
			unregisterTimer();
		} catch (SchedulerException sex) {
			EJBException ex = new EJBException();
			ex.initCause(sex);
			throw ex;
		}
		// Reached only if the scheduler calls succeeded. After a SchedulerException the timer
		// stays live, and cancel can be retried.
		canceled = true;
	}

	/**
	 * Removes the job and trigger entries from the management model. Jobs are matched by job group
	 * and name, and triggers by trigger group and name.
	 */
	private void unregisterTimer() {
		if (canceled)
			throw new NoSuchObjectLocalException();
		// Runs privileged so the management lookups do not depend on the permissions of the
		// calling bean code.
		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				Manager mgr = Manager.getInstance();
				MObjectRegistration mObjectRegistration =
					mgr.getMObjectRegistration();
				J2EEServer j2ee = mObjectRegistration.getJ2EEServer();
				String grp, name;

				QuartzJobGroup[] qjg =
					j2ee.getQuartzScheduler().getQuartzJobGroup();
				grp = (trigger != null) ? trigger.getJobGroup() : detail.getGroup();
				name = (trigger != null) ? trigger.getJobName() : detail.getName();
				// A null group array is tolerated. Only the first group with a matching name is
				// searched.
				for (int i = 0; (qjg != null) && i < qjg.length; i++) {
					if (qjg[i].getGroupName().equals(grp)) {
						qjg[i].removeJob(name);
						break;
					}
				}
				if (trigger == null)
					return null;

				QuartzTriggerGroup[] qtg =
					j2ee.getQuartzScheduler().getQuartzTriggerGroup();
				grp = trigger.getGroup();
				name = trigger.getName();
				for (int i = 0; (qtg != null) && i < qtg.length; i++) {
					if (qtg[i].getGroupName().equals(grp)) {
						qtg[i].removeTrigger(name);
						break;
					}
				}

				return null;
			}
		});
	}

	/**
	 * Get the number of milliseconds that will elapse before the
	 * next time-out for this timer will occur.
	 * @return  the number of milliseconds that will elapse before the next
	 * 			scheduled timer expiration.
	 * @throws NoSuchObjectLocalException if the timer has been cancelled or has no next time-out
	 */
	public long getTimeRemaining()
		throws IllegalStateException, NoSuchObjectLocalException, EJBException {
		if (canceled)
			throw new NoSuchObjectLocalException();
		Date next = trigger.getNextFireTime();
		if (next == null)
			throw new NoSuchObjectLocalException();
		// This is negative once the fire time has passed. For example, next at 1000 ms and now at
		// 1500 ms gives -500.
		return next.getTime() - new Date().getTime();
	}

	/**
	 *
	 * @return 	The next scheduled timer expiration.
	 * @throws NoSuchObjectLocalException if the timer has been cancelled or has no next time-out
	 */
	public Date getNextTimeout()
		throws IllegalStateException, NoSuchObjectLocalException, EJBException {
		if (canceled)
			throw new NoSuchObjectLocalException();
		Date next = trigger.getNextFireTime();
		if (next == null)
			throw new NoSuchObjectLocalException();
		return next;
	}

	/**
	 * Get the information associated with the timer at the time of creation
	 * @return 			the information associated with the timer at the time of creation
	 * @throws NoSuchObjectLocalException if the time-out has been cancelled.
	 */
	public Serializable getInfo()
		throws IllegalStateException, NoSuchObjectLocalException, EJBException {
		if (canceled)
			throw new NoSuchObjectLocalException();
		// Reads the "info" entry that createJob stored in the job data map.
		return (Serializable) detail.getJobDataMap().get("info");
	}

	/**
	 *	Get a serializable handle to the timer.
	 * @return 	A Serializable handle to the Timer.
	 * @throws NoSuchObjectLocalException if the time-out has been cancelled.
	 */
	public TimerHandle getHandle()
		throws IllegalStateException, NoSuchObjectLocalException, EJBException {
		if (canceled)
			throw new NoSuchObjectLocalException();
		// The handle keeps only the trigger's name and group, not this instance or its canceled
		// flag.
		return new TimerHandleImpl(trigger.getName(), trigger.getGroup());
	}

	public Trigger getTrigger() {
		return trigger;
	}

}
