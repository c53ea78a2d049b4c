/*
 * Quartz job that delivers an EJB timer callback. execute wraps the job context in a TimerImpl,
 * reads "object-handler" from the job data map and calls ejbTimeout(javax.ejb.Timer) through
 * TimedHome or TimedMDBExecution, chosen by handler type. After delivery the job is deleted once
 * it has no firings left, and unregisterTimer prunes the matching job and trigger entries from the
 * management groups. IllegalStateException is dropped and any other throwable is wrapped in
 * JobExecutionException.
 */
package zenvizo.server;

import java.util.ArrayList;
import java.util.Date;

import javax.management.ObjectName;

import zenvizo.server.management.MObjectRegistration;
import zenvizo.server.management.QuartzJobGroup;
import zenvizo.server.management.QuartzTriggerGroup;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Trigger;

public class TimeoutJob implements Job {
	Manager manager = Manager.getInstance();

	public void execute(JobExecutionContext context) throws JobExecutionException {
		JobDataMap jdm = context.getJobDetail().getJobDataMap();
		// The TimerImpl is the only argument passed to ejbTimeout.
		TimerImpl timer = new TimerImpl(context);
		Object objectHandler = jdm.get("object-handler");
		Object[] params = new Object[1];
		params[0] = (Object)timer;
		try {
			// HANDLER_SESSION and HANDLER_ENTITY go through a TimedHome, and HANDLER_JMS and
			// HANDLER_ENDPOINT through TimedMDBExecution. Other types skip delivery but still reach
			// the cleanup below.
			switch(Container.getHandlerType(objectHandler)) {
				case Container.HANDLER_SESSION:
				case Container.HANDLER_ENTITY:
					{
						TimedHome th = new TimedHome(objectHandler);
						RmiExecution te = (RmiExecution)th.createFromHandleKey(objectHandler);
						te.execute("ejbTimeout(javax.ejb.Timer)", params);
						break;
					}
				case Container.HANDLER_JMS:
				case Container.HANDLER_ENDPOINT:
					{
						TimedMDBExecution tex = new TimedMDBExecution(objectHandler);
						tex.execute("ejbTimeout(javax.ejb.Timer)", params);
						break;
					}
				default:
					break;
			}
			Date d = null;
			// For ordinary triggers, a null next fire time means the job has no firings left.
			if(!"RECOVERING_JOBS".equals(context.getTrigger().getGroup())){
				if((d = context.getTrigger().getNextFireTime()) == null){
					String group = context.getJobDetail().getGroup();
					String name = context.getJobDetail().getName();
					// The scheduler job is deleted before its management entries are pruned.
					manager.getScheduler().deleteJob(name, group);
					unregisterTimer(name, group);
				}
			}
			else{
				String group = context.getJobDetail().getGroup();
				String name = context.getJobDetail().getName();

				// For a trigger in the RECOVERING_JOBS group, the job is kept while any trigger
				// remains on it.
				Trigger[]trg = manager.getScheduler().getTriggersOfJob(name, group);
				if(trg == null || trg.length == 0){
					manager.getScheduler().deleteJob(name, group);
					unregisterTimer(name, group);
				}
			}
		}
		catch(IllegalStateException ise){
			//do nothing
		}
		catch(Throwable th) {
			th.printStackTrace();
			JobExecutionException jxx = new JobExecutionException();
			// initCause on the no-argument exception keeps the original throwable as the cause.
			jxx.initCause(th);
			throw jxx;
		}
	}

	/**
	 * Matches management entries by splitting each key property "name" at its first '.' and
	 * comparing the part after it with the job name, so "g.t1" matches a job named "t1".
	 */
	private void unregisterTimer(String name, String group){
		MObjectRegistration mor = manager.getMObjectRegistration();
		QuartzJobGroup qjg = null;
		QuartzJobGroup[]jgl = mor.getJ2EEServer().getQuartzScheduler().getQuartzJobGroup();
		int idx = -1;
		// Linear search in which the first group with an equal name wins; a null array leaves qjg
		// null and nothing is changed.
		for(int i = 0; jgl != null && i < jgl.length; i ++){
			if(jgl[i].getGroupName().equals(group)){
				qjg = jgl[i];
				idx = i;
				break;
			}
		}
		// When the group is missing or holds no jobs, the trigger pruning below is skipped as
		// well.
		if(qjg != null && qjg.getJobs() != null && qjg.getJobs().length != 0){
			// With a single job, a match unregisters the whole group and removes it from the
			// scheduler's group array; a mismatch changes nothing.
			if(qjg.getJobs().length == 1){
				String s = qjg.getJobs()[0].getKeyProperty("name");
				int pos = s.indexOf('.');
				String n1 = s.substring(0, pos);
				String n = s.substring(pos + 1);
				if(name.equals(n)){
					qjg.setJobs(null);
					mor.unregister(qjg);
					if(jgl.length == 1){
						// When this was the only group, the array becomes null rather than empty.
						mor.getJ2EEServer().getQuartzScheduler().setQuartzJobGroup(null);	
					}
					else{
						// Copies every entry except idx, so with three groups and idx 1 the new
						// array holds entries 0 and 2.
						QuartzJobGroup[]tmp = new QuartzJobGroup[jgl.length - 1];
						for(int i = 0, j = 0; i < jgl.length; i ++){
							if(i != idx){
								tmp[j++] = jgl[i];
							}
						}
						mor.getJ2EEServer().getQuartzScheduler().setQuartzJobGroup(tmp);
					}
				}
			}
			else{
				// With several jobs, only the non-matching names are kept, and the group stays
				// registered even if the kept list ends up empty.
				ArrayList tmp = new ArrayList();
				for(int i = 0, j = 0; i < qjg.getJobs().length; i ++){
					String s = qjg.getJobs()[i].getKeyProperty("name");
					int pos = s.indexOf('.');
					String n1 = s.substring(0, pos);
					String n = s.substring(pos + 1);
					if(!name.equals(n)){
						tmp.add(qjg.getJobs()[i]);
					}
				}

				qjg.setJobs((ObjectName[])tmp.toArray(new ObjectName[0]));
			}
			
			// Triggers are pruned the same way, by the same group name and job name.
			QuartzTriggerGroup qtg = null;
			QuartzTriggerGroup[]tgl = mor.getJ2EEServer().getQuartzScheduler().getQuartzTriggerGroup();
			idx = -1;
			for(int i = 0; tgl != null && i < tgl.length; i ++){
				if(tgl[i].getGroupName().equals(group)){
					qtg = tgl[i];
					idx = i;
					break;
				}
			}
			if(qtg != null && qtg.getTriggers() != null && qtg.getTriggers().length != 0){
				if(qtg.getTriggers().length == 1){
					String s = qtg.getTriggers()[0].getKeyProperty("name");
					int pos = s.indexOf('.');
					String n1 = s.substring(0, pos);
					String n = s.substring(pos + 1);
					if(name.equals(n)){
						// A lone matching trigger leaves an empty array before unregistering,
						// where the job case sets null.
						qtg.setTriggers(new ObjectName[0]);
						mor.unregister(qtg);
						if(tgl.length == 1){
							mor.getJ2EEServer().getQuartzScheduler().setQuartzTriggerGroup(null);
						}
						else{
							QuartzTriggerGroup[]tmp = new QuartzTriggerGroup[tgl.length - 1];
							for(int i = 0, j = 0; i < tgl.length; i ++){
								if(i != idx){
									tmp[j++] = tgl[i];
								}
							}
							mor.getJ2EEServer().getQuartzScheduler().setQuartzTriggerGroup(tmp);
						}
					}
				}
				else{
					ArrayList tmp = new ArrayList();
					// Keeps each trigger whose name after the first '.' differs from the job name.
					for(int i = 0, j = 0; i < qtg.getTriggers().length; i ++){
						String s = qtg.getTriggers()[i].getKeyProperty("name");
						int pos = s.indexOf('.');
						String n1 = s.substring(0, pos);
						String n = s.substring(pos + 1);
						if(!name.equals(n)){
							tmp.add(qtg.getTriggers()[i]);
						}
					}

					qtg.setTriggers((ObjectName[])tmp.toArray(new ObjectName[0]));
				}
			}
		}
	}
}
