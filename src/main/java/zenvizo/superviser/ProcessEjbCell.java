package zenvizo.superviser;

/**
 * The component of a supervised process itself: 1 message driven bean on a destination, 2 session
 * bean, 5 business process, 6 message driven bean on a TCP port.
 */
public class ProcessEjbCell extends EjbCell {
	String procActivity="";
	long inactivityTimeout;
	boolean recoverable,startable,timers;

	/** instance counts by state, "n1:n2:...:" */
	public String getProcActivity() { return procActivity; }
	public void setProcActivity(String s) { procActivity=s; }

	/** time without call after which the process is inactive, 0 = none */
	public long getInactivityTimeout() { return inactivityTimeout; }
	public void setInactivityTimeout(int t) { inactivityTimeout=t; }

	public void setRecoverable(boolean b) { recoverable=b; }

	public void setStartable(boolean b) { startable=b; }

	public void setTimers(boolean b) { timers=b; }

	void copyStates(ResourceCell old) {
		super.copyStates(old);
		if(old instanceof ProcessEjbCell)
			procActivity=((ProcessEjbCell)old).procActivity;
	}

	void save(StringBuilder sb) {
		super.save(sb);
		field(sb,procActivity);
		field(sb,""+inactivityTimeout);
		field(sb,recoverable?"1":"0");
		field(sb,startable?"1":"0");
		field(sb,timers?"1":"0");
	}
}
