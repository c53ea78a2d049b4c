package zenvizo.superviser;

/**
 * A timer starting a process: type 1 simple (repeat interval and count), type 2 cron. Its JNDI
 * name is the scheduler group and trigger name separated by the character 6.
 */
public class TimerCell extends ResourceCell {
	String cronExpression;
	long repeatInterval;
	int repeatCount;
	long nextFireDate;

	public void setCronExpression(String s) { cronExpression=s; }

	public void setRepeatInterval(long l) { repeatInterval=l; }

	public void setRepeatCount(int i) { repeatCount=i; }

	public long getNextFireDate() { return nextFireDate; }
	public void setNextFireDate(long t) { nextFireDate=t; }

	void copyStates(ResourceCell old) {
		super.copyStates(old);
		nextFireDate=((TimerCell)old).nextFireDate;
	}

	void save(StringBuilder sb) {
		super.save(sb);
		field(sb,cronExpression);
		field(sb,""+repeatInterval);
		field(sb,""+repeatCount);
		field(sb,""+nextFireDate);
	}

	/** saved form of the timer alone */
	public String save() {
		StringBuilder sb=new StringBuilder();
		save(sb);
		return sb.toString();
	}
}
