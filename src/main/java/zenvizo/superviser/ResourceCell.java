package zenvizo.superviser;

import java.util.ArrayList;
import java.util.List;

/**
 * Supervision state of one resource of a process: identity, run state, activity counters, error
 * and inactivity states, and the history of the states left.
 */
public abstract class ResourceCell implements Constant {
	String name;
	String jndiName;
	String description;
	String eis;
	int way;
	int type;
	String[] operation;
	boolean stopped;
	long startTime;
	int activity;
	long firstUse,lastUse;
	boolean inError;
	long errorTime;
	String errorCause;
	boolean inactive;
	long inactiveTime;
	List<String> info=new ArrayList<String>();

	public String getName() { return name; }
	public void setName(String s) { name=s; }

	public String getJndiName() { return jndiName; }
	public void setJndiName(String s) { jndiName=s; }

	public String getDescription() { return description; }
	public void setDescription(String s) { description=s; }

	public void setEis(String s) { eis=s; }

	/** 1 inbound, 2 outbound */
	public void setWay(int w) { way=w; }

	public int getType() { return type; }
	public void setType(int t) { type=t; }

	public void setOperation(String[] o) { operation=o; }

	public boolean isStopped() { return stopped; }
	public void setStopped(boolean b) { stopped=b; }

	/** 0 when stopped */
	public long getStartTime() { return startTime; }
	public void setStartTime(long t) { startTime=t; }

	public int getActivity() { return activity; }
	public void setActivity(int a) { activity=a; }

	public long getFirstUse() { return firstUse; }
	public void setFirstUse(long t) { firstUse=t; }

	public long getLastUse() { return lastUse; }
	public void setLastUse(long t) { lastUse=t; }

	public boolean isInError() { return inError; }
	public void setInError(boolean b) { inError=b; }

	public long getErrorTime() { return errorTime; }
	public void setErrorTime(long t) { errorTime=t; }

	public String getErrorCause() { return errorCause; }
	public void setErrorCause(String s) { errorCause=s; }

	public boolean isInactive() { return inactive; }
	public void setInactive(boolean b) { inactive=b; }

	public long getInactiveTime() { return inactiveTime; }
	public void setInactiveTime(long t) { inactiveTime=t; }

	/** add a history entry "time#text" */
	public void addInfo(String s) { info.add(s); }

	/**
	 * Clear the error and inactive states, keeping them in the history.
	 * @return true if a state was cleared
	 */
	boolean reset() {
		boolean changed=false;
		if(inError) {
			if(errorTime!=0)
				addInfo(errorTime+"#"+errorCause);
			inError=false;
			errorTime=0;
			errorCause=null;
			changed=true;
		}
		if(inactive) {
			addInfo(inactiveTime+"#inactive until "+System.currentTimeMillis());
			inactive=false;
			inactiveTime=0;
			changed=true;
		}
		return changed;
	}

	/** copy the run-time state of the same resource before a reload */
	void copyStates(ResourceCell old) {
		stopped=old.stopped;
		startTime=old.startTime;
		activity=old.activity;
		firstUse=old.firstUse;
		lastUse=old.lastUse;
		inError=old.inError;
		errorTime=old.errorTime;
		errorCause=old.errorCause;
		inactive=old.inactive;
		inactiveTime=old.inactiveTime;
		info=new ArrayList<String>(old.info);
	}

	/** key of the resource in its process */
	String key() {
		return getClass().getName()+FIELD+name+FIELD+jndiName;
	}

	/** saved form: kind then fields */
	void save(StringBuilder sb) {
		field(sb,getClass().getSimpleName());
		field(sb,name);
		field(sb,jndiName);
		field(sb,description);
		field(sb,eis);
		field(sb,""+way);
		field(sb,""+type);
		StringBuilder op=new StringBuilder();
		for(int i=0;operation!=null && i<operation.length;i++) {
			if(i>0) op.append(',');
			op.append(operation[i]);
		}
		field(sb,op.toString());
		field(sb,stopped?"1":"0");
		field(sb,""+startTime);
		field(sb,""+activity);
		field(sb,""+firstUse);
		field(sb,""+lastUse);
		field(sb,inError?"1":"0");
		field(sb,""+errorTime);
		field(sb,errorCause);
		field(sb,inactive?"1":"0");
		field(sb,""+inactiveTime);
		StringBuilder hist=new StringBuilder();
		for(int i=0;i<info.size();i++) {
			if(i>0) hist.append('\u0001');
			hist.append(info.get(i));
		}
		field(sb,hist.toString());
	}

	/** append a field, its separators replaced by blanks */
	static void field(StringBuilder sb,String value) {
		if(sb.length()>0 && sb.charAt(sb.length()-1)!=CELL)
			sb.append(FIELD);
		if(value!=null)
			sb.append(value.replace(FIELD,' ').replace(CELL,' '));
	}
}
