package zenvizo.superviser;

import java.util.ArrayList;
import java.util.List;

import zenvizo.process.bpel.Process;

/**
 * Supervision state of one process (key "application path/JNDI or process name"): the process
 * component itself and the resources it uses, filed by kind.
 */
public class ProcessCell implements Constant {
	String name;
	String applicationName;
	String applicationDescription;
	String processName;
	Process processDescription;
	ProcessEjbCell process=new ProcessEjbCell();
	WebCell webServiceCall;
	List<ResourceCell> resources=new ArrayList<ResourceCell>();

	public void setName(String s) { name=s; }
	public String getCanonicalName() { return name; }

	public String getApplicationName() { return applicationName; }
	public void setApplicationName(String s) { applicationName=s; }

	public void setApplicationDescription(String s) { applicationDescription=s; }

	/** business process name, null for a plain EJB or MDB */
	public String getProcessName() { return processName; }
	public void setProcessName(String s) { processName=s; }

	/** null when not a business process */
	public Process getProcessDescription() { return processDescription; }
	public void setProcessDescription(Process p) { processDescription=p; }

	/** the process component */
	public ProcessEjbCell getProcess() { return process; }

	/** the web service that calls the process */
	public void setWebServiceCall(WebCell wc) { webServiceCall=wc; }

	public void addResource(ResourceCell rc) { resources.add(rc); }

	public EjbCell[] getEjb() {
		List<EjbCell> l=kind(EjbCell.class);
		return l==null?null:l.toArray(new EjbCell[l.size()]);
	}

	public DestinationCell[] getDestination() {
		List<DestinationCell> l=kind(DestinationCell.class);
		return l==null?null:l.toArray(new DestinationCell[l.size()]);
	}

	public JcaCell[] getConnector() {
		List<JcaCell> l=kind(JcaCell.class);
		return l==null?null:l.toArray(new JcaCell[l.size()]);
	}

	public WebCell[] getWebService() {
		List<WebCell> l=kind(WebCell.class);
		return l==null?null:l.toArray(new WebCell[l.size()]);
	}

	/** the first timer, null when none */
	public TimerCell getTimer() {
		List<TimerCell> l=kind(TimerCell.class);
		return l==null?null:l.get(0);
	}

	/** the alerts of a business process, null when none */
	public LogCell getLog() {
		List<LogCell> l=kind(LogCell.class);
		return l==null?null:l.get(0);
	}

	/** the resources of a kind, null when none */
	<T extends ResourceCell> List<T> kind(Class<T> c) {
		List<T> l=new ArrayList<T>();
		for(int i=0;i<resources.size();i++) {
			if(c.isInstance(resources.get(i)))
				l.add(c.cast(resources.get(i)));
		}
		return l.size()==0?null:l;
	}

	/** all the cells: the process component, the calling web service, the resources */
	List<ResourceCell> cells() {
		List<ResourceCell> l=new ArrayList<ResourceCell>();
		l.add(process);
		if(webServiceCall!=null)
			l.add(webServiceCall);
		l.addAll(resources);
		return l;
	}

	/**
	 * Saved form sent to the supervision clients: the process fields, then one line per cell.
	 */
	public String save() {
		StringBuilder sb=new StringBuilder();
		ResourceCell.field(sb,name);
		ResourceCell.field(sb,applicationName);
		ResourceCell.field(sb,applicationDescription);
		ResourceCell.field(sb,processName);
		List<ResourceCell> l=cells();
		for(int i=0;i<l.size();i++) {
			sb.append(CELL);
			l.get(i).save(sb);
		}
		return sb.toString();
	}

	/**
	 * Clear the error, inactive and full states of all the cells.
	 * @return the saved form when something was cleared, "" otherwise
	 */
	public String reset() {
		boolean changed=false;
		List<ResourceCell> l=cells();
		for(int i=0;i<l.size();i++)
			changed|=l.get(i).reset();
		return changed?save():"";
	}

	/**
	 * Clear the states of the resource of that name (or JNDI name).
	 * @return the saved form when something was cleared, "" otherwise
	 */
	public String reset(String resource) {
		boolean changed=false;
		List<ResourceCell> l=cells();
		for(int i=0;i<l.size();i++) {
			ResourceCell rc=l.get(i);
			if(resource.equals(rc.getName()) || resource.equals(rc.getJndiName()))
				changed|=rc.reset();
		}
		return changed?save():"";
	}

	/** same process and same resources */
	public boolean isEqual(ProcessCell o) {
		return o!=null && structure().equals(o.structure());
	}

	String structure() {
		StringBuilder sb=new StringBuilder();
		sb.append(name).append(FIELD).append(applicationName).append(FIELD).append(processName);
		sb.append(FIELD).append(process.getType()).append(FIELD).append(process.key());
		List<ResourceCell> l=cells();
		for(int i=1;i<l.size();i++)
			sb.append(CELL).append(l.get(i).key());
		return sb.toString();
	}

	/** keep the run-time states of the process as it was before a reload */
	public void copyStates(ProcessCell old) {
		process.copyStates(old.process);
		if(webServiceCall!=null && old.webServiceCall!=null)
			webServiceCall.copyStates(old.webServiceCall);
		for(int i=0;i<resources.size();i++) {
			ResourceCell rc=resources.get(i);
			for(int j=0;j<old.resources.size();j++) {
				ResourceCell orc=old.resources.get(j);
				if(rc.getClass()==orc.getClass() && rc.key().equals(orc.key())) {
					rc.copyStates(orc);
					break;
				}
			}
		}
	}
}
