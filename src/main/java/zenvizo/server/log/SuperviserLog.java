/*
 * Keeps a live model of the deployed processes for supervisor clients, fed by server log events
 * and served over a TCP socket. logMessage filters each event, updates the ProcessCell tree held
 * in three maps keyed by canonical name, JNDI name and BPM process name, writes BPM events to the
 * ZENVIZO_BPM_LOG and ZENVIZO_BPM_ALERT tables, may mail a notification and hands any state-change
 * text to broadcast. The run thread accepts clients, one Server thread each, and uses every accept
 * timeout to apply deferred updates, push monitor, JMS and error-count changes and prune history.
 * postInit must prepare the database statements before events are logged, and start launches the
 * thread.
 */
package zenvizo.server.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.rmi.Naming;
import java.rmi.NoSuchObjectException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.jms.JMSException;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.rmi.PortableRemoteObject;

import zenvizo.jms.gw.EndpointDefinition;
import zenvizo.jms.gw.FtpEndpointDefinition;
import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.jms.gw.MailEndpointDefinition;
import zenvizo.jms.gw.QueueEndpointDefinition;
import zenvizo.jms.gw.SmbEndpointDefinition;
import zenvizo.jms.gw.TopicEndpointDefinition;
import zenvizo.jms.server.FSBroker;
import zenvizo.jms.server.conf.DestinationDefinition;
import zenvizo.process.GenUtility;
import zenvizo.process.NotificationChecker;
import zenvizo.process.Storage;
import zenvizo.process.bpel.Alert;
import zenvizo.process.bpel.Notification;
import zenvizo.process.bpel.Port;
import zenvizo.process.bpel.Reporter;
import zenvizo.server.Manager;
import zenvizo.server.deploy.ActivationConfigProperty;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.EjbJar;
import zenvizo.server.deploy.EnterpriseBeans;
import zenvizo.server.deploy.Jar;
import zenvizo.server.deploy.runtime.BusinessProcess;
import zenvizo.server.deploy.runtime.DeployedModules;
import zenvizo.server.deploy.runtime.DeployedObject;
import zenvizo.server.deploy.runtime.EnterpriseApplication;
import zenvizo.server.deploy.runtime.Jms;
import zenvizo.server.deploy.runtime.JmsDestination;
import zenvizo.server.deploy.runtime.Resources;
import zenvizo.server.deploy.runtime.RtEjb;
import zenvizo.server.deploy.runtime.RtEjbJar;
import zenvizo.server.deploy.runtime.RtEjbRef;
import zenvizo.server.deploy.runtime.RtMessageDriven;
import zenvizo.server.deploy.runtime.RtServerObject;
import zenvizo.server.deploy.runtime.Smtp;
import zenvizo.server.deploy.runtime.User;
import zenvizo.server.monitor.JvmMonitor;
import zenvizo.server.monitor.Monitor;
import zenvizo.server.monitor.Snapshot;
import zenvizo.server.resource.ContainerAuthenticator;
import zenvizo.superviser.Constant;
import zenvizo.superviser.DestinationCell;
import zenvizo.superviser.EjbCell;
import zenvizo.superviser.ErpCell;
import zenvizo.superviser.GatewayCell;
import zenvizo.superviser.JavaCell;
import zenvizo.superviser.JcaCell;
import zenvizo.superviser.LogCell;
import zenvizo.superviser.ProcessCell;
import zenvizo.superviser.ResourceCell;
import zenvizo.superviser.SocketCell;
import zenvizo.superviser.TimerCell;
import zenvizo.superviser.UserCell;
import zenvizo.superviser.W4Cell;
import zenvizo.superviser.WebCell;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;
import zenvizo.util.URLParser;
import zenvizo.util.ZipUtility;

import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;

@ClassVersion(
    date={"24/04/2008","22/10/2008","31/03/2009","23/06/2009","05/08/2009"},
    reason={"Truncate log data in database",
            "Correction : setStartTopReset getJndiName() instead of getName()",
            "checkFilters",
            "Correction in cleanupHistory : setFetchSize(10)",
            "Correction in cleanupHistory : now removeContext() is called for HistoryContextDuration & HistoryContextSize"}
)
public class SuperviserLog extends AbstractLog implements Runnable, Constant {
    // Event keys that logProcessEvent leaves out when it turns an event's own entries into alert
    // label/value rows: application, process-version and sub-module already fill fixed columns,
    // and object-id only picks the branch.
    static final String[] notBpm={"application","sub-module","object-id","process-version"};
    // Server base directory from the zenvizo.base system property; getRealProcess builds the path
    // of each process.xml from it, so it must be set before the process tree is built.
    String zenvizoBase=System.getProperty("zenvizo.base");
    // Thread that runs run(); created in the constructor and started by start().
    Thread thread;

    // TCP port for supervisor clients. It must be set before start, because run opens the
    // ServerSocket on it once and then publishes it as the supervisor-port system property.
    int port;
    // Accept timeout in milliseconds. Each expiry drives one housekeeping pass in run, so it sets
    // how often monitor, JMS and inactivity changes are pushed (10 s by default). It is read only
    // when the socket is created.
    int timeout=10000;
    // Minimum gap in milliseconds between two bpmMaintenance passes. It is checked on every
    // housekeeping tick, so a pass runs on the first tick at least this long after the previous
    // one.
    int bpmMaintenanceTimeout=60000;
    int activityTimeout=60000;
	// Activity delta from the last serverActivity call, kept so that a failing computation can
	// return the previous value.
	int serverActivity;
	// serve stays true until stop; once it is false the accept loop in run leaves at its next
	// wake-up.
	boolean debug,serve=true;

    // One Server thread per accepted client, appended by run. broadcast locks this list while
    // sending and removes clients that stopped or failed.
    ArrayList<Server> superviserList=new ArrayList<Server>();
    // Process cells keyed by canonical name application/jndiName, as produced by listProcess;
    // clients read this map through getMap and the init, list and get commands.
    HashMap<String,ProcessCell> map=new HashMap<String,ProcessCell>();
    // The same cells keyed by the process JNDI name, used to match end events whose name is a JNDI
    // name.
    HashMap<String,ProcessCell> jndiNames=new HashMap<String,ProcessCell>();
    // The same cells keyed by BPM process name, filled only for cells with a non-empty process
    // name; used for user, warning and error events and by history cleanup.
    HashMap<String,ProcessCell> processes=new HashMap<String,ProcessCell>();

	// Aggregated server-level errors keyed by event/module/message/name, each stored once with a
	// repeat count. Insertion order is kept, so getServerError lists them in the order they were
	// first seen.
	LinkedHashMap<String,LogEvent> serverErrors=new LinkedHashMap<String,LogEvent>();
	// Error count last broadcast by run, so the count is sent again only when it changes.
	int previousServerErrorSize;
	ServerSocket serverSocket;
	Monitor monitor;
	// Last JMS and monitor strings sent; run compares new ones against them to skip unchanged
	// broadcasts.
	String lastJmsState,lastMonitorState,lastServerActivity;
	// Set by update from any thread and cleared by run after doUpdate, so that tree rebuilds
	// happen on the run thread.
	boolean doUpdate;

	// Both start at 0, so the first housekeeping tick runs bpmMaintenance at once.
	long lastBpmMaintenanceTime,lastActivityTime;
	// Sum of all process activity counters at the previous serverActivity call.
	int lastTotalActivity;
	long startTime=System.currentTimeMillis();
    // Row cap for the BPM log and alert tables. 0 turns off all writes to them in logProcessEvent,
    // a positive value is enforced by maintenance, and the default -1 means no cap.
    int maxBpmLogRowSize=-1;
    // Maximum age in milliseconds of log and alert rows. 0 turns off writes in the same way as
    // maxBpmLogRowSize, a positive value lets maintenance delete older rows, and -1 keeps every
    // row.
    long maxBpmLogHistory=-1;
    // When true, maintenance runs CHECKPOINT DEFRAG after a pass that deleted at least one row.
    boolean defragBpmLogOnRotate;

    /** for BPM process */
    Connection bpmConn,memConn;
    // alertps and logps belong to bpmConn and are prepared again by postInit after a failed
    // insert; insMem, updMem and getMem belong to the in-memory widget table on memConn.
    PreparedStatement alertps,logps,insMem,updMem,getMem;
    // Decides whether a notification may be sent again for a process and entry within the
    // notification interval; postInit takes it from the temp table manager.
    NotificationChecker notificationChecker;
    // Shared mail session, built by setMailSession on first need; processes with their own SMTP
    // host get a separate session instead.
    Session mailSession;
    // Server name from the zenvizo.name system property. It is written to SERVER_NAME, limits log
    // pruning to this server's rows, and appears in mail senders and bodies.
    String serverName=System.getProperty("zenvizo.name");
    // Local host name resolved in start, used in notification senders and bodies.
    String hostName;

    /** purge maintenance archive */
    SimpleDateFormat archiveSdf=new SimpleDateFormat("");
    // Archive files written by cleanupHistory that wait for maintenance to gzip them; additions
    // and the reset are done under mutex.
    ArrayList<File> archived=new ArrayList<File>();
    // Lock for the archived list, which both the run thread and maintenance use.
    Object mutex=new Object();

    /** logging records */
    SimpleDateFormat sdf=new SimpleDateFormat("");
    // DDL body of the log table; checkTables puts the create keyword in front of it. SERVER_NAME
    // is part of the primary key, so several servers can write the same table without clashing on
    // TIME and SEQUENCE. checkTables rewrites this text for Oracle.
    String logTable="ZENVIZO_BPM_LOG"+
        " (TIME numeric(15) NOT NULL,"+
        "SEQUENCE numeric(15) NOT NULL,"+
		"SERVER_NAME varchar(64) NOT NULL,"+
        "PROC_NAME varchar(64) NOT NULL,"+
        "SESSID varchar(36),"+
        "EVENT_NAME varchar(64),"+
        "EVENT_LEVEL varchar(64),"+
        "NAME varchar(250),"+
        "MESSAGE varchar(128),"+
        "ERROR varchar(128),"+
        "PRIMARY KEY (TIME,SEQUENCE,SERVER_NAME))";
    // Ten placeholders in the column order of logTable; logProcessEvent binds them one by one.
    String logPS="insert into ZENVIZO_BPM_LOG values(?,?,?,?,?,?,?,?,?,?)";

	public SuperviserLog() {
		// The thread is only created here. start launches it, so the setters can configure port
		// and timeout first.
		thread=new Thread(this);
		thread.setName("SuperviserLog");
        lastActivityTime=System.currentTimeMillis();
	}

    /** log a code message for logging */
	void logProcessEvent(LogEvent le,ProcessCell pc,boolean alert) {
		// With alert true the event becomes rows in ZENVIZO_BPM_ALERT, one per label/value pair;
		// otherwise it becomes one ZENVIZO_BPM_LOG row whose ERROR column holds the first line of
		// the event's error. Both inserts are skipped when maxBpmLogRowSize or maxBpmLogHistory is
		// 0. A SQLException drops the connection and calls postInit, which reconnects and prepares
		// the statements again; checkNotify runs after either catch.
		String errorStr=null;
		try {
			if(alert) {
				// A limit of 0 disables storing, but the notification check at the end still runs.
				if(maxBpmLogRowSize!=0 && maxBpmLogHistory!=0) {
					alertps.setLong(1,le.getTime());
					alertps.setString(2,StringUtility.truncate((String)le.get("application"),64));
					alertps.setString(3,le.getId());
					alertps.setString(4,StringUtility.truncate(le.getEventName(),64));
					// process-version arrives as text. A missing or non-numeric value throws, and
					// the generic catch skips the row. Version 0 is stored as 1.
					int procVer=Integer.parseInt((String)le.get("process-version"));
					if(procVer==0) procVer=1;
					alertps.setInt(5,procVer);
					boolean inserted=false;
					// Pairs gathered here fill the LABEL and VALUE columns 7 and 8 of separate
					// rows.
					List labels=new ArrayList();
					List values=new ArrayList();
					if("".equals(le.get("object-id"))) {
						// In this branch column 6 holds the sub-module, and the label/value pairs
						// come from the event's own entries.
						alertps.setString(6,StringUtility.truncate((String)le.get("sub-module"),64));
						Iterator it=le.entrySet().iterator();
						while(it.hasNext()) {
							Map.Entry ent=(Map.Entry)it.next();
							boolean ok=true;
							// Keys listed in notBpm are left out of the pairs.
							for(int i=0;i<notBpm.length;i++) {
								if(notBpm[i].equals(ent.getKey())) {
									ok=false;
									break;
								}
							}
							// An error key with a null value is not stored as a pair.
							if(ok && "error".equals(ent.getKey()) && ent.getValue()==null)
								ok=false;
							if(ok) {
								String k=(String)ent.getKey();
								if(k.startsWith(""))
									k=k.substring(3);
								labels.add(k);
								values.add(ent.getValue());
							}
						}
					} else if(pc.getLog()!=null) {
						// In this branch column 6 holds the message, and the pairs come from the
						// process's LogCell. Alert names and cause names are parallel arrays: for
						// every index whose alert name equals this event name, the event value
						// stored under the matching cause name becomes a pair when it is present.
						alertps.setString(6,StringUtility.truncate(le.getMessage(),64));
						for(int i=0;i<pc.getLog().getCauseName().length;i++) {
							String s;
							if(pc.getLog().getAlertName()[i].equals(le.getEventName()) &&
								(s=(String)le.get(""+pc.getLog().getCauseName()[i]))!=null) {
								labels.add(pc.getLog().getCauseName()[i]);
								values.add(s);
							}
						}
					}
					// Columns 1 to 6 stay bound across executeUpdate calls, so each pair is a new
					// row that repeats the same time, application, id, event, version and column
					// 6.
					int sz=labels.size();
					for(int i=0;i<sz;i++) {
						alertps.setString(7,StringUtility.truncate((String)labels.get(i),64));
						alertps.setString(8,StringUtility.truncate((String)values.get(i),64));
						alertps.executeUpdate();
						inserted=true;
					}
					if(!inserted) {
						// no label/value pair: the row has none, not the previous alert's
						alertps.setNull(7,Types.VARCHAR);
						alertps.setNull(8,Types.VARCHAR);
						alertps.executeUpdate();
					}
				}
			} else {
				// The ERROR column gets a single line: the first line of a String, the first
				// element of a String[], or the toString of anything else, cut to 127 characters.
				if(le.get("error")!=null) {
					Object val=le.get("error");
					if(val instanceof String) {
						try {
							LineNumberReader lnr=new LineNumberReader(new StringReader((String)val));
							errorStr=lnr.readLine();
						} catch(IOException ignore) {
						}
					} else if(val instanceof String[])
						errorStr=((String[])val)[0];
					else
						errorStr=val.toString();
					int at=errorStr.indexOf("");
					if(at!=-1) errorStr=errorStr.substring(0,at);
					if(errorStr!=null && errorStr.length()>127)
						errorStr=errorStr.substring(0,127);
				}
				if(maxBpmLogRowSize!=0 && maxBpmLogHistory!=0) {
					// Only the log insert carries SEQUENCE and SERVER_NAME, which together with
					// TIME form the primary key.
					logps.setLong(1,le.getTime());
					logps.setLong(2,le.getSequence());
					logps.setString(3,serverName);
					logps.setString(4,StringUtility.truncate((String)le.get("application"),64));
					logps.setString(5,(String)le.get("sess-id"));
					logps.setString(6,StringUtility.truncate(le.getEventName(),64));
					logps.setString(7,StringUtility.truncate(le.getEventLevel(),64));
					logps.setString(8,StringUtility.truncate(le.getName(),250));
	                // The file name is added before truncation, so the message and the file part
	                // share the 128-character limit.
	                if(le.get("file")!=null)
	                    logps.setString(9,StringUtility.truncate(le.getMessage()+" ("+le.get("file")+")",128));
	                else
	                    logps.setString(9,StringUtility.truncate(le.getMessage(),128));
					logps.setString(10,StringUtility.truncate(errorStr,128));
					logps.executeUpdate();
				}
			}
		} catch(SQLException e) {
			// Any SQL failure is taken as a broken connection. The connection is closed and nulled
			// because postInit returns at once while bpmConn is set; postInit then reconnects and
			// prepares fresh statements.
			e.printStackTrace();
			System.err.println("CAUSE EVENT=["+le+"]");
			try { bpmConn.close(); } catch(Exception ignore) {}
			bpmConn=null;
			postInit();
		} catch(Exception e) {
			e.printStackTrace();
			System.err.println("CAUSE EVENT=["+le+"]");
		}
		// For alert rows errorStr is still null here; checkNotify reads the error flag from the
		// event itself.
		checkNotify(pc,errorStr,le);
	}

	// Matches the event to a notification entry of the process description and mails it when the
	// notification checker allows. The event is first tied to a port: a gateway event (module
	// jeefs-gw) matches the port whose gateway reference, after its first ':', equals the event
	// name, and a destination event (module jeefs) matches the port whose name ends the event name
	// after '_'. The prefix becomes port-dysfunction-<port> for events carrying an error and
	// port-warning-<port> otherwise; with no matching port the port part is empty.
	private void checkNotify(ProcessCell pc,String error,LogEvent le) {
		// A process without a loaded description sends no notifications.
		if(pc.getProcessDescription()==null)
			return;
		try {
			boolean isError=(le.get("error")!=null);
			Notification[] notification=pc.getProcessDescription().getNotification();
			if(notification==null) return;
			String prefix="";
			String n=le.getName();
			if("jeefs-gw".equals(le.getEventModule())) {
				Port[] ports=pc.getProcessDescription().getDefinitions().getPort();
				for(int i=0;i<ports.length;i++) {
					String s=ports[i].getGateway();
					if(s!=null) {
						// A gateway reference such as "ftp:inbound" is compared by the part after
						// ':', here "inbound".
						int sc=s.indexOf(':');
						if(sc!=-1) s=s.substring(sc+1);
						if(s.equals(n)) {
							prefix=ports[i].getName();
							break;
						}
					}
				}
			} else if("jeefs".equals(le.getEventModule())) {
				Port[] ports=pc.getProcessDescription().getDefinitions().getPort();
				for(int i=0;i<ports.length;i++) {
					String s=ports[i].getName();
					// Example: the event name "Orders_in" matches the port named "in".
					if(n.endsWith("_"+s)) {
						prefix=ports[i].getName();
						break;
					}
				}
			}
			String msg=le.getMessage();
			// Error events mail the first error line computed by the caller instead of the event
			// message.
			if(isError) {
				prefix="port-dysfunction-"+prefix;
				msg=error;
			} else
				prefix="port-warning-"+prefix;
			// Each notification is checked separately, so one event can send several mails. Within
			// one notification the first matching fault or alert entry is used, and an empty entry
			// matches any port prefix.
			for(int i=0;i<notification.length;i++) {
				String notify=null;
				if(isError) {
					if(notification[i].getFault()==null)
						continue;
				ff:
					for(int j=0;j<notification[i].getFault().length;j++) {
						if(notification[i].getFault()[j].length()==0 ||
								notification[i].getFault()[j].equals(prefix)) {
							notify=notification[i].getFault()[j];
							break ff;
						}
					}
				} else {
					if(notification[i].getAlert()==null)
						continue;
				aa:
					for(int j=0;j<notification[i].getAlert().length;j++) {
						if(notification[i].getAlert()[j].length()==0 ||
								notification[i].getAlert()[j].equals(prefix)) {
							notify=notification[i].getAlert()[j];
							break aa;
						}
					}
				}
				if(notify!=null) {
					// The checker throttles by process name, matched entry and interval, so
					// repeated events inside the interval send nothing.
					boolean sendNotification= 
						notificationChecker.checkNotify(pc.getProcessName(),notify,notification[i].getInterval());
					if(debug)
						System.err.println("\tsendNotification="+sendNotification);
					if(sendNotification)
						sendNotify(notification[i],notify,msg,pc,(String)le.get("file"));
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	// Builds and sends one plain-text mail for a matched notification entry: name is the matched
	// entry, msg is the event message or error line, and file is the optional file name taken from
	// the event.
	private void sendNotify(Notification notification,
            String name,String msg,ProcessCell pc,String file) throws Exception {
		if(debug) System.err.println("SuperviserLog.sendNotify("+name+","+msg+") file="+file);
        Session session;
        // A process-level SMTP host gets its own session, with authentication only when a user is
        // set; otherwise the shared session from setMailSession is used and built on first use.
        if(pc.getProcessDescription().getSmtpHost()==null ||
                pc.getProcessDescription().getSmtpHost().length()==0) {
            if(mailSession==null) setMailSession();
            session=mailSession;
        } else {
            Properties props=new Properties();
            props.put("mail.smtp.host",pc.getProcessDescription().getSmtpHost());
            Authenticator auth=null;
            if(pc.getProcessDescription().getSmtpUser()!=null &&
                    pc.getProcessDescription().getSmtpUser().length()!=0) {
                String user=pc.getProcessDescription().getSmtpUser();
                String pass=pc.getProcessDescription().getSmtpPassword();
                auth=new ContainerAuthenticator(user,pass);
            }
    		if(debug)
    			System.err.println("SL: setMailSession (from process) : "+props.toString());
            session=Session.getInstance(props,auth);
        }
        Message mail=new MimeMessage(session);
        String from=notification.getFrom();
        if(from==null||from.length()==0||"null".equals(from)) {
            if(Manager.getInstance().getResources().getSmtp()!=null) {
                Smtp smtp=Manager.getInstance().getResources().getSmtp()[0];
                if(smtp.getDefaultSender()!=null)
                    from=smtp.getDefaultSender();
            }
            if(from==null||from.length()==0||"null".equals(from))
                from=pc.getProcessName()+'@'+serverName+'.'+hostName;
        }
        // Only the first address parsed from the sender string is used.
        mail.setFrom(InternetAddress.parse(from)[0]);
        ArrayList<InternetAddress> l=new ArrayList<InternetAddress>();
        // Every address of the notification becomes a TO recipient.
        for(int i=0;i<notification.getEmail().length;i++)
            l.add(new InternetAddress(notification.getEmail()[i]));
		mail.setRecipients(Message.RecipientType.TO,
			l.toArray(new InternetAddress[l.size()]));
		mail.setSubject(notification.getSubject());
			// Body lines: the optional notification text, the notification name, "entry :
			// message", server@host, an optional file line, and the current date.
			StringBuilder sb=new StringBuilder();
			if(notification.getText()!=null)
				sb.append(notification.getText()).append('\n');
			sb.append(notification.getName()).append('\n');
			sb.append(name).append(" : ").append(msg).append('\n');
			sb.append("zenvizo : ").append(serverName).append('@');
			sb.append(hostName).append('\n');
            if(file!=null)
                sb.append("file : ").append(file).append('\n');
			sb.append(new java.util.Date().toString());
		mail.setText(sb.toString());
		mail.setSentDate(new java.util.Date());
		Transport.send(mail);
		if(debug) System.err.println("SL: notification sent...");
	}

	/**
	 * Initializes the superviser database connections and statements.
	 */
	public void postInit() {
		// Opens the BPM connection, makes sure the tables exist, prepares the alert and log
		// inserts and gets the notification checker. It returns at once while a connection is
		// held, which is why logProcessEvent nulls bpmConn before calling it after a failure. A
		// second, separate step opens the in-memory widget database, so a failure in one step does
		// not stop the other.
		if(bpmConn!=null)
			return;
		try {
			bpmConn=Manager.getInstance().getBpmConnection();
			// The tables are created before the inserts below are prepared against them.
			checkTables();
			alertps=bpmConn.prepareStatement("insert into ZENVIZO_BPM_ALERT values(?,?,?,?,?,?,?,?)");
			logps=bpmConn.prepareStatement(logPS);
			notificationChecker=(NotificationChecker)Manager.getInstance().getTempTableManager();
		} catch(Throwable t) {
			t.printStackTrace();
		}
		try {
			Class.forName("").newInstance();
			memConn=DriverManager.getConnection("");
			// Creating a table that already exists throws, and that exception is taken to mean the
			// table is already there.
			try {
				Statement stmt=memConn.createStatement();
				stmt.executeUpdate("create table ZENVIZO_WIDGET_VALUES "+
						"(W_NAME VARCHAR(128),"+
						"W_VALUE VARCHAR(128), "+
						"PRIMARY KEY (W_NAME, W_VALUE))");
				stmt.close();
			} catch(SQLException e) {
				//table exists already
			}
			// Auto-commit is off on the widget connection, so changes made through insMem and
			// updMem stay uncommitted until a commit.
			memConn.setAutoCommit(false);
			insMem=memConn.prepareStatement("insert into ZENVIZO_WIDGET_VALUES values(?,?)");
			updMem=memConn.prepareStatement("update ZENVIZO_WIDGET_VALUES set W_VALUE=? where W_NAME=?");
			getMem=memConn.prepareStatement("select W_VALUE from ZENVIZO_WIDGET_VALUES where W_NAME=?");
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}

	// Creates the process storage tables through Storage, then creates ZENVIZO_BPM_LOG and
	// ZENVIZO_BPM_ALERT when the metadata lookup finds no table of that name. For an Oracle
	// database the binary column type of Storage is switched and the log DDL is rewritten by
	// Storage.fixSql before use. A commit follows when auto-commit is off, so the DDL is kept; any
	// failure is printed and ignored.
	private void checkTables() {
		try {
			Storage storage=new Storage(bpmConn);
			storage.create();
            DatabaseMetaData dbmd=bpmConn.getMetaData();
			String driver=dbmd.getDriverName().toLowerCase();
            String prod=dbmd.getDatabaseProductName().toUpperCase();
            if(prod.indexOf("ORACLE")>=0) {
                Storage.binary=Storage.oracleBinary;
                logTable=Storage.fixSql(logTable);
            }
    		ResultSet rs=dbmd.getTables(null,null,"ZENVIZO_BPM_LOG",null);
			if(!rs.next()) {
				Statement stmt=bpmConn.createStatement();
				StringBuilder sb=new StringBuilder("create ");
				if(driver.indexOf("")>0)
					sb.append(" cached ");
				sb.append(" table ").append(logTable);
				stmt.executeUpdate(sb.toString());
				stmt.close();
			}
			rs.close();
    		rs=dbmd.getTables(null,null,"ZENVIZO_BPM_ALERT",null);
			if(!rs.next()) {
				Statement stmt=bpmConn.createStatement();
				StringBuilder sb=new StringBuilder("create ");
				if(driver.indexOf("")>0)
					sb.append(" cached ");
				sb.append(" table ").append(Storage.alertTable);
				stmt.executeUpdate(sb.toString());
				stmt.close();
			}
			rs.close();
			if(!bpmConn.getAutoCommit())
				bpmConn.commit();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	// Read once in run when the server socket is opened, so it must be set before start.
	public void setPort(int p) { port=p; }
	public int getPort() { return port; }

	// Accept timeout of the main loop in milliseconds; it is also read only when the socket is
	// opened.
	public void setTimeout(int t) { timeout=t; }
	public int getTimeout() { return timeout; }

	// Minimum milliseconds between history cleanup passes. It is read on every tick, so a change
	// applies at once.
	public void setBpmMaintenanceTimeout(int t) { bpmMaintenanceTimeout=t; }
	public int getBpmMaintenanceTimeout() { return bpmMaintenanceTimeout; }

	public void setDebug(boolean b) { debug=b; }
	public boolean getDebug() { return debug; }

	public String toString() { return "superviser"; }
	
	/**
	 * Indicates that the remote process have changed, so we must call
	 * doUpdate (in same thread as run) to fix superviser tree.
	 */
	public void update() {
		// Only raises a flag. run calls doUpdate on its next accept timeout, so the tree may lag
		// by up to timeout milliseconds.
		doUpdate=true;
	}

	public Map getMap() { return map; }

	// Clears the server error list, tells the clients and resets the counter so run does not send
	// the count again; nothing happens when there is no error. A new map replaces the old one
	// rather than clearing it.
	void resetServerError() {
		if(serverErrors.size()>0) {
			serverErrors=new LinkedHashMap<String,LogEvent>();
			broadcast("");
			previousServerErrorSize=0;
		}
	}

	// Refreshes the process state counts from the database before serializing the cell; returns
	// null for an unknown canonical name.
	public String getProcessDetail(String name) {
		ProcessCell pc=map.get(name);
		if(pc==null)
			return null;
		updateActivity(pc);
		return pc.save();
	}

	// Returns the state counts string, followed by a form feed and the serialized timer cell when
	// the process has a timer; the timer is refreshed from the scheduler first.
	public String getProcessActivity(String name) {
		ProcessCell pc=map.get(name);
		if(pc==null)
			return null;
		updateActivity(pc);
        if(pc.getTimer()!=null)
            updateTimer(pc.getTimer());
		StringBuilder sb=new StringBuilder(pc.getProcess().getProcActivity());
        if(pc.getTimer()!=null)
            sb.append("\f").append(pc.getTimer().save());
		return sb.toString();
	}

    // Refreshes the timer of the process with this canonical name. The name must be in map,
    // because the cell is used without a null check.
    public void updateTimer(String name) {
        ProcessCell pc=map.get(name);
        if(pc.getTimer()!=null)
            updateTimer(pc.getTimer());
    }

    // Copies the live Quartz trigger state into the timer cell. The cell's JNDI name holds the
    // group and the trigger name split at the character with code 6; without that character the
    // substring call throws and the cell is left as it was. Any trigger state other than 0, the
    // normal state in Quartz, marks the timer stopped.
    void updateTimer(TimerCell tc) {
        System.err.println("updateTimer");
        try {
            Scheduler scheduler=Manager.getInstance().getScheduler();
            int sep=tc.getJndiName().indexOf(6);
            String g=tc.getJndiName().substring(0,sep);
            String n=tc.getJndiName().substring(sep+1);
            Trigger tg=scheduler.getTrigger(n,g);
            tc.setStopped(scheduler.getTriggerState(n,g)!=0);
            if(tg!=null) {
                if(tg.getNextFireTime()!=null)
                    tc.setNextFireDate(tg.getNextFireTime().getTime());
                if(tg.getStartTime()!=null)
                    tc.setFirstUse(tg.getStartTime().getTime());
                // A trigger that is not a SimpleTrigger is treated as a CronTrigger.
                if(tg instanceof SimpleTrigger)
                    tc.setRepeatInterval(((SimpleTrigger)tg).getRepeatInterval());
                else
                    tc.setCronExpression(((CronTrigger)tg).getCronExpression());	
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the process activity counters from the BPM database.
     */
    void updateActivity(ProcessCell pc) {
        // Counts the ZENVIZO_BPM_PROCESS rows of this process for each state id in the list, using
        // one reused prepared statement, and stores the counts as "n:" pieces in list order, so
        // counts 3 and 0 give "3:0:". A fresh connection is taken per call and closed in finally,
        // where a null connection is ignored.
        Connection conn=null;
        try {
            conn=Manager.getInstance().getBpmConnection();
            StringBuilder req=new StringBuilder("select count(STATE_ID) from ZENVIZO_BPM_PROCESS");
			req.append(" where PROC_NAME='").append(pc.getProcessName()).append("'");
			req.append(" and STATE_ID=?");
            PreparedStatement ps=conn.prepareStatement(req.toString());
            StringBuilder sb=new StringBuilder();
            int[] state={};
            for(int i=0;i<state.length;i++) {
                ps.setInt(1,state[i]);
                ResultSet rs=ps.executeQuery();
                rs.next();
                int nb=rs.getInt(1);
                rs.close();
                sb.append(nb).append(':');
            }
            ps.close();
            pc.getProcess().setProcActivity(sb.toString());
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            try { conn.close(); } catch(Exception e) {}
        }
    }

	/**
	 * Broadcast all log to connected superviser instance.
	 * We make exception for callback to widget
	 */
	public synchronized void broadcast(String toSend) {
		// Empty or null input is ignored, so callers can pass the result of a state update that
		// changed nothing. Widget messages go to every running client and other messages only to
		// clients whose type is supervisor. A busy client gets the message queued for its own
		// thread to flush, and an idle one gets it written here. Clients that stopped or failed
		// are collected and removed after the loop, so the index loop is not disturbed.
		if(toSend==null||toSend.length()==0)
			return;
        boolean forWidget=isForWidget(toSend);
		boolean dbg=debug;
		if(debug && !toSend.startsWith("") && !toSend.startsWith("") && superviserList.size()>0)
			dbg=false;
		if(dbg) System.err.println(""+StringUtility.humanReadable(toSend)+""+forWidget);
		synchronized(superviserList) {
			ArrayList<Server> bad=new ArrayList<Server>();
			for(int i=0;i<superviserList.size();i++) {
				Server ms=superviserList.get(i);
				if(dbg) System.err.println("server "+i+" : type="+ms.type+" running="+ms.isRunning()+" busy="+ms.isBusy());
				// A client that has not sent TYPE has a null type and so gets only widget
				// messages; sendMessage itself drops non-service messages for clients that have
				// not logged in.
				if(forWidget || "supervisor".equals(ms.type)) {
					if(!ms.isRunning())
						bad.add(ms);
					else
						try {
							// A client stays busy during a multi-message reply (sendInit,
							// sendList), and queuing keeps broadcasts from landing between those
							// messages.
							if(ms.isBusy())
								ms.addMessage(toSend);
							else
								ms.sendMessage(toSend,false);
						} catch(Exception e) {
							if(dbg) System.err.println("error sending message to Superviser "+i+" : "+e.toString());
							// A failed write closes the client before it is dropped from the list.
							try { ms.close(); } catch(Exception ignore) {}
							bad.add(ms);
						}
				} else if(dbg)
					System.err.println("skipping...");
			}
			try {
				for(int i=0;i<bad.size();i++)
					superviserList.remove(bad.get(i));
			} catch(Exception ignore) {}
		}
	}

    // Returns false when the message starts with any of the listed prefixes and true otherwise;
    // broadcast uses the result to decide whether clients that are not supervisors receive it.
    private boolean isForWidget(String s) {
        if(s.startsWith("") ||
            s.startsWith("") ||
            s.startsWith("") ||
            s.startsWith("") ||
            s.startsWith("") ||
            s.startsWith("RMPROC:"))
            return false;
        return true;
    }

	/**
	 * Start the superviser.
	 */
	public synchronized void start() {
		// The thread is started before the host name is looked up; the name is used only in mail
		// notifications.
		thread.start();
		try {
			hostName=InetAddress.getLocalHost().getHostName();
		} catch(Throwable t) { t.printStackTrace(); }
		System.err.println("SuperviserLog started...");
	}

    // Builds the shared mail session from the first source available: the first SMTP resource
    // (host, port when positive, authentication when a user is set), then another pair of system
    // properties, then the standard mail.smtp.host, mail.smtp.port, mail.smtp.user and
    // mail.smtp.password properties. With none of them, the session has no host set. On failure
    // mailSession stays null, and the next notification tries again.
    private void setMailSession() {
        try {
            Properties props=new Properties();
            Authenticator auth=null;
            if(Manager.getInstance().getResources().getSmtp()!=null) {
                Smtp smtp=Manager.getInstance().getResources().getSmtp()[0];
                props.put("mail.smtp.host",smtp.getHost());
                if(smtp.getPort()>0)
                    props.put("mail.smtp.port",""+smtp.getPort());
                if(smtp.getUser()!=null && smtp.getUser().length()>0)
                    auth=new ContainerAuthenticator(smtp.getUser(),smtp.getPassword());
                if(debug)
                    System.err.println("setMailSession (from resources) : "+props.toString());
            } else if(System.getProperty("")!=null) {
                props.put("mail.smtp.host",System.getProperty(""));
                if(System.getProperty("")!=null)
                    props.put("mail.smtp.port",System.getProperty(""));
                if(debug)
                    System.err.println("setMailSession (from smtp-host) : "+props.toString());
            } else if(System.getProperty("mail.smtp.host")!=null) {
                props.put("mail.smtp.host",System.getProperty("mail.smtp.host"));
                if(System.getProperty("mail.smtp.port")!=null)
                    props.put("mail.smtp.port",System.getProperty("mail.smtp.port"));
                if(System.getProperty("mail.smtp.user")!=null &&
					System.getProperty("mail.smtp.password")!=null)
                    auth=new ContainerAuthenticator(
							System.getProperty("mail.smtp.user"),System.getProperty("mail.smtp.password"));
				if(debug)
					System.err.println("SL: setMailSession (from mail.smtp.host) : "+props.toString());
            }
            mailSession=Session.getInstance(props,auth);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Stop the superviser.
	 */
	public synchronized void stop() {
		// Closes every client, clears serve and closes the server socket so a blocked accept fails
		// at once; run then sees serve false and leaves its loop. The closed clients stay in
		// superviserList.
		System.err.println("SuperviserLog stopping...");
		for(int i=0;i<superviserList.size();i++) {
			Server mn=superviserList.get(i);
            try { mn.close(); } catch(Exception e) {}
        }
        serve=false;
		try { serverSocket.close(); } catch(Exception e) {}
		System.err.println("SuperviserLog stopped...");
    }
	/**
	 * Returns true if superviser isStopped
	 */
    public synchronized boolean isStopped() { return !serve; }

	/**
	 * The main thread for Superviser.
	 */
    public void run() {
        // Picks the system monitor by reflection and falls back to the JVM monitor when that class
        // cannot load or returns no snapshot. The process tree is built before the socket opens,
        // so it exists when the first client asks for it. If the port cannot be bound, the thread
        // ends and no client can connect.
        try {
			monitor=(Monitor)Class.forName("zenvizo.server.monitor.SysMonitor").newInstance();
			Snapshot snapshot=monitor.getSnapshot();
			if(snapshot==null)
				throw new Exception("error using SysMonitor...");
        } catch(Throwable th) {
			System.err.println(">>> SysMonitor no available - install Hyperic SIGAR API <<<");
			System.err.println(">>> "+th.toString()+" <<<");
			monitor=new JvmMonitor();
		}
		initialize(false);
		try {
			serverSocket=new ServerSocket(port);
			// The accept timeout turns accept into a periodic tick: each SocketTimeoutException
			// runs one housekeeping pass below.
			serverSocket.setSoTimeout(timeout);
		} catch(IOException e) {
			System.err.println("SuperviserLog error: cannot create socket on port "+port+" : "+e.getMessage());
			return;
		}
		//needed by Superviser
		System.setProperty("supervisor-port",""+port);

		System.err.println("SuperviserLog launched on port "+port);
        while(serve) {
			try {
				Socket socket=serverSocket.accept();
                // Each client gets its own Server thread, which is started before it is added to
                // the list.
                Server mn=new Server(socket);
                mn.start();
                superviserList.add(mn);
			} catch(SocketTimeoutException ste) {
				if(serve) {
					// Deferred tree updates run here, so they happen on this thread between
					// housekeeping steps.
					if(doUpdate) {
						doUpdate();
						doUpdate=false;
					}
					// Order of the pass: inactivity flags, the monitor snapshot with the activity
					// delta since the last tick, JMS entry counts, the server error count, then
					// history cleanup. The snapshot, JMS and count messages are sent only when
					// they changed.
					String toSend=updateProcessInactivity();
					broadcast(toSend);
					try {
						Snapshot snapshot=monitor.getSnapshot();
						snapshot.setActivity((int)serverActivity());
						toSend=snapshot.toString();
						if(!toSend.equals(lastMonitorState)) {
							lastMonitorState=toSend;
							broadcast(""+toSend);
						}
					} catch(Throwable ignore) { ignore.printStackTrace(); }
					toSend=getJmsEntries();
					if(!toSend.equals(lastJmsState)) {
						lastJmsState=toSend;
						broadcast(toSend);
					}
					if(serverErrors.size()!=previousServerErrorSize) {
						broadcast(""+serverErrors.size());
						previousServerErrorSize=serverErrors.size();
					}
					// Runs on every tick but returns at once until bpmMaintenanceTimeout has
					// passed.
					bpmMaintenance();
				} else
					break;
			} catch(Throwable t) {
				System.err.println("SuperviserLog error: "+t.toString());
				if(serve)
					continue;
				break;
			}
		}
	}

	// Sums the activity counters of all process cells, stores the new total and returns the growth
	// since the previous call, so totals of 120 and then 135 give 15. On failure the previous
	// delta is returned.
	private long serverActivity() {
		long now=System.currentTimeMillis();
		try {
			int total=0;
			for(Iterator<ProcessCell> it=map.values().iterator();it.hasNext();) {
				ProcessCell pc=it.next();
				total+=pc.getProcess().getActivity();
			}
			serverActivity=total-lastTotalActivity;
			lastTotalActivity=total;
			lastActivityTime=now;
			return serverActivity;
		} catch(Exception e) {
			e.printStackTrace();
			return serverActivity;
		}
	}

	// Runs at most once per bpmMaintenanceTimeout and calls cleanupHistory for every process in
	// processes on one shared connection, which is closed in finally. The time is recorded even
	// after a failure, so the next try waits a full interval.
	private void bpmMaintenance() {
		long now=System.currentTimeMillis();
		if(now<(lastBpmMaintenanceTime+bpmMaintenanceTimeout))
			return;
		int nbrec=0;
		Connection conn=null;
		try {
			conn=Manager.getInstance().getBpmConnection();
			for(Iterator it=processes.keySet().iterator();it.hasNext();) {
				String n=(String)it.next();
				ProcessCell pc=processes.get(n);
				nbrec+=cleanupHistory(now,pc,conn);
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try { conn.close(); } catch(Exception cx) {}
		}
		long t=System.currentTimeMillis()-now;
		lastBpmMaintenanceTime=now;
	}

	// Removes old instances of one BPM process from ZENVIZO_BPM_PROCESS as its description says
	// and returns the number of removals. Whole instances go by age (history duration) and by
	// count (history size) and are archived to a .sql file when archiving is on. Unless
	// delete-history is context, instance contexts are then removed the same way by context
	// duration and context size, without archiving. Instances are taken oldest START_T first, and
	// the oldest START_T removed is kept in t0 for the archive name.
	private int cleanupHistory(long now,ProcessCell pc,Connection conn) {
		int nbrow=0;
		try {
			FileOutputStream fos=null;
			File archive=null;
			// t0 starts at the largest long so the first removed START_T replaces it; it is used
			// only when at least one row was removed.
			long t0=Long.MAX_VALUE;
            if(pc.getProcessDescription().getArchive()) {
                String path;
                // The archive path may contain system property references, which are resolved
                // before use; without a path it defaults to <zenvizo.base>/backup/process.
                if(pc.getProcessDescription().getArchivePath()!=null)
                    path=StringUtility.parseSystemProperty(
                        pc.getProcessDescription().getArchivePath());
                else {
                    StringBuilder ss=new StringBuilder(System.getProperty("zenvizo.base"));
                    ss.append(File.separatorChar).append("backup");
                    ss.append(File.separatorChar).append("process");
                    path=ss.toString();
                }
                File dir=new File(path);
				if(!dir.exists()) dir.mkdirs();
				// The file is first named with the current time and renamed at the end with the
				// time range it covers.
				archive=new File(dir,pc.getProcessName()+'-'+
					archiveSdf.format(new Date(System.currentTimeMillis()))+".sql");
				fos=new FileOutputStream(archive);
			}
			Storage storage=new Storage(conn);
			if(pc.getProcessDescription().getHistoryDuration()>0) {
				Statement stmt=null;
				try {
					stmt=conn.createStatement();
					// This count is only printed; the select below does the work.
					StringBuilder sb=new StringBuilder("select count(*) from ZENVIZO_BPM_PROCESS");
					sb.append(" where PROC_NAME='").append(pc.getProcessName()).append("'");
					// The cut-off is now minus the duration: with now 1,000,000 and a duration of
					// 600,000 ms, instances that ended before 400,000 are removed.
					sb.append(" and END_T < ").append(now-pc.getProcessDescription().getHistoryDuration());
					ResultSet rs=stmt.executeQuery(sb.toString());
					if(rs.next()) {
						int nb=rs.getInt(1);
						System.err.println("Cleanup-History '"+
							pc.getProcessName()+"' : "+nb+" record found");
					}
					rs.close();
					stmt.close();
				} catch(SQLException sqle) {
					sqle.printStackTrace();
				}
				stmt=conn.createStatement();
				// Asks the driver to fetch the matching rows 10 at a time while the removals run.
				stmt.setFetchSize(10);
				StringBuilder sb=new StringBuilder("select SESSID,START_T from ZENVIZO_BPM_PROCESS");
				sb.append(" where PROC_NAME='").append(pc.getProcessName()).append("'");
				sb.append(" and END_T < ").append(now-pc.getProcessDescription().getHistoryDuration());
				sb.append(" order by START_T");
				ResultSet rs=stmt.executeQuery(sb.toString());
				while(rs.next()) {
					String id=rs.getString(1);
					long time=rs.getLong(2);
					if(time<t0) t0=time;
					// removeProcess writes the instance to the archive stream when one is open.
					storage.removeProcess(pc.getProcessName(),id,fos);
					++nbrow;
				}
				rs.close();
				stmt.close();
			}
			if(pc.getProcessDescription().getHistorySize()>0) {
				Statement stmt=conn.createStatement();
				stmt.setFetchSize(10);
				StringBuilder sb=new StringBuilder("select count(SESSID) from ZENVIZO_BPM_PROCESS");
				sb.append(" where PROC_NAME='").append(pc.getProcessName()).append("'");
				ResultSet rs=stmt.executeQuery(sb.toString());
				int rowIndex=0;
				if(rs.next())
					rowIndex=rs.getInt(1);
				rs.close();
				// Only the excess is removed, oldest first: with 120 instances and a history size
				// of 100, the 20 with the earliest START_T go.
				if(rowIndex>pc.getProcessDescription().getHistorySize()) {
					sb=new StringBuilder("select SESSID,START_T from ZENVIZO_BPM_PROCESS");
					sb.append(" where PROC_NAME='").append(pc.getProcessName()).append("'");
					sb.append(" order by START_T");
					// The same statement is reused for the second query after the count result set
					// is closed.
					rs=stmt.executeQuery(sb.toString());
					int nbToDelete=rowIndex-(int)pc.getProcessDescription().getHistorySize();
					for(int i=0;i<nbToDelete;i++) {
						if(!rs.next())
							break;
						String id=rs.getString(1);
						long time=rs.getLong(2);
						if(time<t0) t0=time;
						storage.removeProcess(pc.getProcessName(),id,fos);
						++nbrow;
					}
					rs.close();
				}
				stmt.close();
			}
			// In context mode the pass stops after whole-instance removal: the archive is deleted
			// when nothing was removed, otherwise renamed and queued, and the context rules below
			// are skipped.
			if("context".equals(pc.getProcessDescription().getDeleteHistory())) {
				if(fos!=null) {
					fos.flush();
					fos.close();
					if(nbrow==0) {
						archive.delete();
						return nbrow;
					}
					// The final name is process-<oldest start>-<now>.sql, with both times
					// formatted by archiveSdf.
					File f=new File(archive.getParentFile(),
						pc.getProcessName()+'-'+archiveSdf.format(new Date(t0))+'-'+
							archiveSdf.format(new Date(System.currentTimeMillis()))+".sql");
					archive.renameTo(f);
					synchronized(mutex) {
						archived.add(f);
					}
				}
				return nbrow;
			}
			// Context removal by age and by count. removeContext gets no stream, so nothing here
			// is archived, yet each removal is counted in nbrow.
			if(pc.getProcessDescription().getHistoryContextDuration()>0) {
				Statement stmt=conn.createStatement();
				stmt.setFetchSize(10);
				StringBuilder sb=new StringBuilder("select SESSID,START_T from ZENVIZO_BPM_PROCESS");
				sb.append(" where PROC_NAME='").append(pc.getProcessName()).append("'");
				sb.append(" and END_T < ").append(now-pc.getProcessDescription().getHistoryContextDuration());
				sb.append(" order by START_T");
				ResultSet rs=stmt.executeQuery(sb.toString());
				while(rs.next()) {
					String id=rs.getString(1);
					long time=rs.getLong(2);
					if(time<t0) t0=time;
					storage.removeContext(pc.getProcessName(),id);
					++nbrow;
				}
				rs.close();
				stmt.close();
			}
			if(pc.getProcessDescription().getHistoryContextSize()>0) {
				Statement stmt=conn.createStatement();
				stmt.setFetchSize(10);
				StringBuilder sb=new StringBuilder("select count(SESSID) from ZENVIZO_BPM_PROCESS");
				sb.append(" where PROC_NAME='").append(pc.getProcessName()).append("'");
				ResultSet rs=stmt.executeQuery(sb.toString());
				int rowIndex=0;
				if(rs.next())
					rowIndex=rs.getInt(1);
				rs.close();
				if(rowIndex>pc.getProcessDescription().getHistoryContextSize()) {
					sb=new StringBuilder("select SESSID,START_T from ZENVIZO_BPM_PROCESS");
					sb.append(" where PROC_NAME='").append(pc.getProcessName()).append("'");
					sb.append(" order by START_T");
					rs=stmt.executeQuery(sb.toString());
					int nbToDelete=rowIndex-(int)pc.getProcessDescription().getHistoryContextSize();
					for(int i=0;i<nbToDelete;i++) {
						if(!rs.next())
							break;
						String id=rs.getString(1);
						long time=rs.getLong(2);
						if(time<t0) t0=time;
						storage.removeContext(pc.getProcessName(),id);
						++nbrow;
					}
					rs.close();
				}
				stmt.close();
			}
			// An archive with nothing removed is deleted; otherwise it is renamed and queued under
			// mutex for maintenance to compress.
			if(fos!=null) {
				fos.flush();
				fos.close();
				if(nbrow==0)
					archive.delete();
				else {
					File f=new File(archive.getParentFile(),
						pc.getProcessName()+'-'+archiveSdf.format(new Date(t0))+'-'+
							archiveSdf.format(new Date(System.currentTimeMillis()))+".sql");
					archive.renameTo(f);
					synchronized(mutex) {
						archived.add(f);
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return nbrow;
	}

	/**
	 * Checkpoint the database if there is change in.
	 */
	public void maintenance() {
		// Compresses queued archives with gzip and deletes the originals, then empties the queue.
		// When maxBpmLogRowSize is positive, it trims this server's ZENVIZO_BPM_LOG rows and the
		// whole ZENVIZO_BPM_ALERT table to that many rows. When maxBpmLogHistory is positive, it
		// deletes rows older than that age from both tables. With defragBpmLogOnRotate it
		// defragments after any deletion. Last, stale archive databases are removed.
		for(int i=0;i<archived.size();i++) {
			try {
				File f=archived.get(i);
				// A failed compression keeps the original file, but the file still leaves the
				// queue below.
				File zip=new File(f.getParent(),f.getName()+"");
				ZipUtility.Gzip(f,zip);
				f.delete();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		synchronized(mutex) {
			archived=new ArrayList<File>();
		}
		try {
			int total=0;
			if(maxBpmLogRowSize>0) {
				Statement stmt=bpmConn.createStatement();
				// Rows are counted for this server only, matching the per-server delete below.
				ResultSet rs=stmt.executeQuery("select count(TIME) from ZENVIZO_BPM_LOG where SERVER_NAME='"+serverName+"'");
				int rowIndex=0;
				if(rs.next())
					rowIndex=rs.getInt(1);
				rs.close();
				if(debug) System.err.println("SuperviserLog: ZENVIZO_BPM_LOG: rowIndex="+rowIndex+" maxRowSize="+maxBpmLogRowSize);
				if(rowIndex>maxBpmLogRowSize) {
					StringBuffer sb=new StringBuffer("select TIME,SEQUENCE from ZENVIZO_BPM_LOG");
					sb.append(" where SERVER_NAME='").append(serverName).append("'");
					sb.append(" order by TIME");
					// The loop walks to the nbToDelete-th oldest row, and its TIME becomes the
					// cut-off. With 1,050 rows and a cap of 1,000, the 50th oldest TIME is taken
					// and strictly older rows are deleted, so rows sharing that TIME stay and a
					// little more than 1,000 rows may remain.
					int nbToDelete=rowIndex-maxBpmLogRowSize;
					rs=stmt.executeQuery(sb.toString());
					if(debug) System.err.println("SuperviserLog: ZENVIZO_BPM_LOG maxRowSize= "+sb.toString());
					long minDate=0;
					for(int i=0;i<nbToDelete;i++) {
						if(!rs.next())
							break;
						minDate=rs.getLong(1);
					}
					// only this server's rows, as counted above
					PreparedStatement del=bpmConn.prepareStatement("delete from ZENVIZO_BPM_LOG where TIME < ? and SERVER_NAME=?");
					del.setLong(1,minDate);
					del.setString(2,serverName);
					total+=del.executeUpdate();
					del.close();
					rs.close();
				}
				// The alert table is counted across all servers, not per server.
				rs=stmt.executeQuery("select count(TIME) from ZENVIZO_BPM_ALERT");
				rowIndex=0;
				if(rs.next())
					rowIndex=rs.getInt(1);
				rs.close();
				if(debug) System.err.println("SuperviserLog: ZENVIZO_BPM_ALERT: rowIndex="+rowIndex+" maxRowSize="+maxBpmLogRowSize);
				if(rowIndex>maxBpmLogRowSize) {
					StringBuffer sb=new StringBuffer("select TIME from ZENVIZO_BPM_ALERT");
					sb.append(" order by TIME");
					int nbToDelete=rowIndex-maxBpmLogRowSize;
					rs=stmt.executeQuery(sb.toString());
					if(debug) System.err.println("SuperviserLog: ZENVIZO_BPM_ALERT maxRowSize= "+sb.toString());
					long minDate=0;
					for(int i=0;i<nbToDelete;i++) {
						if(!rs.next())
							break;
						minDate=rs.getLong(1);
					}
					total+=deleteRows(bpmConn,"ZENVIZO_BPM_ALERT",minDate);
					rs.close();
				}
				stmt.close();
			}
			if(maxBpmLogHistory>0) {
				// Age limit: with maxBpmLogHistory at 86,400,000, rows older than one day are
				// deleted from both tables.
				long minDate=System.currentTimeMillis()-maxBpmLogHistory;
				if(debug) System.err.println("SuperviserLog: maxHistory "+minDate);
				total+=deleteRows(bpmConn,"ZENVIZO_BPM_LOG",minDate);
				total+=deleteRows(bpmConn,"ZENVIZO_BPM_ALERT",minDate);
			}
			if(defragBpmLogOnRotate && total>0) {
				// Runs only when something was deleted in this pass.
				Statement stmt=bpmConn.createStatement();
				stmt.execute("CHECKPOINT DEFRAG");
				if(debug) System.err.println("\tDEFRAG");
				stmt.close();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Not forced, so archive databases used within the last hour are kept.
		deleteArchiveDatabase(false);
	}

	// Cleans <zenvizo.base>/tmp/archive, where each .data file marks an archive database whose
	// files share its base name. Without force, each database is opened and the last access time
	// is read from the second column of its ARCHIVE_INFO row; the database is shut down and its
	// files deleted once that time is more than an hour old, and a missing time keeps it. With
	// force the files are deleted without opening anything. An error on one database is swallowed,
	// so the scan goes on.
	public static void deleteArchiveDatabase(boolean force) {
		StringBuffer sb=new StringBuffer(System.getProperty("zenvizo.base"));
		sb.append(File.separatorChar).append("tmp");
		sb.append(File.separatorChar).append("archive");
		File baseDir=new File(sb.toString());
		// listFiles returns null when the folder does not exist, and then there is nothing to
		// clean.
		File[] files=baseDir.listFiles();
		if(files==null)
			return;
		boolean noYet=true;
		long now=System.currentTimeMillis();
		String[] ext={"data","script","log","properties","","backup"};
		Connection conn=null;
		Statement stmt=null;
        ResultSet rs=null;
		long lastAccess=0;
		String name=null;
		for(int i=0;i<files.length;i++) {
			try {
				if(files[i].getName().endsWith(".data")) {
					int dot=files[i].getName().lastIndexOf('.');
					name=files[i].getName().substring(0,dot);
					if(!force) {
						// The driver class is loaded once, for the first database that needs
						// opening.
						if(noYet) {
							Class.forName("").newInstance();
							noYet=false;
						}
						File base=new File(files[i].getParentFile(),name);
						conn=DriverManager.getConnection(""+base.getAbsolutePath());
            			stmt=conn.createStatement();
                        rs=stmt.executeQuery("select * from ARCHIVE_INFO");
                        lastAccess=0;
                        if(rs.next()) {
                            rs.getString(1);
                            lastAccess=rs.getLong(2);
                        }
                        rs.close();
                    }
					// The database is kept when no access time was found or when lastAccess plus
					// 3,600,000 ms is not yet past: with a last access at 10:00 it is kept at
					// 10:45 and deleted at 11:30.
					if(!force && (lastAccess==0 || lastAccess+3600000>=now)) {
						if(!force)
							conn.close();
					} else {
						if(!force) {
							// SHUTDOWN closes the database before its files are deleted.
							stmt.execute("SHUTDOWN");
							conn.close();
						}
						// Each companion file with one of the listed extensions is deleted when it
						// exists.
						for(int ii=0;ii<ext.length;ii++) {
							File f=new File(baseDir,name+"."+ext[ii]);
							if(f.exists())
								f.delete();
						}
					}
				}
			} catch(Exception e) {
			}
		}
	}

	// Deletes the rows with TIME strictly before minDate from the given table and returns how many
	// went; the date is formatted only for debug output.
	private int deleteRows(Connection conn,String table,long minDate) throws SQLException {
		if(debug) System.err.println("\tDeleteRows in '"+table+"' for "+sdf.format(new Date(minDate)));
		StringBuffer sb=new StringBuffer("delete from ");
		sb.append(table).append(" where TIME < ").append(minDate);
		Statement stmt=conn.createStatement();
		int i=stmt.executeUpdate(sb.toString());
		if(debug && i!=0) System.err.println("\t"+i+" item deleted in "+table+" table");
		stmt.close();
		return i;
	}

	/**
	 * Return a string containing all info for each destination (or gateways).
	 */
	private String getJmsEntries() {
		// Lists every broker destination as name, form feed and message count, with entries
		// separated by \001. run compares the result with the last one sent, and sendInit sends it
		// to new clients. Without a broker only the initial text is returned, and a failure
		// returns what was built so far.
		StringBuilder sb=new StringBuilder("");
		try {
			if(Manager.getInstance().getFsBroker()==null) {
				return sb.toString();
			}
			Map<String,Integer> map=Manager.getInstance().getFsBroker().getAdminRem().getEntriesNumber();
			for(Iterator<String> it=map.keySet().iterator();it.hasNext();) {
				if(sb.length()>4)
					sb.append('\001');
				String s=it.next();
				Integer nb=map.get(s);
				sb.append(s).append('\f').append(nb);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

    // Rebuilds the three process maps from the deployed modules into new maps and replaces each
    // map whole at the end. With copyStates, the counters and flags of the previous cell with the
    // same canonical name are carried over; the reload command uses this. If listing fails midway,
    // the installed maps hold only the cells built before the failure.
    public void initialize(boolean copyStates) {
        System.err.println("SuperviserLog.initialize("+copyStates+")");
        HashMap<String,ProcessCell> tmp=new HashMap<String,ProcessCell>();
        HashMap<String,ProcessCell> tmpjndi=new HashMap<String,ProcessCell>();
        HashMap<String,ProcessCell> tmpproc=new HashMap<String,ProcessCell>();
        try {
            ArrayList<String> l=listProcess();
            for(int i=0;i<l.size();i++) {
				if(debug)
					System.err.println("--> SuperviserLog: init PROCESS ["+l.get(i)+"]");
                ProcessCell pc=getProcessCell(l.get(i));
                if(copyStates) {
                    ProcessCell oldPc=map.get(l.get(i));
                    if(oldPc!=null)
                        pc.copyStates(oldPc);
                }
                tmp.put(l.get(i),pc);
                // A second cell with the same JNDI name or process name replaces the first in
                // jndiNames or processes, while map keeps both under their canonical names.
                tmpjndi.put(pc.getProcess().getJndiName(),pc);
                if(pc.getProcessName()!=null && pc.getProcessName().length()>0)
                    tmpproc.put(pc.getProcessName(),pc);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        map=tmp;
        jndiNames=tmpjndi;
        processes=tmpproc;
        printList();
    }

    // Debug-only dump of the keys of the three maps.
    private void printList() {
        if(debug) {
            System.err.println("--> SuperviserLog: map");
            for(Iterator it=map.keySet().iterator();it.hasNext();) {
                String n=(String)it.next();
                System.err.println("\t["+n+"]");
            }
            System.err.println("--> SuperviserLog: jndiNames");
            for(Iterator it=jndiNames.keySet().iterator();it.hasNext();) {
                String n=(String)it.next();
                System.err.println("\t["+n+"]");
            }
            System.err.println("--> SuperviserLog: processes");
            for(Iterator it=processes.keySet().iterator();it.hasNext();) {
                String n=(String)it.next();
                System.err.println("\t["+n+"]");
            }
        }
    }

	/**
	 * Synchronizes the process map with the deployed modules and broadcasts
	 * added, updated and removed processes.
	 */
	private void doUpdate() {
		// Cells are built fresh for every listed name. A new name is added and announced, and a
		// changed cell takes over the counters and flags of the old one before replacing it, while
		// an unchanged cell keeps its existing object. Names no longer listed are collected first
		// and removed afterwards, so the key iterator is not invalidated.
		if(debug)
			System.err.println("--> SuperviserLog.update");
		try {
			ArrayList<String> tmp=listProcess();
			for(int i=0;i<tmp.size();i++) {
                String name=tmp.get(i);
                ProcessCell pc=getProcessCell(name);
                ProcessCell old;
                if((old=map.get(name))==null) {
					if(debug)
						System.err.println("--> SuperviserLog: add PROCESS ["+name+"]");
                    map.put(name,pc);
                    jndiNames.put(pc.getProcess().getJndiName(),pc);
                    if(pc.getProcessName()!=null && pc.getProcessName().length()>0)
                        processes.put(pc.getProcessName(),pc);
					// New cells are announced with their full serialized state.
					broadcast(""+pc.save()+"");
				} else if(!pc.isEqual(old)) {
					pc.copyStates(old);
					if(debug)
						System.err.println("--> SuperviserLog: update PROCESS ["+name+"]");
					// The broadcast uses the new cell after copyStates, so clients get the
					// carried-over state.
					broadcast(""+pc.save()+"");
                    map.put(name,pc);
                    jndiNames.put(pc.getProcess().getJndiName(),pc);
                    if(pc.getProcessName()!=null && pc.getProcessName().length()>0)
                        processes.put(pc.getProcessName(),pc);
				}
			}
            HashMap<String,ProcessCell> toBeRemove=new HashMap<String,ProcessCell>();
			for(Iterator<String> it=map.keySet().iterator();it.hasNext();) {
                String n=it.next();
                ProcessCell pc=map.get(n);
                boolean found=false;
				for(int i=0;i<tmp.size();i++) {
					String name=tmp.get(i);
					if(n.equals(name)) {
                        found=true;
                        break;
                    }
                }
                if(!found) {
                    toBeRemove.put(n,pc);
				}
			}
            for(Iterator<String> it=toBeRemove.keySet().iterator();it.hasNext();) {
                String n=it.next();
				if(debug)
					System.err.println("--> SuperviserLog: remove PROCESS ["+n+"] ("+toBeRemove.get(n)+")");
                ProcessCell pc=map.remove(n);
                jndiNames.remove(pc.getProcess().getJndiName());
                if(pc.getProcessName()!=null && pc.getProcessName().length()>0)
                    processes.remove(pc.getProcessName());
				// Removal notice; isForWidget sends RMPROC: messages only to supervisor clients.
				broadcast("RMPROC:"+n);
            }
            printList();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	// Entry point for every log event, serialized on this object's monitor together with broadcast
	// and the other synchronized methods. A null record is the stop signal. An event is dropped
	// unless it passes the filters and matches the list below. The branches after that are tried
	// in order and the first match wins, so a call event that carries an error is counted as a
	// call and is not handled by setError.
	public synchronized void logMessage(LogMessageEvent lme) {
		boolean found=false;
		LogEvent record=lme.getRecord();
        if(record==null) {
            System.err.println("SupervisorLog got stopping message...");
            stop();
            return;
        }
        // The filters of the log base class can drop the event before any state changes.
        if(!checkFilters(record))
            return;
        Object error=record.get("error");
		// Only these messages, event names and levels, or any event with an error, are handled,
		// and call and end events of ejbCreate() and ejbRemove() are left out. A transient-level
		// event gets through only when another condition holds, such as a carried error.
		if("no-activity-timeout-reached".equals(record.getMessage()) ||
			"no-activity-timeout-release".equals(record.getMessage()) ||
			"jam-point-reached".equals(record.getMessage()) ||
			"jam-point-release".equals(record.getMessage()) ||
			"resource-error".equals(record.getEventName()) ||
			"reload".equals(record.getEventName()) ||
			("call".equals(record.getEventName()) && !"ejbCreate()".equals(record.get("method")) && !"ejbRemove()".equals(record.get("method"))) ||
			("end".equals(record.getEventName()) && !"ejbCreate()".equals(record.get("method")) && !"ejbRemove()".equals(record.get("method"))) ||
			"".equals(record.getEventName()) ||
			"start-ejb".equals(record.getEventName()) ||
			"".equals(record.getEventName()) ||
			"start-jms".equals(record.getEventName()) ||
			"stop-timer".equals(record.getEventName()) ||
			"start-timer".equals(record.getEventName()) ||
			"".equals(record.getEventName()) ||
			"start-jca".equals(record.getEventName()) ||
			"start-destination".equals(record.getEventName()) ||
			"stop-destination".equals(record.getEventName()) ||
			"start-gw".equals(record.getEventName()) ||
			"stop-gw".equals(record.getEventName()) ||
			"reset-gw".equals(record.getEventName()) ||
			"connection-granted".equals(record.getEventName()) ||
			"destination-granted".equals(record.getEventName()) ||
			"recovery-execution".equals(record.getEventName()) ||
			"superviser".equals(record.getEventName()) ||
			"error".equals(record.getEventLevel()) ||
			"warning".equals(record.getEventLevel()) ||
			"user".equals(record.getEventLevel()) ||
			error!=null)
			found=true;
		if(!found)
			return;
		if(debug) {
            System.err.println("-- SuperviserLog.logMessage -----------------");
			System.err.println(record);
            System.err.println("---------------------------------------------"); 
        }
		String toSend=null;
		try {
			// A call adds one activity to the cell whose canonical name is application/name. If
			// that cell was inactive, the inactive period goes to its info history, the flag
			// clears and a reactivation message is sent. A call whose name is not a canonical name
			// is matched by JNDI name in addCall.
			if("call".equals(record.getEventName())) {
				String n=record.get("application")+"/"+record.getName();
				ProcessCell pc=map.get(n);
				if(pc!=null) {
					pc.getProcess().setActivity(pc.getProcess().getActivity()+1);
					if(pc.getProcess().getFirstUse()==0)
						pc.getProcess().setFirstUse(record.getTime());
					pc.getProcess().setLastUse(record.getTime());
					if(pc.getProcess().isInactive()) {
                        pc.getProcess().addInfo(pc.getProcess().getInactiveTime()+
                            "#inactive until "+record.getTime());
						pc.getProcess().setInactive(false);
						pc.getProcess().setInactiveTime(0);
						StringBuffer sb=new StringBuffer();
						sb.append(pc.getApplicationName()).append('\f');
						sb.append(pc.getProcess().getName());
						sb.append("").append(record.getTime());
						toSend=sb.toString();
					}
				} else
					addCall(record);
			} else if("end".equals(record.getEventName()) && error==null) {
				// A clean end clears a process error: the cell is looked up by JNDI name first,
				// then by canonical name. The cleared error goes to the info history, and
				// invisible EJB cells in error are cleared with it. Ends of other beans go to
				// foundEnd.
				ProcessCell pc=jndiNames.get(record.getName());
                if(pc==null)
                    pc=map.get(record.get("application")+"/"+record.getName());
				if(pc!=null) {
					if(pc.getProcess().isInError()) {
						if(pc.getProcess().getErrorTime()!=0)
							pc.getProcess().addInfo(pc.getProcess().getErrorTime()+
								"#"+pc.getProcess().getErrorCause());
						pc.getProcess().setInError(false);
						pc.getProcess().setErrorTime(0);
						pc.getProcess().setErrorCause(null);
						for(int i=0;pc.getEjb()!=null && i<pc.getEjb().length;i++) {
							if(pc.getEjb()[i].isInvisible() && pc.getEjb()[i].isInError()) {
								pc.getEjb()[i].setInError(false);
								pc.getEjb()[i].setErrorTime(0);
								pc.getEjb()[i].setErrorCause(null);
							}
						}
						StringBuffer sb=new StringBuffer();
						sb.append(pc.getApplicationName()).append('\f');
						sb.append(pc.getProcess().getName());
						sb.append("");
						toSend=sb.toString();
					}
				} else
					toSend=foundEnd(record);
			} else if("recovery-execution".equals(record.getEventName()) && error==null) {
				// Recovery message format: RECOVER:<name>\f<id>\f<method>.
				StringBuffer sb=new StringBuffer("RECOVER:");
				sb.append(record.getName());
				sb.append('\f').append(record.getId());
				sb.append('\f').append(record.get("method"));
				toSend=sb.toString();
			} else if("no-activity-timeout-reached".equals(record.getMessage())) {
				toSend=setNoActivity(record);
			} else if("no-activity-timeout-release".equals(record.getMessage())) {
				toSend=resetNoActivity(record);
			} else if("jam-point-reached".equals(record.getMessage())) {
				toSend=setJam(record);
			} else if("jam-point-release".equals(record.getMessage())) {
				toSend=resetJam(record);
			} else if("connection-granted".equals(record.getEventName())) {
				// Each granted connection adds one activity to every JCA cell named like the
				// event, either by full name or by the alternative name built from the application
				// name and the last path segment of the connector name.
				for(Iterator it=map.keySet().iterator();it.hasNext();) {
					String n=(String)it.next();
					ProcessCell pc=map.get(n);
					for(int i=0;pc.getConnector()!=null && i<pc.getConnector().length;i++) {
						JcaCell jc=pc.getConnector()[i];
                        String altName=jc.getName();
                        try {
                            altName=""+pc.getApplicationName()+"/"+
                                jc.getName().substring(jc.getName().lastIndexOf("/")+1);
                        } catch(Exception ignore) {}
						if(jc.getName().equals(record.getName()) ||
							altName.equals(record.getName()))
							jc.setActivity(jc.getActivity()+1);
					}
				}
			} else if("destination-granted".equals(record.getEventName())) {
				// The event id may carry a suffix after ':'; only the part before it is compared,
				// so "Orders:42" matches the destination "Orders".
				String dest=record.getId();
				if(dest.indexOf(':')!=-1)
					dest=dest.substring(0,dest.indexOf(':'));
				for(Iterator it=map.keySet().iterator();it.hasNext();) {
					String n=(String)it.next();
					ProcessCell pc=map.get(n);
					for(int i=0;pc.getDestination()!=null && i<pc.getDestination().length;i++) {
						DestinationCell dc=pc.getDestination()[i];
						if(dest.equals(dc.getDestination()))
							dc.setActivity(dc.getActivity()+1);
					}
				}
			} else if("reload".equals(record.getEventName())) {
				// Reloading an application rebuilds the cells of its entry points and replaces
				// them in map under their canonical names; jndiNames and processes keep the
				// earlier cells until initialize or doUpdate runs.
				if("application".equals(record.get("module"))) {
					String app=(String)record.get("parameter");
					ArrayList l=getMain("apps/"+app);
					StringBuffer sb=new StringBuffer();
					for(int i=0;i<l.size();i++) {
						if(debug)
							System.err.println("--> SuperviserLog: RELOAD "+l.get(i));
						try {
							ProcessCell pc=getProcessCell((String)l.get(i));
							ProcessCell old=map.get(pc.getCanonicalName());
							map.put(pc.getCanonicalName(),pc);
							sb.append("").append(pc.save()).append("");
						} catch(Exception ignore) {}
					}
					toSend=sb.toString();
				}
			} else if(record.getEventName().startsWith("start-") ||
				record.getEventName().startsWith("stop-") ||
				record.getEventName().startsWith("reset-")) {
				toSend=setStartStopReset(record);
			} else if("user".equals(record.getEventLevel()) || "transient".equals(record.getEventLevel())) {
				boolean alert="user".equals(record.getEventLevel());
				String proc=(String)record.get("application");
				ProcessCell pc=processes.get(proc);
				if(pc!=null) {
					logProcessEvent(record,pc,true);
					if(pc.getLog()!=null && record.get("process-version")!=null) {
						pc.getLog().setActivity(pc.getLog().getActivity()+1);
						StringBuilder sb=new StringBuilder();
						sb.append(pc.getApplicationName()).append('\f');
						sb.append(pc.getProcess().getName()).append('\f');
						if("".equals(record.get("object-id"))) {
							if("".equals(record.get("sub-module")))
								sb.append("");
							else if("exec".equals(record.get("sub-module")))
								sb.append("B-stats");
							else
								sb.append("").append(record.get("sub-module"));
							sb.append('\f').append(record.getEventName());
							Iterator it=record.entrySet().iterator();
							while(it.hasNext()) {
								Map.Entry ent=(Map.Entry)it.next();
								if(((String)ent.getKey()).startsWith("")) {
									String msg=((String)ent.getKey()).substring(3);
									sb.append('\f').append(msg).append("").append(ent.getValue());
								}
							}
						} else {
							sb.append("");
							sb.append("");
							sb.append('\f').append(record.getTime());
							sb.append('\f').append(record.getEventName());
							// The same parallel alert/cause matching as in logProcessEvent, here
							// adding each pair to the message.
							for(int i=0;i<pc.getLog().getCauseName().length;i++) {
								String s;
								if(pc.getLog().getAlertName()[i].equals(record.getEventName()) &&
									(s=(String)record.get(""+pc.getLog().getCauseName()[i]))!=null) {
									sb.append('\f').append(pc.getLog().getCauseName()[i]);
									sb.append("").append(s);
								}
							}
						}
						toSend=sb.toString();
					}
				}
			} else if(error!=null||"error".equals(record.getEventLevel())) {
				toSend=setError(record);
				ProcessCell pc=null;
				String proc=(String)record.get("application");
				if(proc!=null)
					pc=processes.get(proc);
				else {
					String s=record.getName();
                    if(s!=null) {
                        int us=s.indexOf('_');
                        if(us!=-1) {
                            proc=s.substring(0,us);
                            pc=processes.get(proc);
                            record.put("application",proc);
                        }
                    }
				}
				if(pc!=null) {
					logProcessEvent(record,pc,false);
				}
			} else if("warning".equals(record.getEventLevel())) {
				ProcessCell pc=null;
				String proc=(String)record.get("application");
				if(proc!=null)
					pc=processes.get(proc);
				else {
					String s=record.getName();
                    int us=s.indexOf('_');
                    if(us!=-1) {
                        proc=s.substring(0,us);
                        pc=processes.get(proc);
                        record.put("application",proc);
                    }
				}
				if(pc!=null)
					logProcessEvent(record,pc,false);
			}
			// A null or empty toSend sends nothing.
			broadcast(toSend);
		} catch(Exception e) {
			e.printStackTrace();
            System.err.println("on record : "+record);
		}
	}

	// 'i' is the inactivity flag of a destination cell.
	private String setNoActivity(LogEvent le) {
		return setDestinationFlag('i',true,le);
	}

	// Clears the inactivity flag that setNoActivity set.
	private String resetNoActivity(LogEvent le) {
		return setDestinationFlag('i',false,le);
	}

	// 'f' is the full (jam point) flag of a destination cell.
	private String setJam(LogEvent le) {
		return setDestinationFlag('f',true,le);
	}

	// Clears the full flag that setJam set.
	private String resetJam(LogEvent le) {
		return setDestinationFlag('f',false,le);
	}

	// Sets or clears one flag on every destination cell, in every process, whose destination name
	// equals the event name. The flag time is updated on every matching event, but a message line
	// is added only when the flag actually changes, and clearing a set flag records the period in
	// the cell's info history. Each matching cell of a set event calls checkNotify; the flag
	// letter passed as error text is used there only when the event itself carries an error.
	private String setDestinationFlag(char what,boolean flag,LogEvent le) {
		String name=le.getName();
		long t=le.getTime();
		StringBuffer sb=new StringBuffer();
		for(Iterator it=map.keySet().iterator();it.hasNext();) {
			String n=(String)it.next();
			ProcessCell pc=map.get(n);
			for(int i=0;pc.getDestination()!=null && i<pc.getDestination().length;i++) {
				DestinationCell dc=pc.getDestination()[i];
				if(name.equals(dc.getDestination())) {
					boolean something=false;
					if(what=='i') {
						if(dc.isInactive() && !flag)
							dc.addInfo(dc.getInactiveTime()+
								"#inactive until "+t);
						something=(flag!=dc.isInactive());
						dc.setInactive(flag);
						dc.setInactiveTime(t);
					} else if(what=='f') {
						if(dc.isFull() && !flag)
							dc.addInfo(dc.getFullTime()+
								"#full until "+t);
						something=(flag!=dc.isFull());
						dc.setFull(flag);
						dc.setFullTime(t);
					}
					if(something) {
						if(sb.length()>0)
							sb.append("\n");
						sb.append(pc.getApplicationName()).append('\f');
						sb.append(pc.getProcess().getName());
						// Message line: application \f process, the cell index and name, then
						// flag=1 or 0 and the time; lines for several cells are joined by
						// newlines.
						sb.append("").append(i).append(":").append(dc.getName()).append('\f');
						sb.append(what).append("=").append(flag?"1":"0");
						sb.append("\f").append(t);
					}
					if(flag)
						checkNotify(pc,""+what,le);
				}
			}
		}
		return sb.toString();
	}

	// Marks the cells hit by an error event and returns one message line per marked cell, or an
	// empty string. The error text is reduced to its first line and cut at the first tab; when the
	// event has no error text, error stays null. End events mark the process whose application and
	// JNDI name match, or else the matching EJB cells of that process, where an invisible EJB also
	// puts its process in error. Other events are routed by module and name below.
	private String setError(LogEvent record) {
		String error="";
		try {
			error=(String)record.get("error");
			LineNumberReader lnr=new LineNumberReader(new StringReader(error));
			error=lnr.readLine();
			int tab=error.indexOf('\t');
			if(tab!=-1) error=error.substring(0,tab);
		} catch(Exception ignore) {
		}
		StringBuffer sb=new StringBuffer();
		if("end".equals(record.getEventName())) {
			for(Iterator it=map.keySet().iterator();it.hasNext();) {
				String n=(String)it.next();
				ProcessCell pc=map.get(n);
				boolean found=false;
				if(pc.getApplicationName().equals(record.get("application")) &&
					pc.getProcess().getJndiName().equals(record.getName())) {
					pc.getProcess().setInError(true);
					pc.getProcess().setErrorTime(record.getTime());
					pc.getProcess().setErrorCause(error);
					found=true;
					if(sb.length()>0)
						sb.append("\n");
					sb.append(pc.getApplicationName()).append('\f');
					sb.append(pc.getProcess().getName());
					sb.append("");
					sb.append("");
					sb.append('\f').append(record.getTime());
					sb.append('\f').append(error);
					String activity="?";
					if(error.indexOf("zenvizo.process.FaultException")!=-1) {
						int deb=error.lastIndexOf('(');
						int fin=error.lastIndexOf(')');
						if(deb!=-1 && fin!=-1)
							activity=error.substring(deb+1,fin);
					}
				}
				for(int i=0;!found && pc.getEjb()!=null && i<pc.getEjb().length;i++) {
                    EjbCell ec=pc.getEjb()[i];
					if(ec.getJndiName().equals(record.getName())) {
						if(ec.isInvisible()) {
							ec.setInError(true);
							ec.setErrorTime(record.getTime());
							ec.setErrorCause(error);
							pc.getProcess().setInError(true);
							pc.getProcess().setErrorTime(record.getTime());
							pc.getProcess().setErrorCause(error);
							if(sb.length()>0)
								sb.append("\n");
							sb.append(pc.getApplicationName()).append('\f');
							sb.append(pc.getProcess().getName());
							sb.append("");
							sb.append("");
							sb.append('\f').append(record.getTime());
							sb.append('\f').append(error);
						} else {
							ec.setInError(true);
							ec.setErrorTime(record.getTime());
							ec.setErrorCause(error);
							if(sb.length()>0)
								sb.append("\n");
							sb.append(pc.getApplicationName()).append('\f');
							sb.append(pc.getProcess().getName());
							sb.append("").append(i).append(":").append(ec.getName());
							sb.append("");
							sb.append('\f').append(record.getTime());
							sb.append('\f').append(error);
						}
					}
				}
			}
		} else if(!"resource-error".equals(record.getEventName()) &&
			!"connection-error".equals(record.getEventName())) {
			// Destination errors mark every destination cell whose destination equals the event
			// name or its queue value.
			if("jeefs".equals(record.getEventModule())) {
                for(Iterator it=map.keySet().iterator();it.hasNext();) {
                    String n=(String)it.next();
                    ProcessCell pc=map.get(n);
                    for(int i=0;pc.getDestination()!=null && i<pc.getDestination().length;i++) {
                        DestinationCell dc=pc.getDestination()[i];
                        if(dc.getDestination()!=null &&
                                (dc.getDestination().equals(record.getName()) ||
                                dc.getDestination().equals(record.get("queue")))) {
                            dc.setInError(true);
                            dc.setErrorTime(record.getTime());
                            dc.setErrorCause(error);
                            if(sb.length()>0)
                                sb.append("\n");
                            sb.append(pc.getApplicationName()).append('\f');
                            sb.append(pc.getProcess().getName());
                            sb.append("").append(i).append(":").append(dc.getName());
                            sb.append("");
                            sb.append('\f').append(record.getTime());
                            sb.append('\f').append(error);
                        }
                    }
                }
			} else if("jeefs-gw".equals(record.getEventModule())) {
                for(Iterator it=map.keySet().iterator();it.hasNext();) {
                    String n=(String)it.next();
                    ProcessCell pc=map.get(n);
                    for(int i=0;pc.getDestination()!=null && i<pc.getDestination().length;i++) {
                        DestinationCell dc=pc.getDestination()[i];
                        if(dc.getGateway()!=null &&
                                dc.getGateway().getName().equals(record.getName())) {
                            boolean old=dc.getGateway().isInError();
                            dc.getGateway().setInError(true);
                            dc.getGateway().setErrorTime(record.getTime());
                            dc.getGateway().setErrorCause(error);
                            if(!old) {
                                if(sb.length()>0)
                                    sb.append("\n");
                                sb.append(pc.getApplicationName()).append('\f');
                                sb.append(pc.getProcess().getName());
                                sb.append("").append(i).append(":").append(dc.getName());
                                sb.append("");
                                sb.append('\f').append(record.getTime());
                                sb.append('\f').append(error);
                                String file=(String)record.get("file");
                                if(file!=null)
                                    sb.append(" (file ").append(file).append(")");
                            }
                        }
                    }
                }
			} else if("server".equals(record.getEventName()) || "ejb-lookup-error".equals(record.getEventName()) ||
                    "environment-error".equals(record.getEventName()) ||
                    "data-source-error".equals(record.getEventName()) ||
                    "security".equals(record.getEventModule())||
                    "module-error".equals(record.getEventName())) {
                String key=record.getEventName()+"/"+record.getEventModule()+
                    "/"+record.getMessage()+"/"+record.getName();
                LogEvent rec=serverErrors.get(key);
                if(rec==null) {
                    rec=(LogEvent)record.clone();
                    rec.put("error",error);
                    if(rec.get("linked-error")!=null)
                        rec.remove("linked-error");
                    // A first occurrence starts at repeat 1; later ones only raise the count of
                    // the stored copy, which keeps its first text and time.
                    rec.setRepeat(1);
                } else
                    rec.setRepeat(rec.getRepeat()+1);
                serverErrors.put(key,rec);
            }
		} else if(record.getName().startsWith("")) {
            for(Iterator it=map.keySet().iterator();it.hasNext();) {
                String n=(String)it.next();
                ProcessCell pc=map.get(n);
                for(int i=0;pc.getDestination()!=null && i<pc.getDestination().length;i++) {
                    DestinationCell dc=pc.getDestination()[i];
                    if(dc.getDestination().equals(record.getName()) ||
                            dc.getDestination().equals(record.get("queue"))) {
                        dc.setInError(true);
                        dc.setErrorTime(record.getTime());
                        dc.setErrorCause(error);
                        if(sb.length()>0)
                            sb.append("\n");
                        sb.append(pc.getApplicationName()).append('\f');
                        sb.append(pc.getProcess().getName());
                        sb.append("").append(i).append(":").append(dc.getName());
                        sb.append("");
                        sb.append('\f').append(record.getTime());
                        sb.append('\f').append(error);
                    }
                }
            }
        } else if(record.getName().startsWith("")) {
            for(Iterator it=map.keySet().iterator();it.hasNext();) {
                String n=(String)it.next();
                ProcessCell pc=map.get(n);
                for(int i=0;pc.getConnector()!=null && i<pc.getConnector().length;i++) {
                    JcaCell jc=pc.getConnector()[i];
                    String altName=jc.getName();
                    try {
                        altName=""+pc.getApplicationName()+"/"+
                            jc.getName().substring(jc.getName().lastIndexOf("/")+1);
                    } catch(Exception ignore) {}
                    if(jc.getName().equals(record.getName()) ||
                            altName.equals(record.getName())) {
                        jc.setInError(true);
                        jc.setErrorTime(record.getTime());
                        jc.setErrorCause(error);
                        if(sb.length()>0)
                            sb.append("\n");
                        sb.append(pc.getApplicationName()).append('\f');
                        sb.append(pc.getProcess().getName());
                        sb.append("").append(i).append(":").append(jc.getName());
                        sb.append("");
                        sb.append('\f').append(record.getTime());
                        sb.append('\f').append(error);
                    }
                }
            }
        } else if(record.getName().startsWith("service/")) {
            for(Iterator it=map.keySet().iterator();it.hasNext();) {
                String n=(String)it.next();
                ProcessCell pc=map.get(n);
                for(int i=0;pc.getWebService()!=null && i<pc.getWebService().length;i++) {
                    WebCell wc=pc.getWebService()[i];
                    if(wc.getName().equals(record.getName())) {
                        wc.setInError(true);
                        wc.setErrorTime(record.getTime());
                        wc.setErrorCause(error);
                        if(sb.length()>0)
                            sb.append("\n");
                        sb.append(pc.getApplicationName()).append('\f');
                        sb.append(pc.getProcess().getName());
                        sb.append("").append(i).append(":").append(wc.getName());
                        sb.append("");
                        sb.append('\f').append(record.getTime());
                        sb.append('\f').append(error);
                    }
                }
            }
        }
		return sb.toString();
	}

	// Counts a call that did not match a canonical name. With a known process name, the process
	// itself or its EJB cells are matched by JNDI name; otherwise all cells are searched. A call
	// to an invisible EJB also counts as a call to its process; first use is set once, while last
	// use follows every call.
	private void addCall(LogEvent record) {
		ProcessCell pc=processes.get(record.get("application"));
		if(pc!=null) {
			if(record.getName().equals(pc.getProcess().getJndiName())) {
				if(pc.getProcess().getFirstUse()==0)
					pc.getProcess().setFirstUse(record.getTime());
				pc.getProcess().setLastUse(record.getTime());
				pc.getProcess().setActivity(pc.getProcess().getActivity()+1);
			} else if(pc.getEjb()!=null) {
				for(int i=0;i<pc.getEjb().length;i++) {
					if(record.getName().equals(pc.getEjb()[i].getJndiName())) {
						if(pc.getEjb()[i].getFirstUse()==0)
							pc.getEjb()[i].setFirstUse(record.getTime());
						pc.getEjb()[i].setLastUse(record.getTime());
						pc.getEjb()[i].setActivity(pc.getEjb()[i].getActivity()+1);
						if(pc.getEjb()[i].isInvisible()) {
							if(pc.getProcess().getFirstUse()==0)
								pc.getProcess().setFirstUse(record.getTime());
							pc.getProcess().setLastUse(record.getTime());
							pc.getProcess().setActivity(pc.getProcess().getActivity()+1);
						}
					}
				}
			}
		} else {
			for(Iterator<ProcessCell> it=map.values().iterator();it.hasNext();) {
				pc=it.next();
				if(record.getName().equals(pc.getProcess().getJndiName())) {
					if(pc.getProcess().getFirstUse()==0)
						pc.getProcess().setFirstUse(record.getTime());
					pc.getProcess().setLastUse(record.getTime());
					pc.getProcess().setActivity(pc.getProcess().getActivity()+1);
				} else if(pc.getEjb()!=null) {
					for(int i=0;i<pc.getEjb().length;i++) {
						if(record.getName().equals(pc.getEjb()[i].getJndiName())) {
							if(pc.getEjb()[i].getFirstUse()==0)
								pc.getEjb()[i].setFirstUse(record.getTime());
							pc.getEjb()[i].setLastUse(record.getTime());
							pc.getEjb()[i].setActivity(pc.getEjb()[i].getActivity()+1);
							if(pc.getEjb()[i].isInvisible()) {
								if(pc.getProcess().getFirstUse()==0)
									pc.getProcess().setFirstUse(record.getTime());
								pc.getProcess().setLastUse(record.getTime());
								pc.getProcess().setActivity(pc.getProcess().getActivity()+1);
							}
						}
					}
				}
			}
		}
	}

	// Clears the error of every EJB cell in error whose JNDI name equals the event name. For an
	// invisible EJB the error sits on the process, so the process is cleared and its old error
	// kept in the info history; for a visible one the EJB keeps its old error in its own history.
	// One message line is returned per cleared cell.
	private String foundEnd(LogEvent record) {
		StringBuffer sb=new StringBuffer();
		for(Iterator it=map.values().iterator();it.hasNext();) {
			ProcessCell pc=(ProcessCell)it.next();
			if(pc.getEjb()!=null) {
				for(int i=0;i<pc.getEjb().length;i++) {
					if(record.getName().equals(pc.getEjb()[i].getJndiName()) &&
						pc.getEjb()[i].isInError()) {
						if(pc.getEjb()[i].isInvisible()) {
							if(pc.getProcess().getErrorTime()!=0)
								pc.getProcess().addInfo(pc.getProcess().getErrorTime()+
									"#"+pc.getProcess().getErrorCause());
							pc.getEjb()[i].setInError(false);
							pc.getProcess().setInError(false);
							pc.getProcess().setErrorTime(0);
							pc.getProcess().setErrorCause(null);
							if(sb.length()>0)
								sb.append("\n");
							sb.append(pc.getApplicationName()).append('\f');
							sb.append(pc.getProcess().getName());
							sb.append("");
						} else {
							if(pc.getEjb()[i].getErrorTime()!=0)
								pc.getEjb()[i].addInfo(pc.getEjb()[i].getErrorTime()+
									"#"+pc.getEjb()[i].getErrorCause());
							pc.getEjb()[i].setInError(false);
							pc.getEjb()[i].setErrorTime(0);
							pc.getEjb()[i].setErrorCause(null);
							if(sb.length()>0)
								sb.append("\n");
							sb.append(pc.getApplicationName()).append('\f');
							sb.append(pc.getProcess().getName());
							sb.append("").append(i).append(pc.getEjb()[i].getName());
							sb.append("");
						}
					}
				}
			}
		}
		return sb.toString();
	}

    // Flags processes that were not called within their inactivity timeout and returns one line
    // per newly flagged process. A timeout of 0 or less turns the check off; with last use
    // 1,000,000, timeout 60,000 and now 1,070,000 the process turns inactive. Processes that are
    // already inactive are skipped, and the next call event in logMessage clears the flag again.
    private String updateProcessInactivity() {
        StringBuffer sb=new StringBuffer();
        long t=System.currentTimeMillis();
        for(Iterator it=map.values().iterator();it.hasNext();) {
            ProcessCell pc=(ProcessCell)it.next();
            if(!pc.getProcess().isInactive() &&
                    pc.getProcess().getInactivityTimeout()>0 &&
                    ((pc.getProcess().getLastUse()+pc.getProcess().getInactivityTimeout())<t)) {
                pc.getProcess().setInactive(true);
                if(sb.length()>0)
                    sb.append("\n");
                sb.append(pc.getApplicationName()).append('\f');
                sb.append(pc.getProcess().getName());
                sb.append("").append(t);
            }
        }
        return sb.toString();
    }

	// The event name is split at its first '-': "stop-destination" gives the operation stop and
	// the kind destination. The kind picks which cells change: process or EJB cells by JNDI name,
	// destination cells by destination name, gateway cells, connector cells by JNDI name, or timer
	// cells. Stop clears the start time and any other operation sets it to now; for gateways,
	// reset clears the error without changing the run state. Returns one message line per changed
	// cell.
	private String setStartStopReset(LogEvent record) {
		int pos=record.getEventName().indexOf('-');
		String oper=record.getEventName().substring(0,pos);
		String what=record.getEventName().substring(pos+1);
		String name=record.getName();
		if("".equals(what))
			name=""+name;
		System.err.println("--> SuperviserLog.setStartStopReset: NAME="+name+
            " oper="+oper+" what="+what+" ================");
		StringBuffer sb=new StringBuffer();
        boolean stopped="stop".equals(oper);
        String ws=stopped?"stop":"start";
		if("".equals(what)) {
			for(Iterator it=map.values().iterator();it.hasNext();) {
				ProcessCell pc=(ProcessCell)it.next();
				if(pc.getProcess().getJndiName().equals(name)) {
					pc.getProcess().setStopped("stop".equals(oper));
					pc.getProcess().setStartTime(stopped?0:System.currentTimeMillis());
					if(sb.length()>0)
						sb.append("\n");
					sb.append(pc.getApplicationName()).append('\f');
					sb.append(pc.getProcess().getName());
					sb.append("").append(stopped?"1":"0");
					sb.append('\f').append(record.getTime());
				} else {
					for(int i=0;pc.getEjb()!=null && i<pc.getEjb().length;i++) {
						if(name.equals(pc.getEjb()[i].getJndiName())) {
							pc.getEjb()[i].setStopped("stop".equals(oper));
							pc.getEjb()[i].setStartTime(stopped?0:System.currentTimeMillis());
							if(sb.length()>0)
								sb.append("\n");
							sb.append(pc.getApplicationName()).append('\f');
							sb.append(pc.getProcess().getName());
							sb.append("").append(i).append(":").append(pc.getEjb()[i].getName());
							sb.append("").append(stopped?"1":"0");
							sb.append('\f').append(record.getTime());
						}
					}
				}
			}
		} else if("".equals(what) || "destination".equals(what)) {
			for(Iterator it=map.values().iterator();it.hasNext();) {
				ProcessCell pc=(ProcessCell)it.next();
				for(int i=0;pc.getDestination()!=null && i<pc.getDestination().length;i++) {
					System.err.println("==> "+pc.getDestination()[i].display());
					if(pc.getDestination()[i].getDestination().equals(name)) {
						pc.getDestination()[i].setStopped("stop".equals(oper));
						pc.getDestination()[i].setStartTime(stopped?0:System.currentTimeMillis());
						if(sb.length()>0)
							sb.append("\n");
						sb.append(pc.getApplicationName()).append('\f');
						sb.append(pc.getProcess().getName());
						sb.append("").append(i).append(":").append(pc.getDestination()[i].getName());
						sb.append("").append(stopped?"1":"0");
						sb.append('\f').append(record.getTime());
					}
				}
			}
		} else if("".equals(what)) {
			for(Iterator it=map.values().iterator();it.hasNext();) {
				ProcessCell pc=(ProcessCell)it.next();
				for(int i=0;pc.getDestination()!=null && i<pc.getDestination().length;i++) {
                    if(pc.getDestination()[i].getGateway()!=null &&
							pc.getDestination()[i].getGateway().getName().equals(name)) {
						if(sb.length()>0)
							sb.append("\n");
						sb.append(pc.getApplicationName()).append('\f');
						sb.append(pc.getProcess().getName());
						sb.append("").append(i).append(":").append(pc.getDestination()[i].getName());
						// Reset keeps the run state and moves any error to the info history.
						if("reset".equals(oper)) {
							if(pc.getDestination()[i].getGateway().isInError()) {
								pc.getDestination()[i].getGateway().addInfo(
										pc.getDestination()[i].getGateway().getErrorTime()+
										"#"+pc.getDestination()[i].getGateway().getErrorCause());
								pc.getDestination()[i].getGateway().setInError(false);
								pc.getDestination()[i].getGateway().setErrorTime(0);
								pc.getDestination()[i].getGateway().setErrorCause(null);
							}
							sb.append("").append(record.getTime());
                        } else {
                            sb.append("").append(stopped?"1":"0");
                            sb.append("\f").append(record.getTime());
                            pc.getDestination()[i].getGateway().setStopped(stopped);
                            pc.getDestination()[i].getGateway().setStartTime(stopped?0:System.currentTimeMillis());
                            // Starting a gateway also clears its error, with an extra message line
                            // for that.
                            if(pc.getDestination()[i].getGateway().isInError() && !stopped) {
                                pc.getDestination()[i].getGateway().addInfo(
										pc.getDestination()[i].getGateway().getErrorTime()+
										"#"+pc.getDestination()[i].getGateway().getErrorCause());
								pc.getDestination()[i].getGateway().setInError(false);
								pc.getDestination()[i].getGateway().setErrorTime(0);
								pc.getDestination()[i].getGateway().setErrorCause(null);
                                sb.append("\n");
                                sb.append(pc.getApplicationName()).append("\f");
                                sb.append(pc.getProcess().getName());
                                sb.append("").append(i).append(pc.getDestination()[i].getName());
                                sb.append("");
                                sb.append("\f").append(record.getTime());
                            }
                        }
                    }
                }
            }
        } else if("".equals(what)) {
            for(Iterator it=map.values().iterator();it.hasNext();) {
                ProcessCell pc=(ProcessCell)it.next();
                for(int i=0;pc.getConnector()!=null && i<pc.getConnector().length;i++) {
                    if(pc.getConnector()[i].getJndiName().equals(name)) {
                        pc.getConnector()[i].setStopped(stopped);
                        pc.getConnector()[i].setStartTime(stopped?0:System.currentTimeMillis());
                        if(sb.length()>0)
                            sb.append("\n");
                        sb.append(pc.getApplicationName()).append('\f');
                        sb.append(pc.getProcess().getName());
                        sb.append("").append(i);
                        sb.append("").append("stop".equals(oper)?"1":"0");
                        sb.append('\f').append(record.getTime());
                    }
                }
            }
        } else if("timer".equals(what)) {
            // The parts before and after the last '.' are rejoined the same way TimerCell JNDI
            // names join the group and the trigger name, so the event name can match them.
            int dot=name.lastIndexOf('.');
            if(dot!=-1)
                name=name.substring(0,dot)+""+name.substring(dot+1);
            for(Iterator it=map.values().iterator();it.hasNext();) {
                ProcessCell pc=(ProcessCell)it.next();
                if(pc.getTimer()!=null && pc.getTimer().getJndiName().equals(name)) {
                    pc.getTimer().setStopped("stop".equals(oper));
                    pc.getTimer().setStartTime(stopped?0:System.currentTimeMillis());
                    // The timer is refreshed from the scheduler before its next fire date is added
                    // to the message.
                    updateTimer(pc.getTimer());
                    if(sb.length()>0)
                        sb.append("\n");
                    sb.append(pc.getApplicationName()).append('\f');
                    sb.append(pc.getProcess().getName());
                    sb.append("");
                    sb.append("").append(stopped?"1":"0");
                    sb.append('\f').append(record.getTime());
                    sb.append('\f').append(pc.getTimer().getNextFireDate());
                }
            }
		}
		return sb.toString();
	}

	// Collects the canonical names of the entry points of every deployed application except
	// zenvizo/server/system. An uninitialised manager gives an empty list, and an application that
	// fails is printed and skipped.
	private ArrayList<String> listProcess() {
		ArrayList<String> l=new ArrayList<String>();
		try {
            DeployedModules dm=Manager.getInstance().getDeployedModules();
            if(dm==null) {
                System.err.println("SuperviserLog: manager not initialized...");
                return l;
            }
            DeployedObject[] deployedObject = dm.getDeployedObject();
            for(int i=0;i<deployedObject.length;i++) {
				try {
					// Only deployed objects of type application are read.
					if("application".equals(deployedObject[i].getType()) &&
						!"zenvizo/server/system".equals(deployedObject[i].getPath())) {
                        ArrayList<String> proc=getMain(deployedObject[i]);
						for(int ii=0;proc!=null && ii<proc.size();ii++)
							l.add(proc.get(ii));
					}
				} catch(Exception e) {
					System.err.println("SuperviserLog.listProcess: 1");
					e.printStackTrace();
				}
			}
		} catch(Exception ex) {
			System.err.println("SuperviserLog.listProcess: 2");
			ex.printStackTrace();
		}
		return l;
	}

	// Entry points of the deployed object with exactly this path; null when no object has that
	// path or reading it fails.
	private ArrayList<String> getMain(String n) {
		DeployedModules dm=Manager.getInstance().getDeployedModules();
        DeployedObject[] deployedObject = dm.getDeployedObject();
		for(int i=0;i<deployedObject.length;i++) {
			if(n.equals(deployedObject[i].getPath())) {
				try {
					return getMain(deployedObject[i]);
				} catch(Exception e) {
					System.err.println("--> getMain("+n+") error:");
					e.printStackTrace();
					return null;
				}
			}
		}
		return null;
	}

	// Lists the entry points of one application as "<application path>/<jndi name>". A BPM
	// business process yields just its own name. Otherwise a message-driven bean counts when it
	// has no destination, or when no bean of the application reads its destination through a
	// resource-env-ref. A session bean counts when no bean of the application refers to it through
	// an ejb-ref. Beans used by others show up instead as resources of the beans that use them.
	private ArrayList<String> getMain(DeployedObject deployedObject) {
		ArrayList<String> l=new ArrayList<String>();
		zenvizo.server.deploy.runtime.EnterpriseApplication[] ea=(zenvizo.server.deploy.runtime.EnterpriseApplication[])
			deployedObject.getContent();
		if(ea==null) {
			if(debug)
				System.err.println("--> getMain("+deployedObject+") : EA not found");
			return l;
		}
        if(deployedObject.getBusinessProcess()!=null) {
            // The business process name uses the path of the first enterprise application.
            l.add(getApplicationPath(ea[0])+"/"+deployedObject.getBusinessProcess().getName());
            return l;
        }
		for(int i=0;i<ea.length;i++) {
			RtEjbJar[] rtEjbjar=ea[i].getRtEjbJar();
			for(int j=0;rtEjbjar!=null && j<rtEjbjar.length;j++) {
				if(rtEjbjar[j].getRtMessageDriven()!=null) {
					RtMessageDriven[] rtMessageDriven=rtEjbjar[j].getRtMessageDriven();
					for(int k=0;k<rtMessageDriven.length;k++) {
						if(rtMessageDriven[k].getDestination()==null) {
							l.add(getApplicationPath(ea[i])+"/"+rtMessageDriven[k].getJndiName());
						} else if(!foundDestination(rtMessageDriven[k].getDestination(),rtEjbjar)) {
							l.add(getApplicationPath(ea[i])+"/"+rtMessageDriven[k].getJndiName());
						}
					}
				}
				if(rtEjbjar[j].getRtEjb()!=null) {
					RtEjb[] rtEjb=rtEjbjar[j].getRtEjb();
					for(int k=0;k<rtEjb.length;k++) {
						if(!foundEjb(rtEjb[k].getJndiName(),rtEjbjar))
							l.add(getApplicationPath(ea[i])+"/"+rtEjb[k].getJndiName());
					}
				}
			}
		}
		return l;
	}

	// True when any bean of the given jars has a resource-env-ref with this JNDI name.
	private boolean foundDestination(String destination,RtEjbJar[] rtEjbjar) {
		if(rtEjbjar==null)
			return false;
		for(int i=0;i<rtEjbjar.length;i++) {
			if(rtEjbjar[i].getRtMessageDriven()!=null) {
				RtMessageDriven[] rtMessageDriven=rtEjbjar[i].getRtMessageDriven();
				for(int j=0;j<rtMessageDriven.length;j++) {
					if(rtMessageDriven[j].getRtResourceEnvRef()!=null) {
						for(int k=0;k<rtMessageDriven[j].getRtResourceEnvRef().length;k++) {
							if(destination.equals(rtMessageDriven[j].getRtResourceEnvRef()[k].getJndiName()))
								return true;
						}
					}
				}
			}
			if(rtEjbjar[i].getRtEjb()!=null) {
				RtEjb[] rtEjb=rtEjbjar[i].getRtEjb();
				for(int j=0;j<rtEjb.length;j++) {
					if(rtEjb[j].getRtResourceEnvRef()!=null) {
						for(int k=0;k<rtEjb[j].getRtResourceEnvRef().length;k++) {
							if(destination.equals(rtEjb[j].getRtResourceEnvRef()[k].getJndiName()))
								return true;
						}
					}
				}
			}
		}
		return false;
	}

	// True when any bean of the given jars has an ejb-ref with this JNDI name.
	private boolean foundEjb(String jndiName,RtEjbJar[] rtEjbjar) {
		if(rtEjbjar==null)
			return false;
		for(int i=0;i<rtEjbjar.length;i++) {
			if(rtEjbjar[i].getRtMessageDriven()!=null) {
				RtMessageDriven[] rtMessageDriven=rtEjbjar[i].getRtMessageDriven();
				for(int j=0;j<rtMessageDriven.length;j++) {
					if(rtMessageDriven[j].getRtEjbRef()!=null) {
						for(int k=0;k<rtMessageDriven[j].getRtEjbRef().length;k++) {
							if(jndiName.equals(rtMessageDriven[j].getRtEjbRef()[k].getJndiName()))
								return true;
						}
					}
				}
			}
			if(rtEjbjar[i].getRtEjb()!=null) {
				RtEjb[] rtEjb=rtEjbjar[i].getRtEjb();
				for(int j=0;j<rtEjb.length;j++) {
					if(rtEjb[j].getRtEjbRef()!=null) {
						for(int k=0;k<rtEjb[j].getRtEjbRef().length;k++) {
							if(jndiName.equals(rtEjb[j].getRtEjbRef()[k].getJndiName()))
								return true;
						}
					}
				}
			}
		}
		return false;
	}

	// Builds the cell for a canonical name split at its first '/': "billing/ejb/Order" gives the
	// application "billing" and the JNDI name "ejb/Order". A BPM business process of that name is
	// built by getRealProcess. Otherwise the bean behind the JNDI name sets the type: 1 for a
	// message-driven bean with a destination, 6 for one without (shown as a socket listener), 2
	// for a session bean. Its references then add JCA, destination, EJB and web-service resource
	// cells, and destinations are resolved against the broker and its gateways.
	private ProcessCell getProcessCell(String name) {
		ProcessCell process=new ProcessCell();
		int pos=name.indexOf('/');
		process.setName(name);
		process.setApplicationName(name.substring(0,pos));
		String jndiName=name.substring(pos+1);
        ProcessCell pc=getRealProcess(jndiName);
        if(pc!=null)
            return pc;
		process.getProcess().setName(jndiName);
		process.getProcess().setJndiName(jndiName);
		EnterpriseApplication ea=getEnterpriseApplication(jndiName);
		// The early returns give a bare cell with only its names set, so the process still appears
		// in the tree.
		if(ea==null) {
			System.err.println("\t"+jndiName+" : EA not found...");
			return process;
		}
		process.setApplicationDescription(ea.getDescription());

		RtEjbJar[] rtEjbjar=ea.getRtEjbJar();
		if(rtEjbjar==null) {
			System.err.println("\t"+jndiName+" : RtEjbJar not found...");
			return process;
		}

		RtServerObject rtso=getRtServerObject(jndiName);
		if(rtso==null) {
			System.err.println("==> "+jndiName+" : rtso null...");
			return process;
		}
		process.getProcess().setEjbjar(rtso.getRtJar().getName());
		process.getProcess().setStartTime(System.currentTimeMillis());
		if(rtso instanceof RtMessageDriven) {
			process.getProcess().setType(1);
			if(((RtMessageDriven)rtso).getDestination()!=null) {
				DestinationCell dc=new DestinationCell();
				dc.setWay(1);
                dc.setName(((RtMessageDriven)rtso).getDestination());
                dc.setJndiName(((RtMessageDriven)rtso).getDestination());
				process.addResource(dc);
            } else {
				// A bean without a destination is shown as a socket listener whose port comes from
				// the portNumber activation property; the port is 0 when that property is absent
				// or unparsable.
				process.getProcess().setType(6);
				int portNumber=0;
				try {
					ActivationConfigProperty[] acp=((RtMessageDriven)rtso).getActivationConfigProperty();
					for(int k=0;k<acp.length;k++) {
						if("portNumber".equals(acp[k].getActivationConfigPropertyName())) {
							portNumber=Integer.parseInt(acp[k].getActivationConfigPropertyValue());
							break;
                        }
                    }
				} catch(Exception ignore) { ignore.printStackTrace(); }
				SocketCell sc=new SocketCell();
				sc.setWay(1);
				sc.setPort(portNumber);
				process.addResource(sc);
            }
		} else {
			process.getProcess().setType(2);
			process.getProcess().setEjbjar(((RtEjb)rtso).getRtJar().getName());
            process.getProcess().setRecoverable(rtso.getRecoverable());
            if(((RtEjb)rtso).getServiceLocation()!=null) {
                WebCell wc=new WebCell();
                wc.setWay(1);
                // The web service location is built from the local host name and the HTTP port,
                // falling back to localhost and 80 when a lookup fails.
                int httpPort=80;
                try {
                    httpPort=Manager.getInstance().getZenvizoServer().getTomcatConfig().getHttpPort();
                } catch(Exception ignore) {}
                String host="localhost";
                try {
                    host=InetAddress.getLocalHost().getHostName();
                } catch(Exception ignore) {}
                wc.setServiceLocation("http://"+host+":"+httpPort+"/axis/services/"+((RtEjb)rtso).getServiceLocation()); 
                process.addResource(wc);
            }
		}
        // A NoSuchObjectException from the manager means the bean is not running, so the process
        // is shown stopped with no start time.
        try {
            String jndi=rtso.getJndiName();
            Manager.getInstance().getRtServerObject(jndi);
        } catch(NoSuchObjectException e) {
            System.err.println(e.toString());
            process.getProcess().setStopped(true);
            process.getProcess().setStartTime(0);
        } catch(Exception e) {
            e.printStackTrace();
        }
		// Only session beans are checked for timers: the class of the first session bean and each
		// of its superclasses are scanned for a directly declared javax.ejb.TimedObject interface,
		// and a hit adds one timer cell per scheduler trigger.
		if(process.getProcess().getType()==2) {
			Jar jar=rtso.getRtJar().getJar();
			if(jar instanceof EjbJar) {
				try {
					EnterpriseBeans eb=((EjbJar)jar).getEnterpriseBeans();					
                    String ejbClass=eb.getSession()[0].getEjbClass();
					ClassLoader cl=jar.getClassLoader();
					Class clazz=cl.loadClass(ejbClass);
					boolean found=false;
					for(;clazz!=null && !found;clazz=clazz.getSuperclass()) {
					Class[] inter=clazz.getInterfaces();
					for(int i=0;inter!=null && i<inter.length;i++) {
						if(inter[i].getName().equals("javax.ejb.TimedObject")) {
							found=true;
							break;
                        }
					}
					}
					if(found)
						addTimer(process);
				} catch(Throwable t) {
					t.printStackTrace();
				}
			}
		}
		process.getProcess().setInactivityTimeout(rtso.getInactivityTimeout());

		if(rtso.getDescription()!=null && rtso.getDescription().length()>0)
			process.getProcess().setDescription(rtso.getDescription());
		else if(rtso.getRtJar().getJar().getDescription()!=null && rtso.getRtJar().getJar().getDescription().length()>0)
			process.getProcess().setDescription(rtso.getRtJar().getJar().getDescription());

		if(rtso.getRtResourceRef()!=null) {
			for(int i=0;i<rtso.getRtResourceRef().length;i++) {
				if(rtso.getRtResourceRef()[i].getResRefName().startsWith("")) {
					JcaCell jc=new JcaCell();
					jc.setName(rtso.getRtResourceRef()[i].getJndiName());
					process.addResource(jc);
				}
			}
        }
		if(rtso.getRtResourceEnvRef()!=null) {
			for(int i=0;i<rtso.getRtResourceEnvRef().length;i++) {
				if(rtso.getRtResourceEnvRef()[i].getResourceEnvRefName().startsWith("")) {
					DestinationCell dc=new DestinationCell();
					dc.setName(rtso.getRtResourceEnvRef()[i].getResourceEnvRefName());
					dc.setJndiName(rtso.getRtResourceEnvRef()[i].getJndiName());
					process.addResource(dc);
				}
			}
		}
		if(rtso.getRtEjbRef()!=null) {
			for(int i=0;i<rtso.getRtEjbRef().length;i++) {
				// This reference is skipped and gets no cell.
				if("dataEngine/Recognizer".equals(rtso.getRtEjbRef()[i].getJndiName()))
					continue;
				EjbCell ec=new EjbCell();
				ec.setName(rtso.getRtEjbRef()[i].getJndiName());
                ec.setJndiName(ec.getName());
				ec.setType(2);
				// A referenced bean that cannot be found gets no cell. A found one takes its jar
				// name, type 3 or 4 depending on the jar's EJB type, and a description from the
				// bean or its jar.
				RtServerObject rsc=getRtServerObject(ec.getName());
                if(debug && rsc==null) System.err.println("\tejb resource ["+ec.getName()+"] not found for "+name);
				if(rsc!=null) {
					RtEjbJar rtej=(RtEjbJar)rsc.getRtJar();
					ec.setEjbjar(rtej.getName());
					if("".equals(rtej.getEjbType()))
						ec.setType(3);
					else if("screen".equals(rtej.getEjbType()))
						ec.setType(4);

					if(rsc.getDescription()!=null && rsc.getDescription().length()>0)
						ec.setDescription(rsc.getDescription());
					else if(rsc.getRtJar().getJar().getDescription()!=null && rsc.getRtJar().getJar().getDescription().length()>0)
						ec.setDescription(rsc.getRtJar().getJar().getDescription());
				    // This live lookup only serves to mark a stopped bean.
				    try {
						rsc=Manager.getInstance().getRtServerObject(ec.getName());
					} catch(NoSuchObjectException e) {
						ec.setStopped(true);
					} catch(Exception e) {
						e.printStackTrace();
					}
					process.addResource(ec);
				}
			}
		}

        // Destinations are resolved only when a JMS resource uses the FSBrokerAdmin admin class;
        // the first such resource is taken.
        Jms jms=null;
        Jms[] jmsRsc=Manager.getInstance().getResources().getJms();
        for(int i=0;i<jmsRsc.length;i++) {
            if("zenvizo.server.resource.FSBrokerAdmin".equals(jmsRsc[i].getAdminClass())) {
                jms=jmsRsc[i];
            	break;
			}
		}

        if(jms!=null) {
            GatewayDefinition[] gw=null;
            try {
                gw=Manager.getInstance().getFsBroker().listGatewayDefinition();
            } catch(Exception ignore) {}
            // For each destination cell, the name property of the matching JMS destination gives
            // the broker destination, whose path and message class fill the cell.
            for(int i=0;process.getDestination()!=null && i<process.getDestination().length;i++) {
				DestinationCell dc=process.getDestination()[i];
                for(int j=0;jms.getJmsDestination()!=null && j<jms.getJmsDestination().length;j++) {
                    if(jms.getJmsDestination()[j].getName().equals(dc.getJndiName())) {
                        String jmsName=(String)ConfigProperty.getValue(
								"name",jms.getJmsDestination()[j].getConfigProperty());
                        Manager.getInstance().getFsBroker();
                        DestinationDefinition def=FSBroker.getDestinationDefinition(jmsName);
                        if(def!=null) {
                            dc.setDestination(def.getName());
                            dc.setDestinationPath(StringUtility.parseSystemProperty(def.getPath()));
                            if("zenvizo.jms.FSTextMessage".equals(def.getMessageClass()))
                                dc.setMessageType("text/plain");
                            else
                                dc.setMessageType("binary");
                            // A gateway that reads from this destination is attached with way 2
                            // and one that writes into it with way 1; its JNDI name shows the far
                            // endpoint. If several gateways match, the last one wins.
                            for(int ii=0;gw!=null && ii<gw.length;ii++) {
                                if(gw[ii].getReadFrom() instanceof QueueEndpointDefinition &&
                                        ((QueueEndpointDefinition)gw[ii].getReadFrom()).getQueueName().equals(dc.getDestination())) {
                                    dc.setGateway(new GatewayCell());
                                    dc.getGateway().setWay(2);
                                    dc.getGateway().setType(GatewayCell.computeType(gw[ii].getWriteTo()));
                                    dc.getGateway().setName(gw[ii].getName());
                                    dc.getGateway().setJndiName(buildGWUrl(gw[ii].getWriteTo(),2));
                                    try {
                                        dc.getGateway().setStopped(!Manager.getInstance().getFsBroker().
                                            isGatewayRunning(gw[ii].getName()));
                                    } catch(JMSException je) {
                                        dc.getGateway().setStopped(true);
                                    }
                                } else if(gw[ii].getReadFrom() instanceof TopicEndpointDefinition &&
                                        ((TopicEndpointDefinition)gw[ii].getReadFrom()).getTopicName().equals(dc.getDestination())) {
                                    dc.setGateway(new GatewayCell());
                                    dc.getGateway().setWay(2);
                                    dc.getGateway().setType(GatewayCell.computeType(gw[ii].getWriteTo()));
                                    dc.getGateway().setName(gw[ii].getName());
                                    dc.getGateway().setJndiName(buildGWUrl(gw[ii].getWriteTo(),2));
                                    try {
                                        dc.getGateway().setStopped(!Manager.getInstance().getFsBroker().
                                            isGatewayRunning(gw[ii].getName()));
                                    } catch(JMSException je) {
                                        dc.getGateway().setStopped(true);
                                    }
                                } else if(gw[ii].getWriteTo() instanceof QueueEndpointDefinition &&
                                        ((QueueEndpointDefinition)gw[ii].getWriteTo()).getQueueName().equals(dc.getDestination())) {
                                    dc.setGateway(new GatewayCell());
                                    dc.getGateway().setWay(1);
                                    dc.getGateway().setType(GatewayCell.computeType(gw[ii].getReadFrom()));
                                    dc.getGateway().setName(gw[ii].getName());
                                    dc.getGateway().setJndiName(buildGWUrl(gw[ii].getReadFrom(),1));
                                    try {
                                        dc.getGateway().setStopped(!Manager.getInstance().getFsBroker().
                                            isGatewayRunning(gw[ii].getName()));
                                    } catch(JMSException je) {
                                        dc.getGateway().setStopped(true);
                                    }
                                } else if(gw[ii].getWriteTo() instanceof TopicEndpointDefinition &&
                                        ((TopicEndpointDefinition)gw[ii].getWriteTo()).getTopicName().equals(dc.getDestination())) {
                                    dc.setGateway(new GatewayCell());
                                    dc.getGateway().setWay(1);
                                    dc.getGateway().setType(GatewayCell.computeType(gw[ii].getReadFrom()));
                                    dc.getGateway().setName(gw[ii].getName());
                                    dc.getGateway().setJndiName(buildGWUrl(gw[ii].getReadFrom(),1));
                                    try {
                                        dc.getGateway().setStopped(!Manager.getInstance().getFsBroker().
                                            isGatewayRunning(gw[ii].getName()));
                                    } catch(JMSException je) {
                                        dc.getGateway().setStopped(true);
                                    }
                                }
                            }
                            // Stops at the first JMS destination that has a broker definition;
                            // when the definition is missing, the message below is printed and the
                            // search goes on.
                            break;
                        }
                        //ERROR DESTINATION NOT FOUND
                        System.err.println(">>> Can't find JMS "+dc.getJndiName()+" ("+jmsName+")");
					}
				}
			}
		}

		if(rtso.getRtServiceRef()!=null) {
			for(int i=0;i<rtso.getRtServiceRef().length;i++) {
                WebCell wc=new WebCell();
				wc.setName(rtso.getRtServiceRef()[i].getServiceRefName());
				wc.setJndiName(rtso.getRtServiceRef()[i].getJndiName());
				process.addResource(wc);
			}
		}
		return process;
	}

    // Builds the cell of a BPM business process from its deployed object and its process.xml under
    // <zenvizo.base>/apps/<application>. It returns null both when no business process has this
    // name and when building fails, and getProcessCell then treats the name as a plain bean. The
    // process is shown stopped when its application is not auto-enabled or its bean cannot be
    // found live.
    private ProcessCell getRealProcess(String name) {
        DeployedModules dm=Manager.getInstance().getDeployedModules();
        DeployedObject[] deployedObject = dm.getDeployedObject();
        DeployedObject procdo=null;
        if(deployedObject!=null)
            for(int i=0;i<deployedObject.length;i++) {
                if(deployedObject[i].getBusinessProcess()!=null &&
										name.equals(deployedObject[i].getBusinessProcess().getName())) {
                    procdo=deployedObject[i];
                    break;
                }
            }
        if(procdo==null)
            return null;

        ProcessCell pc=new ProcessCell();
        try {
            BusinessProcess bp=procdo.getBusinessProcess();
            EnterpriseApplication ea=((EnterpriseApplication[])procdo.getContent())[0];
            RtEjbJar rtEjbJar=ea.getRtEjbJar()[0];
            pc.setProcessName(bp.getName());
            pc.getProcess().setType(5);
            pc.getProcess().setDescription(bp.getDescription());
            String rtEjbJarName=rtEjbJar.getName();
            // A file: prefix is removed from the jar name.
            if(rtEjbJarName.startsWith("file:"))
                rtEjbJarName=rtEjbJarName.substring(5);
            pc.getProcess().setStopped(!ea.getAutoEnable());
            pc.getProcess().setEjbjar(rtEjbJarName);
			pc.getProcess().setStartable(bp.getStartable());
            pc.setName(name);
            String path=getApplicationPath(ea);
            pc.setApplicationName(path);
            pc.setApplicationDescription(ea.getDescription());
            pc.getProcess().setName(name);
            name=bp.getName();
            if(!name.startsWith("")) name=""+name;
            // The process JNDI name is that of the first session bean, else of the first
            // message-driven bean, else the process name.
            if(rtEjbJar.getRtEjb()!=null)
				pc.getProcess().setJndiName(rtEjbJar.getRtEjb()[0].getJndiName());
            else if(rtEjbJar.getRtMessageDriven()!=null)
				pc.getProcess().setJndiName(rtEjbJar.getRtMessageDriven()[0].getJndiName());
            else
				pc.getProcess().setJndiName(name);
            // Asks the process bean over RMI whether it has timers.
            hasProcessTimer(pc);

            Resources resources=Resources.create();
            // The JMS destinations are read once, before the ports are walked.
            JmsDestination[] jeefs=resources.getJms("").getJmsDestination();

            StringBuilder sb=new StringBuilder(zenvizoBase);
            sb.append(File.separator).append("apps");
            sb.append(File.separator).append(path);
            sb.append(File.separator).append("");
            sb.append(File.separator).append("process.xml");
            // A missing or unreadable process.xml fails the whole build, and the method returns
            // null.
            String xml=new String(FileContent.getContent(sb.toString()));
            zenvizo.process.bpel.Process proc=new zenvizo.process.bpel.Process();
            proc.load(xml);
			pc.setProcessDescription(proc);

            if(debug) {
                System.err.println("name="+name);
                System.err.println("\thasAlert="+proc.getScope().hasAlert());
            }
            // A LogCell is added only for processes with alerts or a reporter. Its alert and cause
            // name arrays are parallel, and a reporter gets the cause name reporter-<fire type>.
            if(proc.getScope().hasAlert() || proc.getScope().getReporter()!=null) {
                LogCell lc=new LogCell();
                lc.setStopped(pc.getProcess().isStopped());
                ArrayList l=new ArrayList();
                proc.getScope().getAlerts(l);
                if(debug) System.err.println("\tsize="+l.size());
                String[] names=new String[l.size()];
                String[] cause=new String[l.size()];
                for(int ii=0;ii<cause.length;ii++) {
                    if(l.get(ii) instanceof Alert) {
                        names[ii]=((Alert)l.get(ii)).getName();
                        cause[ii]=((Alert)l.get(ii)).getCauseName();
                    } else {
                        names[ii]=((Reporter)l.get(ii)).getReporterName();
                        cause[ii]="reporter-"+((Reporter)l.get(ii)).getFireType();
                    }
                    if(debug)
                        System.err.println(
                            "\t\tname["+ii+"]="+names[ii]+
                            " cause["+ii+"]="+cause[ii]);
                }
                lc.setAlertName(names);
                lc.setCauseName(cause);
                pc.addResource(lc);
            }

			// resources
			Port[] port=proc.getDefinitions().getPort();
			// Each port of the process definition becomes a resource cell whose class depends on
			// the port type.
			for(int i=0;i<port.length;i++) {
				if(debug) System.err.println("\tport ("+port[i].getType()+") = ["+port[i].getUri()+"]");
				if("work".equals(port[i].getType())) {
					UserCell uc=new UserCell();
					uc.setDescription(port[i].getDescription());
					uc.setWay(1);
					uc.setEis(port[i].getEis());
					if(port[i].getOperation()!=null) {
						ArrayList<String> l=new ArrayList<String>();
						for(int j=0;j<port[i].getOperation().length;j++)
							l.add(port[i].getOperation()[j].getName());
						uc.setOperation(l.toArray(new String[l.size()]));
					}
					pc.addResource(uc);
				} else if("".equals(port[i].getType())) {
					DestinationCell dc=new DestinationCell();
					dc.setName(port[i].getName());
					dc.setDescription(port[i].getDescription());
					dc.setEis(port[i].getEis());
					if(port[i].getOperation()!=null) {
						ArrayList<String> l=new ArrayList<String>();
						for(int j=0;j<port[i].getOperation().length;j++)
							l.add(port[i].getOperation()[j].getName());
						dc.setOperation(l.toArray(new String[l.size()]));
					}
                    // The resource name is the URI part after the last '#', so "jms#Orders" gives
                    // "Orders"; it is looked up among the broker's JMS destinations.
                    String res=port[i].getUri().substring(port[i].getUri().lastIndexOf('#')+1);
					// The labelled block is left at the first JMS destination whose name matches.
					jndi:
                    if(jeefs!=null) {
                    	for(int ii=0;ii<jeefs.length;ii++) {
							if(jeefs[ii].getName().equals(res)) {
								dc.setDestination((String)ConfigProperty.getValue(
										"name",jeefs[ii].getConfigProperty()));
								Manager.getInstance().getFsBroker();
								DestinationDefinition def=FSBroker.getDestinationDefinition(dc.getDestination());
                        		if(def!=null) {
									dc.setDestinationPath(StringUtility.parseSystemProperty(def.getPath()));
									// A destination that is not auto-enabled is shown stopped.
									dc.setStopped(!def.getAutoEnable());
									if("zenvizo.jms.FSTextMessage".equals(def.getMessageClass()))
										dc.setMessageType("text/plain");
									else
										dc.setMessageType("binary");
								} else
									System.err.println("\tdestination '"+dc.getDestination()+"' not found !");
								break jndi;
							}
                        }
					}
					// A receiving port also gets an invisible EJB cell for the message-driven bean
					// that listens on it, so that bean's calls and errors are counted on the
					// process.
					if(port[i].isReceive()) {
						// we need to know which MDB listen this queue
						dc.setWay(1);
						EjbCell ec=new EjbCell();
						ec.setInvisible(true);
						ec.setEis(port[i].getEis());
					    ec.setJndiName("MessageDriven/apps/"+
							pc.getApplicationName()+""+GenUtility.toJavaName(port[i].getName()));
						ec.setName(port[i].getName());
						ec.setType(1);
						pc.addResource(ec);
					}
					// The gateway reference is taken after its first ':'. A receiving port shows
					// the gateway's read side and a sending port its write side.
					if(port[i].getGateway()!=null) {
						int pos=port[i].getGateway().indexOf(':');
						String gwname=port[i].getGateway().substring(pos+1);
						GatewayDefinition gw=Manager.getInstance().getFsBroker().getGatewayDefinition(gwname);
						if(gw!=null) {
							dc.setGateway(new GatewayCell());
							dc.getGateway().setName(gwname);
							if(port[i].isReceive()) {
								dc.getGateway().setType(GatewayCell.computeType(gw.getReadFrom()));
								dc.getGateway().setJndiName(buildGWUrl(gw.getReadFrom(),1));
							} else {
								dc.getGateway().setType(GatewayCell.computeType(gw.getWriteTo()));
								dc.getGateway().setJndiName(buildGWUrl(gw.getWriteTo(),2));
							}
							try {
								dc.getGateway().setStopped(
									!Manager.getInstance().getFsBroker().isGatewayRunning(gwname));
							} catch(JMSException je) {
								dc.getGateway().setStopped(true);
							}
						}
					}
					pc.addResource(dc);
				} else if("".equals(port[i].getType())) {
					boolean remoteEjb=false;
					String jndiName=null;
					// The EJB reference is the URI after its first ':'. The jblocal: and jbremote:
					// prefixes give the JNDI name directly, and remote ones skip any local lookup.
					// Other references are looked up among the ejb-refs of the first session bean,
					// and the URI with ':' turned into '/' is the last fallback. Example:
					// "ejb:jbremote:svc/Pay" gives the remote JNDI name "svc/Pay".
					String ejbref=port[i].getUri().substring(port[i].getUri().indexOf(':')+1);
					if(ejbref.startsWith("jblocal:")) {
						ejbref=ejbref.substring(ejbref.indexOf(':')+1);
						jndiName=ejbref;
					} else if(ejbref.startsWith("jbremote:")) {
						remoteEjb=true;
						ejbref=ejbref.substring(ejbref.indexOf(':')+1);
						jndiName=ejbref;
					}
					RtEjb rtejb=rtEjbJar.getRtEjb()[0];
					RtEjbRef[] rtEjbRef=rtejb.getRtEjbRef();
					if(!remoteEjb) {
						for(int ii=0;rtEjbRef!=null && ii<rtEjbRef.length;ii++) {
							if(ejbref.equals(rtEjbRef[ii].getEjbRefName())) {
								jndiName=rtEjbRef[ii].getJndiName();
								break;
							}
						}
					}
					if(jndiName==null) jndiName=port[i].getUri().replace(':','/');
					EjbCell ec=new EjbCell();
					ec.setName(port[i].getName());
					ec.setDescription(port[i].getDescription());
					ec.setEis(port[i].getEis());
					if(port[i].getOperation()!=null) {
						ArrayList<String> l=new ArrayList<String>();
						for(int j=0;j<port[i].getOperation().length;j++)
							l.add(port[i].getOperation()[j].getName());
						ec.setOperation(l.toArray(new String[l.size()]));
					}
					if(port[i].isReceive())
						ec.setWay(1);
					ec.setJndiName(jndiName);
					ec.setType(2);
					RtServerObject rtso=null;
					if(!remoteEjb)
						rtso=getRtServerObject(ec.getJndiName());
                    if(debug && rtso==null && !remoteEjb)
                        System.err.println(""+ec.getJndiName()+"] not found");
					// A local EJB port gets a cell only when its bean is found; a remote one
					// always gets a cell.
					if(rtso!=null) {
						RtEjbJar rtej=(RtEjbJar)rtso.getRtJar();
						ec.setEjbjar(rtej.getName());
						if("".equals(rtej.getEjbType()))
							ec.setType(3);
						else if("screen".equals(rtej.getEjbType()))
							ec.setType(4);

						if(ec.getDescription()==null) {
							if(rtso.getDescription()!=null && rtso.getDescription().length()>0)
								ec.setDescription(rtso.getDescription());
							else if(rtso.getRtJar().getJar().getDescription()!=null && rtso.getRtJar().getJar().getDescription().length()>0)
								ec.setDescription(rtso.getRtJar().getJar().getDescription());
						}
						try {
							rtso=Manager.getInstance().getRtServerObject(ec.getJndiName());
						} catch(NoSuchObjectException e) {
							ec.setStopped(true);
						} catch(Exception e) {
							e.printStackTrace();
						}
						pc.addResource(ec);
					} else if(remoteEjb) {
						pc.addResource(ec);
					}
				} else if("".equals(port[i].getType())) {
					String jndi=port[i].getUri().substring(port[i].getUri().indexOf(':')+1);
					SocketCell sc=new SocketCell();
					sc.setStopped(pc.getProcess().isStopped());
					sc.setName(port[i].getName());
					sc.setDescription(port[i].getDescription());
					sc.setWay(1);
					// we need to know which MDB listen this port
					EjbCell ec=new EjbCell();
					ec.setInvisible(true);
					ec.setEis(port[i].getEis());
					ec.setJndiName("MessageDriven/apps/"+
						pc.getApplicationName()+""+GenUtility.toJavaName(port[i].getName()));
					ec.setName(port[i].getName());
					ec.setType(1);
					pc.addResource(ec);
					if(port[i].getOperation()!=null) {
						ArrayList<String> l=new ArrayList<String>();
						for(int j=0;j<port[i].getOperation().length;j++)
							l.add(port[i].getOperation()[j].getName());
						sc.setOperation(l.toArray(new String[l.size()]));
					}
					sc.setEis(port[i].getEis());
					try {
						 // An unreadable portNumber is printed, and the socket cell keeps its
						 // default port.
						 String portNumber=(String)ConfigProperty.getValue("portNumber",port[i].getConfigProperty());
						 sc.setPort(Integer.parseInt(portNumber));
					}catch(Exception ex) { ex.printStackTrace(); }
					sc.setJndiName(jndi);
					pc.addResource(sc);
				} else if("".equals(port[i].getType())) {
					WebCell wc=new WebCell();
					wc.setStopped(pc.getProcess().isStopped());
					wc.setName(port[i].getName());
					wc.setDescription(port[i].getDescription());
					if(port[i].getOperation()!=null) {
						ArrayList<String> l=new ArrayList<String>();
						for(int j=0;j<port[i].getOperation().length;j++)
							l.add(port[i].getOperation()[j].getName());
						wc.setOperation(l.toArray(new String[l.size()]));
					}
					wc.setEis(port[i].getEis());
					// A receiving web port is the process's own web service call; a sending one is
					// a resource whose JNDI name is its service property.
					if(port[i].isReceive()) {
						wc.setWay(1);
						pc.setWebServiceCall(wc);
					} else {
						pc.addResource(wc);
						try {
							String n=(String)ConfigProperty.getValue("service",port[i].getConfigProperty());
							wc.setJndiName(n);
						}catch(Exception ex) { ex.printStackTrace(); }
					}
				} else if("timer".equals(port[i].getType())) {
					TimerCell tc=new TimerCell();
					tc.setStopped(pc.getProcess().isStopped());
					tc.setName(port[i].getName());
					tc.setDescription(port[i].getDescription());
					tc.setWay(1);
					if(port[i].getOperation()!=null) {
						ArrayList<String> l=new ArrayList<String>();
						for(int j=0;j<port[i].getOperation().length;j++)
							l.add(port[i].getOperation()[j].getName());
						tc.setOperation(l.toArray(new String[l.size()]));
					}
					tc.setEis(port[i].getEis());
					// Type 1 is an interval timer and type 2 a cron timer, chosen by whether
					// cronExpression is present; the scheduler trigger read by timerInfo can
					// override both.
					tc.setType(1);
					try {
						String cronExpression=
							(String)ConfigProperty.getValue("cronExpression",port[i].getConfigProperty());
						if(cronExpression!=null) {
							tc.setCronExpression(cronExpression);
							tc.setType(2);
						}
					}catch(Exception ex) { ex.printStackTrace(); }
					try {
						String intervalDuration=
							(String)ConfigProperty.getValue("intervalDuration",port[i].getConfigProperty());
						if(intervalDuration!=null) {
							tc.setRepeatInterval(Long.parseLong(intervalDuration));
						}
					}catch(Exception ex) { ex.printStackTrace(); }
					timerInfo(pc,tc);
					pc.addResource(tc);
				} else if("java".equals(port[i].getType())) {
					Object o=null;
					String clazz=port[i].getUri().substring(port[i].getUri().indexOf(':')+1);
					// Java ports map by class: the EICS connector becomes an ErpCell and the TcpIp
					// connector a JcaCell with its connection URL, a port subtype can select a
					// W4Cell, and anything else is a plain JavaCell.
					if("zenvizo.process.eics.EICSConnector".equals(clazz)) {
						o=new ErpCell();
						((JavaCell)o).setClassName(clazz);
						((ResourceCell)o).setJndiName(
							(String)ConfigProperty.getValue("methodName",port[i].getConfigProperty()));
					} else if("zenvizo.process.TcpIpConnector".equals(clazz)) {
						o=new JcaCell();
						((ResourceCell)o).setEis(port[i].getEis());
						String jndi=port[i].getUri().substring(port[i].getUri().indexOf(':')+1);
						((ResourceCell)o).setJndiName(""+port[i].getName());
						((JcaCell)o).setUrl((String)ConfigProperty.getValue("connectionURL",port[i].getConfigProperty()));
					} else if("".equals(port[i].getSubType())) {
						o=new W4Cell();
						((JavaCell)o).setClassName(clazz);
						((ResourceCell)o).setJndiName(
							(String)ConfigProperty.getValue("methodName",port[i].getConfigProperty()));
					} else {
						o=new JavaCell();
						((JavaCell)o).setClassName(clazz);
					}
					((ResourceCell)o).setStopped(pc.getProcess().isStopped());
					((ResourceCell)o).setName(port[i].getName());
					((ResourceCell)o).setDescription(port[i].getDescription());
					if(port[i].getOperation()!=null) {
						ArrayList<String> l=new ArrayList<String>();
						for(int j=0;j<port[i].getOperation().length;j++)
							l.add(port[i].getOperation()[j].getName());
						((ResourceCell)o).setOperation(l.toArray(new String[l.size()]));
					}
					pc.addResource((ResourceCell)o);
				}
			}

            // Final liveness check of the process bean: if it is found the process counts as
            // started now; if it is not found, or on any failure, the process is stopped with no
            // start time.
            try {
                RtServerObject rtso=getRtServerObject(pc.getProcess().getJndiName());
                String jndi=rtso.getJndiName();
    		    Manager.getInstance().getRtServerObject(jndi);
				pc.getProcess().setStartTime(System.currentTimeMillis());
				System.err.println("START_TIME 2 ("+name+") ="+pc.getProcess().getStartTime());
            } catch(NoSuchObjectException e) {
                System.err.println(pc.getProcess().getJndiName()+" : NoSuchObject (stopped)");
                pc.getProcess().setStopped(true);
                pc.getProcess().setStartTime(0);
            } catch(Exception e) {
                e.printStackTrace();
                pc.getProcess().setStopped(true);
                pc.getProcess().setStartTime(0);
            }
            return pc;
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Fills a timer cell from the scheduler trigger in the group named after the process JNDI name
    // whose job data info value equals the process name. The first such trigger is used and the
    // others are ignored; without a scheduler nothing changes.
    public void timerInfo(ProcessCell pc,TimerCell tc) {
		try {
			String group=pc.getProcess().getJndiName();
			Scheduler scheduler=Manager.getInstance().getScheduler();
			if(scheduler==null)
                return;
			String[] trg=scheduler.getTriggerNames(group);
			for(int i=0;trg!=null && i<trg.length;i++) {
				Trigger tg=scheduler.getTrigger(trg[i],group);
				if(tg!=null) {
					JobDataMap jdm=scheduler.getJobDetail(tg.getJobName(),tg.getJobGroup()).getJobDataMap();
					String info=jdm.getString("info");
					if(pc.getProcess().getName().equals(info)) {
						tc.setJndiName(group+""+trg[i]);
						tc.setStopped(scheduler.getTriggerState(trg[i],group)!=0);
						if(tg instanceof CronTrigger) {
							tc.setType(2);
							tc.setCronExpression(((CronTrigger)tg).getCronExpression());
						} else {
							tc.setType(1);
							tc.setRepeatCount(((SimpleTrigger)tg).getRepeatCount());
							tc.setRepeatInterval(((SimpleTrigger)tg).getRepeatInterval());
						}
						if(tg.getNextFireTime()!=null)
							tc.setNextFireDate(tg.getNextFireTime().getTime());
						if(tg.getStartTime()!=null)
							tc.setFirstUse(tg.getStartTime().getTime());
						return;
                    }
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

    private String buildGWUrl(EndpointDefinition o,int way) {
        String url=o.getUrl();
        if(o instanceof QueueEndpointDefinition) {
            url=((QueueEndpointDefinition)o).getQueueName()+"@"+o.getUrl();
        } else if(o instanceof TopicEndpointDefinition) {
            url=((TopicEndpointDefinition)o).getTopicName()+"@"+o.getUrl();
        } else if(o instanceof MailEndpointDefinition) {
            if(way==1) {
                if(o.getUser()!=null)
                    url=o.getUser()+"@"+((MailEndpointDefinition)o).getHost();
                else
                    url="";
            } else
                url=((MailEndpointDefinition)o).getTo();
        } else if(o instanceof FtpEndpointDefinition) {
            try {
                URLParser up=new URLParser(url);
                up.setUser(((FtpEndpointDefinition)o).getUser());
                url=up.toString();
            } catch(Exception e) { e.printStackTrace(); }
        } else if(o instanceof SmbEndpointDefinition) {
            if(((SmbEndpointDefinition)o).getUser()!=null && ((SmbEndpointDefinition)o).getUser().length()>0) {
                try {
                    URLParser up=new URLParser(url);
                    up.setUser(((SmbEndpointDefinition)o).getUser());
                    url=up.toString();
                } catch(Exception e) { e.printStackTrace(); }
            }
        }
        return url;
    }

	// Adds one timer cell per trigger of the scheduler group named after the process, with the
	// same fields timerInfo reads; nothing is added without a scheduler.
	private void addTimer(ProcessCell pc) throws Exception {
		String group=pc.getProcess().getName();
		Scheduler scheduler=Manager.getInstance().getScheduler();
		if(scheduler==null)
			return;
		String[] trg=scheduler.getTriggerNames(group);
		for(int i=0;trg!=null && i<trg.length;i++) {
			Trigger tg=scheduler.getTrigger(trg[i],group);
			if(tg!=null) {
				TimerCell tc=new TimerCell();
				tc.setName(trg[i]);
				tc.setWay(1);
				tc.setJndiName(group+""+trg[i]);
				tc.setStopped(scheduler.getTriggerState(trg[i],group)!=0);
				if(tg instanceof CronTrigger) {
					tc.setType(2);
					tc.setCronExpression(((CronTrigger)tg).getCronExpression());
				} else {
					tc.setType(1);
					tc.setRepeatCount(((SimpleTrigger)tg).getRepeatCount());
					tc.setRepeatInterval(((SimpleTrigger)tg).getRepeatInterval());
				}
				if(tg.getNextFireTime()!=null)
					tc.setNextFireDate(tg.getNextFireTime().getTime());
				if(tg.getStartTime()!=null)
					tc.setFirstUse(tg.getStartTime().getTime());
				pc.addResource(tc);
			}
		}
	}

	// Linear scan that returns the first application whose JNDI table holds the name, or null.
	private EnterpriseApplication getEnterpriseApplication(String jndiName) {
		DeployedModules dm=Manager.getInstance().getDeployedModules();
        DeployedObject[] deployedObject = dm.getDeployedObject();
		for(int i=0;i<deployedObject.length;i++) {
			if("application".equals(deployedObject[i].getType())) {
				EnterpriseApplication[] ea=(EnterpriseApplication[])deployedObject[i].getContent();
				if(ea!=null) {
					for(int j=0;j<ea.length;j++) {
						if(ea[j].getJndiRtServerObject(jndiName)!=null)
							return ea[j];
					}
				}
			}
		}
		return null;
	}

	// Bean with the given JNDI name, or null when no application holds it.
	private RtServerObject getRtServerObject(String jndiName) {
		EnterpriseApplication ea=getEnterpriseApplication(jndiName);
		if(ea==null) return null;
		return ea.getJndiRtServerObject(jndiName);
	}

	// Application name taken from the first jar name, or from the application path when there is
	// no jar. The file: and apps/ prefixes are removed and the first segment is kept, so
	// "file:apps/billing/ejb/order.jar" gives "billing".
	private String getApplicationPath(EnterpriseApplication ea) {
		String path=null;
		if(ea.getRtEjbJar()!=null)
			path=ea.getRtEjbJar()[0].getName();
		else
			path=ea.getPath();
		if(path.startsWith("file:"))
			path=path.substring(5);
		if(path.startsWith("apps/"))
			path=path.substring(5);
		int slash=path.indexOf('/');
		if(slash!=-1)
			path=path.substring(0,slash);
		return path;
	}

	// Looks up the process bean's home over RMI on the local JRMP port, creates a bean through its
	// no-argument create method by reflection and stores its hasTimers answer. Any failure is
	// printed and leaves the timers flag as it was. The created bean is removed in finally; when
	// none was created, that call fails quietly.
	private void hasProcessTimer(ProcessCell pc) {
		EJBObject remote=null;
		try {
			StringBuilder sb=new StringBuilder("rmi://localhost:");
			ConfigProperty[] cf=Manager.getInstance().getZenvizoServer().getJrmpServerConfig().getConfigProperty();
			Object port=ConfigProperty.getValue("portNumber",cf);
			sb.append(port).append("/");
			String jndiName=pc.getProcess().getJndiName();
			if(jndiName.startsWith("")) {
				sb.append(jndiName.substring(4));
			} else {
				sb.append(jndiName);
			}
			Object obj=Naming.lookup(sb.toString());
			EJBHome home=(EJBHome)PortableRemoteObject.narrow(obj,EJBHome.class);
			Class hc=home.getClass();
			Method met=hc.getMethod("create",(Class[])null);
			remote=(EJBObject)met.invoke(home,(Object[])null);

			met=remote.getClass().getMethod("hasTimers",(Class[])null);
			Boolean hasTimers=(Boolean)met.invoke(remote,(Object[])null);
			pc.getProcess().setTimers(hasTimers.booleanValue());
		} catch(Exception e) {
			System.err.println("SuperviserLog: hasProcessTimer ->"+e.toString()+" (ignore)");
		} finally {
			try { remote.remove(); } catch(Exception e) {}
		}
	}

    // Serialized server errors separated by \001, in the order they were first seen.
    String getServerError() {
		StringBuilder sb=new StringBuilder("");
		for(Iterator<LogEvent> it=serverErrors.values().iterator();it.hasNext();) {
			LogEvent le=it.next();
			if(sb.length()>3)
				sb.append('\001');
			sb.append(le.save());
		}
        return sb.toString();
	}

	// One connected supervisor client. Every reply is sent as a six-digit decimal byte count
	// followed by the bytes. The client logs in with USER, PASS and TYPE and then sends text
	// commands. The 5 s read timeout also serves as the moment to flush messages that broadcast
	// queued while the client was busy.
	class Server extends Thread {
		Socket socket;
		InputStream is;
		OutputStream os;
		boolean serve=true;
		/**
		 * Each read is handled as one whole command, so a command must arrive in a single read of
		 * at most 1024 bytes.
		 */
		byte[] buff=new byte[1024];
		/**
		 * identified is set by a correct PASS. busy marks a write in progress, and inBlock keeps
		 * busy set across a multi-message reply.
		 */
		boolean identified,busy,inBlock;
		int timeout=5000;
		/**
		 * Messages queued by broadcast while the client was busy; they are flushed and the list is
		 * replaced on the next read timeout.
		 */
		ArrayList<String> sendList=new ArrayList<String>();
        String type=null;

		public Server(Socket s) throws IOException {
			setName("SuperviserServer");
			this.socket=s;
			is=socket.getInputStream();
			os=socket.getOutputStream();
			socket.setSoTimeout(timeout);
		}

		boolean isBusy() { return busy; }

		void addMessage(String m) { sendList.add(m); }

		/**
		 * Non-service messages to a client that has not logged in are dropped. The payload length
		 * is padded to six digits, so 42 bytes go out as "000042" followed by the payload; the
		 * length counts bytes in the platform default encoding. busy is set during the write and
		 * cleared afterwards unless a block is in progress.
		 */
		public void sendMessage(String msg,boolean service) throws IOException {
			if(!identified && !service)
				return;
			try {
				busy=true;
				if(os!=null) {
					byte[] msgBytes=msg.getBytes();
					String size=""+msgBytes.length;
					while(size.length()<6)
						size="0"+size;
					os.write(size.getBytes());
					os.write(msgBytes);
					os.flush();
				}
			} finally {
				if(!inBlock) busy=false;
			}
		}

		/**
		 * Closes the streams and the socket once; the null socket makes later calls do nothing,
		 * and serve false ends the read loop and makes broadcast drop this client.
		 */
		public void close() throws IOException {
			if(socket!=null) {
				is.close();
				os.close();
				socket.close();
                is=null;
                os=null;
				socket=null;
				serve=false;
			}
		}

        boolean isRunning() {
            return serve;
        }

		/**
		 * Sends the greeting first and ends if that fails. It then reads commands until the peer
		 * closes, an I/O error happens or close is called. Commands other than the login ones are
		 * answered with identify until the client has logged in.
		 */
		public void run() {
			String user=null,pass=null;
			try {
				sendMessage("",true);
			} catch(IOException e) {
				System.err.println(e.toString());
				return;
			}
			while(serve) {
				try {
					// -1 means the peer closed the connection.
					int len=is.read(buff);
					if(len<0) {
						serve=false;
						continue;
					} else if(len>0) {
						// Whitespace around the command is trimmed before matching.
						String s=new String(buff,0,len).trim();
						if("".equalsIgnoreCase(s)) {
							sendMessage("",true);
							close();
					    } else if(s.startsWith("")) {
						    sendMessage("",true);
						} else if(s.startsWith("USER ")) {
							user=s.substring(5);
							sendMessage("PASS",true);
						} else if(s.startsWith("PASS")) {
							if(user==null) {
								sendMessage("503 Login with USER first",true);
								continue;
							}
							pass=s.substring(4).trim();
							// The assignment sets identified from the check.
							if(identified=checkAuth(user,pass))
								sendMessage("TYPE",true);
							else
								sendMessage("Login incorrect",true);
						} else if(s.startsWith("TYPE ")) {
							// TYPE needs USER and PASS to have been sent. It stores the client
							// type used by broadcast and answers WELCOME with the ACP, RMI, HTTP
							// and HTTPS ports, each padded to five digits ("8080" becomes
							// "08080"), leaving out any port that cannot be read.
							if(user==null) {
								sendMessage("503 Login with USER first",true);
								continue;
							}
							if(pass==null) {
								sendMessage("Login incorrect",true);
								continue;
							}
							type=s.substring(5);
            				StringBuffer sb=new StringBuffer("WELCOME");
				            try {
                                String acpPort=
                                    (String)ConfigProperty.getValue("portNumber",
                                    Manager.getInstance().getZenvizoServer().getAcpServerConfig().getConfigProperty());
                                while(acpPort.length()<5) acpPort="0"+acpPort;
			            		sb.append("").append(acpPort);
                            } catch(Exception e) {}
				            try {
                                String rmiPort=
                                    (String)ConfigProperty.getValue("portNumber",
                                    Manager.getInstance().getZenvizoServer().getJrmpServerConfig().getConfigProperty());
                                while(rmiPort.length()<5) rmiPort="0"+rmiPort;
			            		sb.append("").append(rmiPort);
                            } catch(Exception e) {}
		            		try {
                                String httpPort=""+Manager.getInstance().getZenvizoServer().getTomcatConfig().getHttpPort();
                                while(httpPort.length()<5) httpPort="0"+httpPort;
			            		sb.append("-HTTP:").append(httpPort);
                            } catch(Exception e) {}
		            		try {
                                String httpsPort=""+Manager.getInstance().getZenvizoServer().getTomcatConfig().getHttpsPort();
                                while(httpsPort.length()<5) httpsPort="0"+httpsPort;
			            		sb.append("-HTTPS:").append(httpsPort);
                            } catch(Exception e) {}
							sendMessage(sb.toString(),true);
						} else if("init".equalsIgnoreCase(s)) {
							if(!identified) {
								sendMessage("identify",true);
								continue;
							}
							sendInit();
						} else if("list".equalsIgnoreCase(s)) {
							if(!identified) {
								sendMessage("identify",true);
								continue;
							}
							sendList();
						} else if(s.startsWith("get ")) {
							if(!identified) {
								sendMessage("identify",true);
								continue;
							}
							sendProcess(s.substring(4));
						} else if("reset".equals(s)) {
							if(!identified) {
								sendMessage("identify",true);
								continue;
							}
							sendMessage("",true);
							resetAll();
						} else if("resetServer".equals(s)) {
							if(!identified) {
								sendMessage("identify",true);
								continue;
							}
							sendMessage("",true);
							resetServerError();
						} else if(s.startsWith("reset ")) {
							if(!identified) {
								sendMessage("identify",true);
								continue;
							}
							sendMessage("",true);
							reset(s.substring(6));
						} else if(s.startsWith("wall ")) {
							if(!identified) {
								sendMessage("identify",true);
								continue;
							}
							// send a broadcast message to all connected client
							sendMessage("",true);
							// wall relays the text to the clients as a MSG: broadcast.
							broadcast("MSG:"+s.substring(5));
						} else if("reload".equals(s)) {
							if(!identified) {
								sendMessage("identify",true);
								continue;
							}
							sendMessage("",true);
							// reload rebuilds the whole tree in this client thread, carrying the
							// states over.
							initialize(true);
						} else if("serverError".equals(s)) {
							if(!identified) {
								sendMessage("identify",true);
								continue;
							}
							sendMessage(getServerError(),true);
						} else if(s.startsWith("getw ")) {
							if(!identified) {
								sendMessage("identify",true);
								continue;
							}
							String toSend=getWidgetValue(s.substring(5));
							sendMessage(toSend,true);
						} else
							sendMessage(s+": unknown command",true);
					}
				} catch(SocketTimeoutException e) {
					// On a read timeout the queued messages are written in order and the queue is
					// replaced; a write failure stops the flush, and the queue is still replaced.
					if(sendList.size()>0) {
						try {
							for(int i=0;i<sendList.size();i++) {
								sendMessage(sendList.get(i),true);
							}
						} catch(IOException ioe){ ioe.printStackTrace(); }
						sendList=new ArrayList<String>();
					}
				} catch(IOException e) {
					System.err.println(e.toString());
					serve=false;
				} catch(Exception e) {
					e.printStackTrace();
					serve=false;
				}
			}
			try { close(); } catch(IOException ioe) {}
		}

		/**
		 * Rejects an empty user, a null password, the anonymous user and unknown users; otherwise
		 * compares with the stored password, which is decrypted first when an encrypted form
		 * exists.
		 */
		boolean checkAuth(String user,String pass) {
			if(user==null||user.length()==0||pass==null)
				return false;
			if("anonymous".equals(user))
				return false;
			User u=Manager.getInstance().getPrincipals().getUser(user);
			if(u==null) return false;
			String password=u.getEncryptedPassword();
			if(password!=null)
				password=u.decrypt(password);
			else
				password=u.getPassword();
			return pass.equals(password);
		}

		/**
		 * Full state for a new client: the monitor snapshot, the server error count, a marker,
		 * every process cell, EOF, then the JMS entry counts. inBlock keeps the client busy
		 * throughout, so broadcasts are queued instead of landing inside this sequence; finally
		 * releases both flags.
		 */
		void sendInit() throws IOException {
			try {
				inBlock=true;
				sendMessage(""+monitor.getSnapshot().toString(),true);
				sendMessage(""+serverErrors.size(),true);
				sendMessage("",true);
				for(Iterator it=getMap().keySet().iterator();it.hasNext();) {
					String name=(String)it.next();
					ProcessCell pc=(ProcessCell)getMap().get(name);
					sendMessage(pc.save(),true);
				}
				sendMessage("EOF",true);
				sendMessage(getJmsEntries(),true);
			} finally {
				inBlock=false;
				busy=false;
			}
		}

		/**
		 * Sends every canonical process name, one per message, between two markers, holding busy
		 * the same way sendInit does.
		 */
		void sendList() throws IOException {
			try {
				inBlock=true;
				sendMessage("",true);
				for(Iterator it=getMap().keySet().iterator();it.hasNext();) {
					String name=(String)it.next();
					sendMessage(name+"\n",true);
				}
				sendMessage("",true);
			} finally {
				inBlock=false;
				busy=false;
			}
		}

		/**
		 * State counts are refreshed only for BPM processes, which have a process name; an unknown
		 * name gets an ERROR reply.
		 */
		void sendProcess(String name) throws IOException {
			ProcessCell pc=(ProcessCell)getMap().get(name);
			if(pc!=null) {
				if(pc.getProcessName()!=null)
					updateActivity(pc);
				sendMessage(pc.save(),true);
			} else
				sendMessage("ERROR:"+name+" not found",true);
		}

		/**
		 * Resets every process cell and broadcasts each non-empty result, so all clients see the
		 * reset.
		 */
		void resetAll() throws IOException {
			for(Iterator it=getMap().values().iterator();it.hasNext();) {
				ProcessCell pc=(ProcessCell)it.next();
				String s=pc.reset();
				if(s.length()>0) broadcast(s);
			}
		}

		/**
		 * The argument is a canonical name, optionally followed by a form feed and a resource
		 * part; with a resource part only that resource of the process is reset.
		 */
		void reset(String name) throws IOException {
			String res=null;
			int sep=name.indexOf((char)12);
			if(sep!=-1) {
				res=name.substring(sep+1);
				name=name.substring(0,sep);
            }
			ProcessCell pc=(ProcessCell)getMap().get(name);
			if(pc!=null) {
				String s=null;
				if(res==null) s=pc.reset(); else s=pc.reset(res);
				if(s.length()>0) broadcast(s);
			} else
				sendMessage("ERROR:"+name+" not found",true);
		}

		/**
		 * Delegates to the outer updateActivity, which is named explicitly because this method
		 * hides it.
		 */
		void updateActivity(ProcessCell pc) {
            SuperviserLog.this.updateActivity(pc);
		}
	}

	// Closes the insert statements and the BPM connection when the object is collected; SQL errors
	// are ignored.
	public void finalize() {
		try {
			if(alertps!=null)
				alertps.close();
			if(logps!=null)
				logps.close();
			alertps=null;
			logps=null;
			if(bpmConn!=null)
				bpmConn.close();
			bpmConn=null;
		} catch(SQLException e) { }
	}

    // Answer to getw: WIDGET:<uri>, followed by the stored value when the in-memory table has a
    // row for it. Any failure, such as postInit not having prepared getMem, returns the bare
    // prefix.
    public String getWidgetValue(String uri) {
        String ret="WIDGET:"+uri+"";
		try {
            getMem.setString(1,uri);
            ResultSet rs=getMem.executeQuery();
            if(rs.next())
                ret+=rs.getString(1);
            rs.close();
		} catch(Exception e) {
            e.printStackTrace();
		}
        return ret;
    }

    // Extra configuration properties are not used; each one is only printed.
    public void setConfigProperty(ConfigProperty cf) {
        System.err.println("==> SuperviserLog additionnal property ignored: "+
            "name="+cf.getConfigPropertyName()+
            " type="+cf.getConfigPropertyType()+
            " value="+cf.getConfigPropertyValue());
    }

    /**
     * @return the maxBpmLogHistory
     */
	public long getMaxBpmLogHistory() {
		return maxBpmLogHistory;
	}

	/**
	 * @param t
	 *            the maxBpmLogHistory to set
	 */
	public void setMaxBpmLogHistory(long t) {
		// Read on every logged event and maintenance pass, so a change takes effect at once.
		this.maxBpmLogHistory = t;
	}

    /**
     * @return the maxBpmLogRowSize
     */
	public int getMaxBpmLogRowSize() {
		return maxBpmLogRowSize;
	}

	/**
	 * @param m
	 *            the maxBpmLogRowSize to set
	 */
	public void setMaxBpmLogRowSize(int m) {
		// Read on every logged event and maintenance pass, so a change takes effect at once; 0
		// also stops inserts.
		this.maxBpmLogRowSize = m;
	}

    /**
	 * @return the defragBpmLogOnRotate
	 */
	public boolean isDefragBpmLogOnRotate() {
		return defragBpmLogOnRotate;
	}

	/**
	 * @param b
	 *            the defragBpmLogOnRotate to set
	 */
	public void setDefragBpmLogOnRotate(boolean b) {
		// Checked on each maintenance pass that deleted rows.
		this.defragBpmLogOnRotate = b;
	}
}
