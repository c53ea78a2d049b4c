package zenvizo.server;

import javax.ejb.EJBException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.Timer;
import javax.ejb.TimerHandle;

import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;

/**
 * Handle to a timer that holds only the trigger name and group. getTimer resolves them against the
 * current scheduler each time it is called.
 */
public class TimerHandleImpl implements TimerHandle {

	String triggerName, triggerGroup;

	TimerHandleImpl(String name, String group) {
		triggerName = name;
		triggerGroup = group;
	}

	/**
	 * Obtain the Timer reference for which this is the handle.
	 * @return 	The Timer deferenced from the handle
	 * @throws EJBException 			 	if failed to obtain the Timer.
	 * @throws NoSuchObjectLocalException if the trigger no longer exists
	 */
	public Timer getTimer()
		throws IllegalStateException, NoSuchObjectLocalException, EJBException {
		Scheduler sched = Manager.getInstance().getScheduler();
		try {
			// Quartz returns null for an unknown trigger. The next line then throws
			// NullPointerException, which is reported as NoSuchObjectLocalException.
			Trigger trig = sched.getTrigger(triggerName, triggerGroup);
			JobDetail jbd =
				sched.getJobDetail(trig.getJobName(), trig.getJobGroup());
			return new TimerImpl(sched, jbd, trig);
		} catch (NullPointerException sex) {
			throw new NoSuchObjectLocalException();
		} catch (SchedulerException sex) {
			EJBException ex = new EJBException();
			ex.initCause(sex);
			throw ex;
		}
	}

}
