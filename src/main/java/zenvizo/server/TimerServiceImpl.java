package zenvizo.server;

import java.io.Serializable;
import java.security.AccessController;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

import javax.ejb.EJBException;
import javax.ejb.Timer;
import javax.ejb.TimerService;
import javax.management.ObjectName;

import zenvizo.server.deploy.runtime.RtEjb;
import zenvizo.server.deploy.runtime.RtEjbJar;
import zenvizo.server.deploy.runtime.RtMessageDriven;
import zenvizo.server.deploy.runtime.RtServerObject;
import zenvizo.server.management.MObjectRegistration;
import zenvizo.server.management.QuartzJob;
import zenvizo.server.management.QuartzJobGroup;
import zenvizo.server.management.QuartzTrigger;
import zenvizo.server.management.QuartzTriggerGroup;

import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;

/**
 * Timer service for one container's bean. Each timer is a durable Quartz job plus a trigger. Both
 * use a unique execution id as their name and the bean's JNDI name as their group.
 */
public class TimerServiceImpl implements TimerService {

	Container container;
	Execution execution;
	Manager manager;
	RtServerObject rtso;
	Scheduler scheduler;
	/**
	 * Timers created while a transaction is active. rollback cancels them and commit only forgets
	 * them.
	 */
	ArrayList timersList = new ArrayList();

	TimerServiceImpl(Container cont) {
		super();
		container = cont;
		rtso = container.getRtServerObject();
		scheduler = Manager.getInstance().getScheduler();
	}

	/**
	 * Creates a single-action timer that expires after a specified duration.
	 * @param duration		The number of milliseconds that must elapse before the timer expires.
	 * @param info			A serializable object passed at creation time to be associated with the timer.
	 * @return				The Timer.
	 * @throws IllegalArgumentException if the job or trigger cannot be scheduled.
	 */
	public javax.ejb.Timer createTimer(long duration, Serializable info)
		throws IllegalArgumentException, IllegalStateException, EJBException {

		String name = Manager.getInstance().getUniqueExecutionId();
		JobDetail jbd;
		try {
			// Adds the job before the trigger, because scheduleJob(trigger) needs the named job to
			// be stored already.
			jbd = createJob(name, info);
		} catch (SchedulerException sex) {
			IllegalArgumentException ilex =
				new IllegalArgumentException(sex.toString());
			ilex.initCause(sex);
			throw ilex;
		}
		// Relative to the time of the call. For example, a duration of 5000 fires about 5 s after
		// createTimer returns.
		Date start = new Date(new Date().getTime() + duration);

		// The trigger name equals the job name, and the trigger group equals the job group.
		SimpleTrigger st = new SimpleTrigger(name, rtso.getJndiName(), start);
		st.setMisfireInstruction(SimpleTrigger.MISFIRE_INSTRUCTION_FIRE_NOW);
		st.setJobName(name);
		st.setJobGroup(rtso.getJndiName());
		try {
			scheduler.scheduleJob(st);
			registerTimer(name);
		} catch (SchedulerException sex) {
			deleteJob(name);
			IllegalArgumentException ilex =
				new IllegalArgumentException(sex.toString());
			ilex.initCause(sex);
			throw ilex;
		}
		javax.ejb.Timer timer = new TimerImpl(scheduler, jbd, st);
		// Outside a transaction the timer is not tracked, so a later rollback cannot cancel it.
		if (container.getTransaction() != null)
			timersList.add(timer);
		return timer;
	}

	/**
	 * Creates a multi-action timer that expires after a specified duration and will
	 * repeat after specified duration since the last expiration has expired.
	 * @param initialDuration 	The number of milliseconds that must elapse before the first timer expiration notification.
	 * @param intervalDuration 	The number of milliseconds that must elapse between timer expiration notifications.
	 * @param info				A serializable object passed at creation time to be associated with the timer.
	 * @return				The Timer.
	 * @throws IllegalArgumentException if the job or trigger cannot be scheduled.
	 */
	public javax.ejb.Timer createTimer(
		long initialDuration,
		long intervalDuration,
		Serializable info)
		throws IllegalArgumentException, IllegalStateException, EJBException {

		String name = Manager.getInstance().getUniqueExecutionId();
		JobDetail jbd;
		try {
			jbd = createJob(name, info);
		} catch (SchedulerException sex) {
			IllegalArgumentException ilex =
				new IllegalArgumentException(sex.toString());
			ilex.initCause(sex);
			throw ilex;
		}
		Date start = new Date(new Date().getTime() + initialDuration);
		// No end time for repeating triggers. The timer repeats until it is cancelled.
		Date end = null;

		// REPEAT_INDEFINITELY lets the trigger repeat every intervalDuration ms until it is
		// cancelled.
		SimpleTrigger st =
			new SimpleTrigger(
				name,
				rtso.getJndiName(),
				start,
				end,
				SimpleTrigger.REPEAT_INDEFINITELY,
				intervalDuration);
		st.setMisfireInstruction(SimpleTrigger.MISFIRE_INSTRUCTION_FIRE_NOW);
		st.setJobName(name);
		st.setJobGroup(rtso.getJndiName());
		try {
			scheduler.scheduleJob(st);
			registerTimer(name);
		} catch (SchedulerException sex) {
			deleteJob(name);
			IllegalArgumentException ilex =
				new IllegalArgumentException(sex.toString());
			ilex.initCause(sex);
			throw ilex;
		}
		javax.ejb.Timer timer = new TimerImpl(scheduler, jbd, st);
		if (container.getTransaction() != null)
			timersList.add(timer);
		return timer;
	}

	/**
	 * Creates a single-action timer that expires at a given point in time.
	 * @param expiration	The point in time at which the timer must expire
	 * @param info			A serializable object passed at creation time to be associated with the timer.
	 * @return				The Timer.
	 * @throws IllegalArgumentException if the job or trigger cannot be scheduled.
	 */
	public javax.ejb.Timer createTimer(Date expiration, Serializable info)
		throws IllegalArgumentException, IllegalStateException, EJBException {

		String name = Manager.getInstance().getUniqueExecutionId();
		JobDetail jbd;
		try {
			jbd = createJob(name, info);
		} catch (SchedulerException sex) {
			IllegalArgumentException ilex =
				new IllegalArgumentException(sex.toString());
			ilex.initCause(sex);
			throw ilex;
		}

		SimpleTrigger st = new SimpleTrigger(name, rtso.getJndiName(), expiration);
		st.setMisfireInstruction(SimpleTrigger.MISFIRE_INSTRUCTION_FIRE_NOW);
		st.setJobName(name);
		st.setJobGroup(rtso.getJndiName());
		try {
			scheduler.scheduleJob(st);
			registerTimer(name);
		} catch (SchedulerException sex) {
			deleteJob(name);
			IllegalArgumentException ilex =
				new IllegalArgumentException(sex.toString());
			ilex.initCause(sex);
			throw ilex;
		}
		javax.ejb.Timer timer = new TimerImpl(scheduler, jbd, st);
		if (container.getTransaction() != null)
			timersList.add(timer);
		return timer;
	}

	/**
	 * Creates a multi-action timer that first expires at a specified time, and then repeats after specified
	 * duration of time since the last expiration has occurred.
	 * @param initialExpiration    The point in time at which the timer must first expire.
	 * @param intervalDuration 	The number of milliseconds that must elapse between timer expiration notifications
	 * @param info				A serializable object passed at creation time to be associated with the timer.
	 * @return				The Timer.
	 * @throws IllegalArgumentException if the job or trigger cannot be scheduled.
	 */
	public javax.ejb.Timer createTimer(
		Date initialExpiration,
		long intervalDuration,
		Serializable info)
		throws IllegalArgumentException, IllegalStateException, EJBException {

		String name = Manager.getInstance().getUniqueExecutionId();
		JobDetail jbd;
		try {
			jbd = createJob(name, info);
		} catch (SchedulerException sex) {
			IllegalArgumentException ilex =
				new IllegalArgumentException(sex.toString());
			ilex.initCause(sex);
			throw ilex;
		}
		Date end = null;

		SimpleTrigger st =
			new SimpleTrigger(
				name,
				rtso.getJndiName(),
				initialExpiration,
				end,
				SimpleTrigger.REPEAT_INDEFINITELY,
				intervalDuration);
		st.setMisfireInstruction(SimpleTrigger.MISFIRE_INSTRUCTION_FIRE_NOW);
		st.setJobName(name);
		st.setJobGroup(rtso.getJndiName());
		try {
			scheduler.scheduleJob(st);
			registerTimer(name);
		} catch (SchedulerException sex) {
			deleteJob(name);
			IllegalArgumentException ilex =
				new IllegalArgumentException(sex.toString());
			ilex.initCause(sex);
			throw ilex;
		}
		javax.ejb.Timer timer = new TimerImpl(scheduler, jbd, st);
		if (container.getTransaction() != null)
			timersList.add(timer);
		return timer;
	}

	/**
	 * Creates a calendar-based timer.
	 * @param cronExpression	A cron expression giving the schedule of the timer.
	 * @param info			A serializable object passed at creation time to be associated with the timer.
	 * @return				The Timer.
	 * @throws IllegalArgumentException if the cron expression cannot be parsed or the timer cannot be scheduled
	 */
	public javax.ejb.Timer createTimer(String cronExpression, Serializable info)
		throws IllegalArgumentException, IllegalStateException, EJBException {
		// A zero delay means the cron schedule starts from the time of the call.
		return createTimer(0L, cronExpression, info);
	}

	public javax.ejb.Timer createTimer(
		long initialDuration,
		String cronExpression,
		Serializable info)
		throws IllegalArgumentException, IllegalStateException, EJBException {
		Date start = new Date(new Date().getTime() + initialDuration);
		return createTimer(start, cronExpression, info);
	}

	public javax.ejb.Timer createTimer(
		Date start,
		String cronExpression,
		Serializable info)
		throws IllegalArgumentException, IllegalStateException, EJBException {

		String name = Manager.getInstance().getUniqueExecutionId();
		JobDetail jbd;
		try {
			jbd = createJob(name, info);
		} catch (SchedulerException sex) {
			IllegalArgumentException ilex =
				new IllegalArgumentException(sex.toString());
			ilex.initCause(sex);
			throw ilex;
		}
		Date end = null;

		TimeZone timeZone = null;

		CronTrigger ct = null;
		try {
			// This constructor names the job directly, so the separate setJobName and setJobGroup
			// calls are not needed.
			ct =
				new CronTrigger(
					name,
					rtso.getJndiName(),
					name,
					rtso.getJndiName(),
					start,
					end,
					cronExpression,
					timeZone);
			// The trigger gets its own data map with the same keys as the job's map.
			JobDataMap map = new JobDataMap();
			map.put("object-handler", container.getObjectHandler());
			map.put("info", info);
			ct.setJobDataMap(map);
			ct.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_FIRE_ONCE_NOW);
		} catch (ParseException pe) {
			deleteJob(name);
			throw new IllegalArgumentException(
				"[" + cronExpression + "] : " + pe.toString());
		}

		try {
			scheduler.scheduleJob(ct);
			registerTimer(name);
		} catch (SchedulerException sex) {
			deleteJob(name);
			IllegalArgumentException ilex =
				new IllegalArgumentException(sex.toString());
			ilex.initCause(sex);
			throw ilex;
		}

		javax.ejb.Timer timer = new TimerImpl(scheduler, jbd, ct);
		if (container.getTransaction() != null)
			timersList.add(timer);
		return timer;
	}

	/**
	 * Deletes the durable job of a timer whose trigger could not be scheduled.
	 */
	private void deleteJob(String name) {
		try {
			scheduler.deleteJob(name, rtso.getJndiName());
		} catch (SchedulerException dex) {
			dex.printStackTrace();
		}
	}

	private JobDetail createJob(String name, Serializable info)
		throws SchedulerException {
		// The arguments are: not volatile, durable, and recovered after a scheduler restart.
		JobDetail jbd =
			new JobDetail(name, rtso.getJndiName(), TimeoutJob.class, false, true, true);
		JobDataMap map = new JobDataMap();
		map.put("object-handler", container.getObjectHandler());
		map.put("info", info);
		jbd.setJobDataMap(map);
		jbd.setDescription(
			"Timer setup by " + rtso.getJndiName() + " EJB");
		// Quartz rejects addJob for a job with no trigger unless the job is durable.
		jbd.setDurability(true);
		jbd.validate();
		// replace is true, so an existing job with the same name and group is overwritten.
		scheduler.addJob(jbd, true);
		return jbd;
	}

	/**
	 * Mirrors a newly scheduled job and trigger into the management model, keyed by the bean's
	 * JNDI name.
	 */
	private void registerTimer(String name) {
		MObjectRegistration mObjectRegistration =
			Manager.getInstance().getMObjectRegistration();

		QuartzJobGroup qjg = null;
		QuartzJobGroup[] jgl =
			mObjectRegistration.getJ2EEServer().getQuartzScheduler().getQuartzJobGroup();
		for (int i = 0; i < jgl.length; i++) {
			if (jgl[i].getGroupName().equals(rtso.getJndiName())) {
				qjg = jgl[i];
				break;
			}
		}
		// No group exists yet for this bean. A group MBean is created and appended by copying the
		// array into one longer by one.
		if (qjg == null) {
			qjg =
				(QuartzJobGroup) AccessController.doPrivileged(
					new ConstructorWrap(
						mObjectRegistration
							.getJ2EEServer()
							.getQuartzScheduler()
							.getMObjectRegistration(),
						null,
						rtso.getJndiName(), false));
			AccessController.doPrivileged(new RegisterWrap(mObjectRegistration, qjg));
			QuartzJobGroup[] tmp = new QuartzJobGroup[jgl.length + 1];
			for (int i = 0; i < jgl.length; i++)
				tmp[i] = jgl[i];
			tmp[tmp.length - 1] = qjg;
			mObjectRegistration.getJ2EEServer().getQuartzScheduler().setQuartzJobGroup(
				tmp);
		} else {
			// The group exists, so a job MBean is registered. Its ObjectName is appended to the
			// group's job list.
			QuartzJob qj =
				(QuartzJob) AccessController.doPrivileged(
					new ConstructorWrap(
						mObjectRegistration
							.getJ2EEServer()
							.getQuartzScheduler()
							.getMObjectRegistration(),
						name, rtso.getJndiName(), false));
			// The last ConstructorWrap argument is false on the job side and true on the trigger
			// side.
			AccessController.doPrivileged(new RegisterWrap(mObjectRegistration, qj));
			qjg.getQuartzJob().add(qj);
			ObjectName[] tmp = new ObjectName[qjg.getJobs().length + 1];
			for (int i = 0; i < qjg.getJobs().length; i++)
				tmp[i] = qjg.getJobs()[i];
			tmp[tmp.length - 1] = qj.getName();
			qjg.setJobs(tmp);
		}

		QuartzTriggerGroup qtg = null;
		QuartzTriggerGroup[] tgl =
			mObjectRegistration
				.getJ2EEServer()
				.getQuartzScheduler()
				.getQuartzTriggerGroup();
		// The trigger group array may be null before any trigger group exists. It is then treated
		// as empty.
		for (int i = 0; (tgl != null) && i < tgl.length; i++) {
			if (tgl[i].getGroupName().equals(rtso.getJndiName())) {
				qtg = tgl[i];
				break;
			}
		}
		if (qtg == null) {
			qtg =
				(QuartzTriggerGroup) AccessController.doPrivileged(
					new ConstructorWrap(
						mObjectRegistration
							.getJ2EEServer()
							.getQuartzScheduler()
							.getMObjectRegistration(),
						null,
						rtso.getJndiName(), true));
			AccessController.doPrivileged(new RegisterWrap(mObjectRegistration, qtg));
			QuartzTriggerGroup[] tmp =
				new QuartzTriggerGroup[(tgl == null ? 0 : tgl.length) + 1];
			for (int i = 0; (tgl != null) && i < tgl.length; i++)
				tmp[i] = tgl[i];
			tmp[tmp.length - 1] = qtg;
			mObjectRegistration.getJ2EEServer().getQuartzScheduler().setQuartzTriggerGroup(
				tmp);
		} else {
			QuartzTrigger qt =
				(QuartzTrigger) AccessController.doPrivileged(
					new ConstructorWrap(
						mObjectRegistration
							.getJ2EEServer()
							.getQuartzScheduler()
							.getMObjectRegistration(),
						name, rtso.getJndiName(), true));
			AccessController.doPrivileged(new RegisterWrap(mObjectRegistration, qt));
			qtg.getQuartzTrigger().add(qt);
			ObjectName[] tmp = new ObjectName[qtg.getTriggers().length + 1];
			for (int i = 0; i < qtg.getTriggers().length; i++)
				tmp[i] = qtg.getTriggers()[i];
			tmp[tmp.length - 1] = qt.getName();
			qtg.setTriggers(tmp);
		}

	}

	/**
	 * Get all the active timers associated with this bean now
	 * @return A collection of Timer interfaces
	 * @throws EJBException				 if the scheduler fails to list the triggers
	 */
	public Collection getTimers() throws IllegalStateException, EJBException {

		ArrayList trigs = new ArrayList();
		String[] jndi = null;

		// In a business-process application, timers of every bean and message-driven bean in the
		// jar are returned, not only this bean's.
		if (rtso.getRtJar().getEnterpriseApplication().getBusinessProcess()) {
			RtEjbJar rtJar = (RtEjbJar) rtso.getRtJar();
			ArrayList jndiList = new ArrayList();
			if (rtJar.getRtEjb() != null) {
				RtEjb[] rt = rtJar.getRtEjb();
				for (int i = 0; i < rt.length; i++)
					jndiList.add(rt[i].getJndiName());
			}
			if (rtJar.getRtMessageDriven() != null) {
				RtMessageDriven[] rt = rtJar.getRtMessageDriven();
				for (int i = 0; i < rt.length; i++)
					jndiList.add(rt[i].getJndiName());
			}
			jndi = (String[]) jndiList.toArray(new String[0]);
		} else {
			jndi = new String[1];
			jndi[0] = rtso.getJndiName();
		}

		try {
			for (int loop = 0; loop < jndi.length; loop++) {
				// Each bean's triggers are listed under its JNDI name, which is the group used
				// when the timers were created.
				String[] tn = scheduler.getTriggerNames(jndi[loop]);
				if (tn != null) {
					for (int i = 0; i < tn.length; i++) {
						javax.ejb.Timer timer =
							(new TimerHandleImpl(tn[i], jndi[loop])).getTimer();
						if (timer.getNextTimeout() != null)
							trigs.add(timer);
					}
				}
			}
			return trigs;
		} catch (SchedulerException sex) {
			throw new EJBException(sex);
		}
	}

	void commit() {
		System.err.println("TIMER-SERVICE COMMIT " + timersList);
		timersList.clear();
	}

	void rollback() {
		int sz = timersList.size();
		System.err.println("TIMER-SERVICE ROLLBACK " + timersList);
		// Every tracked timer is cancelled even if one fails. Failures are printed and the loop
		// continues.
		for (int i = 0; i < sz; i++) {
			javax.ejb.Timer timer = (javax.ejb.Timer) timersList.get(i);
			try {
				timer.cancel();
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}
		// The list is cleared so the next transaction starts empty.
		timersList.clear();
	}

}
