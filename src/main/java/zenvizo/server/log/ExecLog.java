/*
 * Writes each accepted log event to the file as a formatted block, then adds a snapshot of the
 * server's state: license details from the local license server, active connector connections and
 * active bean instances. It can then start an external process and/or a Thread subclass loaded by
 * name, handing each the event. Credentials and the RMI registry port are resolved lazily on the
 * first written event, from the first member of the "system" group. A null event or null record
 * calls archive() instead of writing. After each write the file is rotated once it grows past
 * rotateSize.
 */
package zenvizo.server.log;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import zenvizo.data.NDEntry;
import zenvizo.data.NDList;
import zenvizo.license.client.LicenseClientImpl;
import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.User;
import zenvizo.server.system.management.BeanInstance;
import zenvizo.server.system.management.RAConnection;
import zenvizo.tools.CommandAdmin;
import zenvizo.util.Cipher;
import zenvizo.util.StringUtility;

public class ExecLog extends FileLog {
	/**
	 * Shared by logMessage and the two private list methods it calls; all run under the instance
	 * lock of the synchronized logMessage.
	 */
	SimpleDateFormat form = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");
	private String nl = System.getProperty("line.separator");
	/**
	 * Stays false if initialize throws, so every later event retries the lookup.
	 */
	private boolean initialized;
	/**
	 * Rebuilt before each info section; listConnection and listEjb read it for the operation and
	 * target they invoke.
	 */
	CommandAdmin cmd;
	/**
	 * Port, user and password are filled by initialize and reused in the RMI URLs, the process
	 * arguments and the launched class's setters.
	 */
	int port;
	String user;
	String password;
	/**
	 * Connector and bean act as exact-name filters for the listings; null or empty means list
	 * everything.
	 */
	String connector;
	String bean;
	String process;
	String className;

	/**
	 * Takes the first member of the "system" group as the account; an empty group or missing user
	 * throws, which is printed and leaves initialized false.
	 */
	private void initialize() {
		try {
			String admin[] = Manager.getInstance().getPrincipals().getGroup(
					"system").getMember();
			User usr = Manager.getInstance().getPrincipals().getUser(admin[0]);
			user = usr.getName();
			password = usr.getEncryptedPassword();

			// A stored encrypted password is decrypted and preferred; the plain password is used
			// only when no encrypted one exists.
			if (password != null) {
				password = Cipher.decrypt("WL", password);
			} else {
				password = usr.getPassword();
			}

			port = Manager.getInstance().getRegistryPort("rmi");
			initialized = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Order of the output: event block, error text, separator, license section, connector section,
	 * EJB section, optional process, optional class, then flush and possible rotation. Each
	 * section sits in its own try, so a failure is written into the log and the later sections
	 * still run.
	 */
	public synchronized void logMessage(LogMessageEvent lme) {
		// A null event is used purely as a signal to archive the current file.
		if (lme == null) {
			this.archive();
			return;
		}

		LogEvent record = lme.getRecord();

		// With no open writer nothing is written, and a null record is then not archived either.
		if (this.log == null) {
			return;
		}

		if (record == null) {
			this.archive();
			return;
		} else if (!this.checkFilters(record)) {
			return;
		}

		if (!initialized)
			initialize();

		StringBuffer sb = new StringBuffer();
		sb.append(form.format(new Date(record.getTime()))).append(" ");
		sb.append(record.getEventLevel()).append(" ");
		sb.append("[").append(record.getEventModule()).append("] ");
		sb.append(record.getEventName()).append(this.nl);
		sb.append("\tMSG ");

		if (record.getName() != null)
			sb.append(record.getName()).append(" : ");

		sb.append(record.getMessage()).append(this.nl);
		sb.append("\tinstance = ").append(record.get("instance")).append(this.nl);
		sb.append("\ttype = ").append(record.get("type")).append(this.nl);
		sb.append("\terror = ");

		// The full error is taken out of the record here and restored near the end; in between the
		// record carries the shortened text.
		String error = (String) record.remove("error");
		String shortError = error;

		try {
			StringBuffer errsb = new StringBuffer();
			// A null error is read as an empty string.
			LineNumberReader lnr = new LineNumberReader(new StringReader(error != null ? error : ""));

			// Without traceErrors only the first line is kept; with it every line is kept except
			// stack frames from sun., zenvizo. and java. packages.
			if (!this.traceErrors) {
				// Without traceErrors only the first line of the error is kept.
				errsb.append(lnr.readLine()).append(this.nl);
			} else {
				String line;

				// Example: "java.io.IOException: x", "\tat java.io.File.open", "\tat
				// com.acme.Job.run" keeps the first and last lines and drops the java. frame.
				while ((line = lnr.readLine()) != null) {
					if (line.startsWith("\tat sun.") || line.startsWith("\tat zenvizo.")
							|| line.startsWith("\tat java.")) {
					} else {
						errsb.append(line).append(this.nl);
					}
				}
			}

			shortError = errsb.toString();
			sb.append(shortError);
		} catch (IOException iox) {
		}

		this.log.print(sb.toString());
		this.log.println("\t=======================================");

		try {
			// License info
			this.log.println("\tLicense info:");
			// Connects to the license server on the local RMI registry port found by initialize
			// and writes the formatted reply of request(1000).
			LicenseClientImpl lc = new LicenseClientImpl("", "_mgmt_license_",
					"rmi://localhost:" + port + "/zenvizo/LicenseServer",
					false);
			lc.connect();
			String lic = lc.request(1000);
			this.log.print(LicenseClientImpl.display(lic));
			this.log.println("\t=======================================");
		} catch (Throwable t) {
			t.printStackTrace(this.log);
		}

		try {
			// Connector info
			this.log.println("\tConnector info:");
			// A fresh admin client is pointed at the local management endpoint with the system
			// account before the connector listing.
			this.cmd = new CommandAdmin();
			this.cmd.setURL("rmi://localhost:" + port + "/mgmt/MEJB");
			this.cmd.setUser(user);
			this.cmd.setPassword(password);
			this.listConnection();
			this.log.println("\t=======================================");
		} catch (Throwable t) {
			t.printStackTrace(this.log);
		}

		try {
			// Ejb info
			this.log.println("\tEJB info:");
			// A second fresh client is used for the bean listing, so state from the connector
			// query does not carry over.
			this.cmd = new CommandAdmin();
			this.cmd.setURL("rmi://localhost:" + port + "/mgmt/MEJB");
			this.cmd.setUser(user);
			this.cmd.setPassword(password);
			this.listEjb();
			this.log.println("\t=======================================");
		} catch (Throwable t) {
			t.printStackTrace(this.log);
		}

		// The shortened error is put back so the process argument and the launched class see the
		// trimmed text rather than the full trace.
		record.put("error", shortError);

		try {
			if (this.process != null) {
				// Thirteen arguments: the command, then the option pairs -u user, -p password, -P
				// port, -c connector, -b bean and -x the record's string form.
				String argv[] = new String[13];

				argv[0] = StringUtility.parseSystemProperty(this.process);
				argv[1] = "-u";
				argv[2] = this.user;
				argv[3] = "-p";
				argv[4] = this.password;
				argv[5] = "-P";
				argv[6] = "" + this.port;
				argv[7] = "-c";
				// A null or empty connector becomes "-", so the -c option always has a value; the
				// bean at -b follows the same rule.
				argv[8] = (this.connector == null ? "-" : (this.connector.length() > 0
						? this.connector : "-"));
				argv[9] = "-b";
				argv[10] = (this.bean == null ? "-" : (this.bean.length() > 0
						? this.bean : "-"));
				argv[11] = "-x";
				argv[12] = record.toString();
				this.log.println("\tExecute process [" + StringUtility.parseSystemProperty(this.process) + 
						"]");

				// The launcher receives this log writer and is started without waiting for it
				// here.
				CommandLauncher p = new CommandLauncher(argv);
				p.setLog(this.log);
				p.start();
				this.log.println("\t=======================================");
			}
		} catch (Throwable t) {
			this.log.println("\tProcess error: " + t.getMessage());
			this.log.println("\t=======================================");
		}

		try {
			if (this.className != null) {
				this.log.println("\tLaunch class [" + this.className + "]");

				// The class needs a no-argument constructor and must extend Thread; otherwise the
				// exception is reported as a launch class error below.
				Class thClass = Class.forName(this.className);
				Thread th = (Thread) thClass.newInstance();

				// Each setter is optional: getDeclaredMethod sees only methods declared by the
				// class itself, not inherited ones, and any lookup or call failure is ignored.
				try {
					Class ct[] = new Class[1];
					ct[0] = LogEvent.class;
					Method mt = thClass.getDeclaredMethod("setRecord", ct);
					Object par[] = new Object[1];
					par[0] = record;
					mt.invoke(th, par);
				} catch (Throwable ignoreTh) {
				}

				try {
					Class ct[] = new Class[1];
					ct[0] = String.class;
					Method mt = thClass.getDeclaredMethod("setUser", ct);
					Object par[] = new Object[1];
					par[0] = this.user;
					mt.invoke(th, par);
				} catch (Throwable ignoreTh) {
				}

				try {
					Class ct[] = new Class[1];
					ct[0] = String.class;
					Method mt = thClass.getDeclaredMethod("setPassword", ct);
					Object par[] = new Object[1];
					par[0] = this.password;
					mt.invoke(th, par);
				} catch (Throwable ignoreTh) {
				}

				try {
					Class ct[] = new Class[1];
					// setPort is matched only with a primitive int parameter; an Integer parameter
					// would not be found.
					ct[0] = Integer.TYPE;
					Method mt = thClass.getDeclaredMethod("setPort", ct);
					Object par[] = new Object[1];
					par[0] = new Integer(this.port);
					mt.invoke(th, par);
				} catch (Throwable ignoreTh) {
				}

				try {
					Class ct[] = new Class[1];
					ct[0] = PrintWriter.class;
					Method mt = thClass.getDeclaredMethod("setLog", ct);
					Object par[] = new Object[1];
					par[0] = this.log;
					mt.invoke(th, par);
				} catch (Throwable ignoreTh) {
				}

				// Connector and bean are passed only when non-empty, so the class keeps its own
				// defaults otherwise.
				if ((this.connector != null) && (this.connector.length() != 0)) {
					try {
						Class ct[] = new Class[1];
						ct[0] = String.class;
						Method mt = thClass.getDeclaredMethod("setConnector", ct);
						Object par[] = new Object[1];
						par[0] = this.connector;
						mt.invoke(th, par);
					} catch (Throwable ignoreTh) {
					}
				}

				if ((this.bean != null) && (this.bean.length() != 0)) {
					try {
						Class ct[] = new Class[1];
						ct[0] = String.class;
						Method mt = thClass.getDeclaredMethod("setBean", ct);
						Object par[] = new Object[1];
						par[0] = this.bean;
						mt.invoke(th, par);
					} catch (Throwable ignoreTh) {
					}
				}

				// The thread starts only after all setters have been tried.
				th.start();
				this.log.println("\t=======================================");
			}
		} catch (Throwable t) {
			this.log.println("\tLaunch class error: " + t.getMessage());
			this.log.println("\t=======================================");
		}

		// Restores the record to its state on entry: the full error, or no error key if there was
		// none.
		if (error != null) {
			record.put("error", error);
		} else {
			record.remove("error");
		}
		this.log.flush();

		// Rotation is checked only when rotateSize exceeds 1000; e.g. rotateSize 5000 with a
		// 6000-byte file rotates, while rotateSize 800 never rotates.
		if (this.rotateSize > 1000) {
			long size = this.logFile.length();

			if (size > this.rotateSize) {
				this.rotate();
			}
		}
	}

	public synchronized void setConnector(String s) {
		this.connector = s;
	}

	public synchronized String getConnector() {
		return this.connector;
	}

	public synchronized void setBean(String s) {
		this.bean = s;
	}

	public synchronized String getBean() {
		return this.bean;
	}

	public synchronized void setProcess(String s) {
		this.process = s;
	}

	public synchronized String getProcess() {
		return this.process;
	}

	public synchronized void setClassName(String s) {
		this.className = s;
	}

	public synchronized String getClassName() {
		return this.className;
	}

	/**
	 * The reply is a list of entries whose values are lists; only inner entries holding
	 * RAConnection arrays are printed, others are skipped.
	 */
	private void listConnection() throws Exception {
		cmd.setOperation("active");
		cmd.setTarget("jca");

		NDList l;
		RAConnection rc[];
		NDList list = (NDList) cmd.invoke();

		for (int i = 0; i < list.size(); i++) {
			NDEntry el = (NDEntry) list.get(i);
			l = (NDList) el.getValue();

			for (int j = 0; j < l.size(); j++) {
				NDEntry el2 = (NDEntry) l.get(j);

				if (el2.getValue() instanceof RAConnection[]) {
					rc = (RAConnection []) el2.getValue();

					for (int k = 0; (rc != null) && (k < rc.length); k++) {
						String slot;
						String name;
						// The name is split at its last slash: "eis/pool/3" gives name "eis/pool"
						// and slot "3"; a name without a slash gets slot "?".
						int idx = rc[k].getName().lastIndexOf('/');

						if (idx != -1) {
							name = rc[k].getName().substring(0, idx);
							slot = rc[k].getName().substring(idx + 1);
						} else {
							name = rc[k].getName();
							slot = "?";
						}

						// The connector filter compares against the part before the slot, not the
						// full name.
						if ((this.connector == null) || (this.connector.length() <= 0)
								|| this.connector.equals(name)) {
							this.log.print("\tName=" + name + " slot=" + slot);
							this.log.println(" startDate="
									+ form.format(new Date(rc[k].getStartTime())));

							// An idle time of 0 means no idle timestamp, so the line is omitted.
							if (rc[k].getIdleTime() != 0) {
								this.log.println("\t\tIdleDate="
										+ form.format(new Date(rc[k].getIdleTime())));
							}

							// State 0 prints READY; every other value prints USED.
							this.log.println("\t\tstate="
									+ ((rc[k].getState() == 0) ? "READY" : "USED"));
							this.log.println("\t\tcycle=" + rc[k].getLifeCyle());
							this.log.println("\t\tdeviceName=" + rc[k].getDeviceName());
							this.log.println("\t\tuserName=" + rc[k].getUserName());
							this.log.println("\t\tstateName=" + rc[k].getStateName());
							this.log.println("\t\tcallerName=" + rc[k].getCallerName());
							this.log.println("\t\tbusinessObject="
									+ rc[k].getBusinessObject());
						}
					}
				}
			}
		}
	}

	/**
	 * Lists active bean instances, skipping those whose remote interface lies in
	 * zenvizo.server.system.management, and filtering by exact bean name when one is set.
	 */
	private void listEjb() throws Exception {
		cmd.setOperation("active");
		cmd.setTarget("bean");

		NDList l;
		BeanInstance bi[];
		NDList list = (NDList) cmd.invoke();

		for (int i = 0; i < list.size(); i++) {
			NDEntry el = (NDEntry) list.get(i);
			l = (NDList) el.getValue();

			for (int j = 0; j < l.size(); j++) {
				NDEntry el2 = (NDEntry) l.get(j);

				if (el2.getValue() instanceof BeanInstance[]) {
					bi = (BeanInstance []) el2.getValue();

					for (int k = 0; (bi != null) && (k < bi.length); k++) {
						// Management beans are skipped whether or not a bean filter is set.
						if (bi[k].getRemoteInterface().startsWith("zenvizo.server.system.management")) {
						} else {
							if ((this.bean == null) || (this.bean.length() <= 0)
									|| this.bean.equals(bi[k].getName())) {
								this.log.print("\tName=" + bi[k].getName());
								this.log.println(" startDate="
										+ form.format(new Date(bi[k].getStartTime())));
								this.log.println("\t\tstate="
										+ ((bi[k].getState() == 0) ? "READY" : "USED"));
								this.log.println("\t\tremoteInterface="
										+ bi[k].getRemoteInterface());
								// Printed as caller@protocol:/host.
								this.log.println("\t\tcaller=" + bi[k].getCaller() + "@"
										+ bi[k].getProtocol() + ":/" + bi[k].getRemoteHost());

								// The resource list is printed only when the bean reports one.
								if (bi[k].getResources() != null) {
									this.log.println("\t\tResources:");

									for (int ii = 0; ii < bi[k].getResources().length; ii++) {
										this.log.println("\t\t\t" + bi[k].getResources()[ii]);
									}
								}
							}
						}
					}
				}
			}
		}
	}
}
