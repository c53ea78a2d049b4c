/*
 * Builds a per-component naming tree (comp and comp/env) for a deployed server object and installs
 * it on the current thread through a pluggable ThreadEnv. populate creates the tree and binds
 * environment entries, resource references (connectors, JDBC, mail, URL, JMS), destination
 * references, web service references, UserTransaction, server services and EJB references. Every
 * binding is also copied into a parallel zenvizo.util.Directory tree, which is stored on the
 * RtServerObject. A later populate for the same object replays that stored tree instead of
 * resolving the descriptors again. setRuntime then adds per-call values under comp/env, and unset
 * and setEnvironment pass detach and reset requests on to the ThreadEnv.
 */
package zenvizo.server.resource;

import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.activation.CommandInfo;
import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.jms.ConnectionFactory;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XATopicConnectionFactory;
import javax.mail.Authenticator;
import javax.mail.Session;
import javax.naming.Context;
import javax.naming.NamingException;

import zenvizo.manager.ExecutionThreadContext;
import zenvizo.process.DelegateProc;
import zenvizo.process.ProcessRuntime;
import zenvizo.server.Container;
import zenvizo.server.ExecutionContext;
import zenvizo.server.Manager;
import zenvizo.server.NameBind;
import zenvizo.server.concurrency.DelegateLock;
import zenvizo.server.concurrency.LockFactory;
import zenvizo.server.deploy.Bean;
import zenvizo.server.deploy.EjbLocalRef;
import zenvizo.server.deploy.EjbRef;
import zenvizo.server.deploy.EnvEntry;
import zenvizo.server.deploy.MessageDestinationRef;
import zenvizo.server.deploy.MessageDriven;
import zenvizo.server.deploy.ResourceEnvRef;
import zenvizo.server.deploy.ResourceRef;
import zenvizo.server.deploy.ServerObject;
import zenvizo.server.deploy.Service;
import zenvizo.server.deploy.ServiceRef;
import zenvizo.server.deploy.runtime.EnterpriseApplication;
import zenvizo.server.deploy.runtime.JdbcSource;
import zenvizo.server.deploy.runtime.MailConfig;
import zenvizo.server.deploy.runtime.ResourcePrincipal;
import zenvizo.server.deploy.runtime.RtConnector;
import zenvizo.server.deploy.runtime.RtEjbLocalRef;
import zenvizo.server.deploy.runtime.RtEjbRef;
import zenvizo.server.deploy.runtime.RtResourceEnvRef;
import zenvizo.server.deploy.runtime.RtResourceRef;
import zenvizo.server.deploy.runtime.RtServerObject;
import zenvizo.server.deploy.runtime.RtServiceRef;
import zenvizo.server.deploy.runtime.ServiceResource;
import zenvizo.server.log.DelegateLog;
import zenvizo.server.log.UserLogRecord;
import zenvizo.server.security.DelegateSec;
import zenvizo.server.security.ZenvizoPrincipals;
import zenvizo.server.transaction.UserTransactionRef;
import zenvizo.transaction.TxContext;
import zenvizo.util.LogRecord;
import zenvizo.util.StringUtility;
import zenvizo.util.URLParser;

/**
 * Holds the ThreadEnv chosen at construction and the server default mail session; every context
 * method here works through threadEnv.
 */
public class Environment {

    /**
     * A single static instance that every Environment shares, bound as comp/UserTransaction for
     * components whose transaction type is Bean.
     */
    static UserTransactionRef userTransactionRef = new UserTransactionRef();

    PrintWriter logWriter;
    Session defaultMailSession;
    /**
     * Set to ApacheEnv if that class loads, otherwise TyrexEnv; left null if neither class loads.
     */
    ThreadEnv threadEnv;

    /**
     * Replaced on each populate that builds a fresh context, so it holds the factory from the most
     * recent build.
     */
    LockFactory lockFactory;

    public Environment(Manager mgr) {
	Manager manager = mgr;
	logWriter = manager.getLogWriter();

	try {
	    // The implementation is loaded by name through Manager.classLoader and instantiated
	    // reflectively; a load failure is printed and the second class is tried.
	    threadEnv = (ThreadEnv) Manager.classLoader.loadClass("zenvizo.server.resource.ApacheEnv").newInstance();
	}
	catch(Exception ax) {
	    ax.printStackTrace();
	    try {
		// Any failure of this fallback is ignored.
		threadEnv = (ThreadEnv) Manager.classLoader.loadClass("zenvizo.server.resource.TyrexEnv").newInstance();
	    }
	    catch(Exception tx) {
	    }
	}

	//
	// Initialisation de la session par defaut.
	//
	Properties props = new Properties();

	// Defaults for the server-wide mail session; per-reference sessions in populate start from
	// empty properties instead.
	props.put("mail.store.protocol", "pop3");
	props.put("mail.transport.protocol", "smtp");
	props.put("mail.host", "localhost");
	props.put("mail.user", "zenvizo");

	Authenticator auth = new LockAuthenticator();

	// Session.getDefaultInstance creates the JVM-wide default session on its first call and
	// returns that same session afterwards.
	defaultMailSession = Session.getDefaultInstance(props, auth);

	MailcapCommandMap mailcap = new MailcapCommandMap();

	// Replaces the process-wide default activation CommandMap with a new MailcapCommandMap, so
	// every JavaBeans Activation user in the JVM sees it.
	CommandMap.setDefaultCommandMap(mailcap);

    }

    /**
     * Returns the root context installed on the current thread. It returns null when the base
     * contexts cannot be built, UserTransaction cannot be bound, no bpm repository name is
     * configured, or setContext fails. Failures on single references are logged and skipped.
     */
    public Context populate(RtServerObject rtso) {
	Manager manager = Manager.getInstance();
	ServerObject appli = rtso.getServerObject();
	String jndiName = null;
	Context root = null;
	Context comp = null;
	Context env = null;

	zenvizo.util.Directory saveRoot = null;
	zenvizo.util.Directory saveComp = null;
	zenvizo.util.Directory saveEnv = null;

	// Must run before createContext and setContext are called on threadEnv.
	threadEnv.initialize();

	rtso.getRtJar();

	boolean foundRepository = false;
	boolean foundBpmRepository = false;
	boolean foundMemory = false;

	EnterpriseApplication ea = null;
	// ea stays null when the jar or its enterprise application is missing, because the
	// NullPointerException is swallowed.
	try {
	    ea = rtso.getRtJar().getEnterpriseApplication();
	}
	catch(NullPointerException x) {
	}

	try {
	    // Fast path: if a Directory snapshot was stored by an earlier build, it is replayed and
	    // returned at once, so no later step runs again and the objects bound the first time are
	    // reused.
	    root = clone(rtso);
	    if(root != null) {
		try {
		    threadEnv.setContext(root);
		    return root;
		}
		catch(Exception nx) {
		    log("setContext", appli, nx);
		    return null;
		}
	    }

	    // The JNDI tree and the Directory tree are built in step. Directory names are relative to
	    // their parent, so "jdbc/orders" is stored as "orders" under saveJdbc.
	    root = threadEnv.createContext();
	    saveRoot = new zenvizo.util.Directory("");
	    saveComp = saveRoot.createSubdirectory("comp");
	    saveEnv = saveComp.createSubdirectory("env");

	    comp = root.createSubcontext("comp");
	    env = comp.createSubcontext("env");

	    // String values are passed through parseSystemProperty before binding, and the same value
	    // goes into both trees.
	    EnvEntry[] cp = rtso.getEnvEntry();
	    if(cp != null) {
		for(int i = 0; i < cp.length; i++) {
		    Object val = cp[i].getEnvEntryValue();
		    if(val != null && val instanceof String) {
			val = StringUtility.parseSystemProperty((String) val);
		    }
		    saveEnv.bind(cp[i].getEnvEntryName(), val);
		    // parse splits the name on "/", so "a/b" is bound as segments a then b under env.
		    NameBind.addBinding(env, parse(cp[i].getEnvEntryName()), val);
		}
	    }
	}
	catch(Exception nx) {
	    log("context", appli, nx);
	    return null;
	}


	//
	// On ajoute les ressources enregistrees.
	//
	ResourceRef[] rRef = appli.getResourceRef();

	// These subcontexts and their Directory twins are created together on the first name with the
	// matching prefix; each pair must be created at the same time because later binds use both.
	Context eis = null;
	Context jdbc = null;
	Context mail = null;
	Context urlctx = null;
	Context jms = null;
	Context jaxrpc = null;

	zenvizo.util.Directory saveEis = null;
	zenvizo.util.Directory saveJdbc = null;
	zenvizo.util.Directory saveMail = null;
	zenvizo.util.Directory saveUrl = null;
	zenvizo.util.Directory saveJms = null;
	zenvizo.util.Directory saveJaxrpc = null;

	// Server-side name taken from the runtime descriptor; it can be replaced by a connector's
	// canonical name or by a URL carrying credentials.
	String srvJndi;

	// Each reference has its own try block, so one failure is logged under its name and the loop
	// goes on.
	if(rRef != null) {
	    for(int i = 0; i < rRef.length; i++) {
		try {
		    jndiName = rRef[i].getResRefName();
		    // The res-ref-name is the key into the runtime descriptor; a missing entry is logged
		    // and nothing is bound.
		    RtResourceRef rtResRef = rtso.getRtResourceRef(jndiName);
		    if(rtResRef == null) {
			//
			// Theoriquement, ce cas ne devrait pas se produire.
			//
			log(jndiName, rRef[i].getResType(), new java.util.MissingResourceException(jndiName, rRef[i].getResType(), jndiName));
			System.err.println("RESSOURCE-NON-PRESENTE:"+jndiName);
		    }
		    else {
			srvJndi = rtResRef.getJndiName();

			String type = rRef[i].getResType();
			// When the application knows the connector, its canonical name replaces srvJndi before
			// the ConnectorRef is built.
			if("javax.resource.cci.ConnectionFactory".equals(type)) {
			    RtConnector con = ea.getRtConnector(srvJndi);
			    ConnectorRef cr = null;
			    if(con != null) {
				srvJndi = con.getCanonicalJndiName();
			    }

			    //
			    // Les connecteurs pointent toujours vers la racine
			    // de l'annuaire du serveur. C'est le CCI ConnectorRef
			    // qui pointe vers le lieu d'enregistrement local.
			    //
			    if(jndiName.startsWith("eis/")) {
				// "eis/cci" is bound in the eis context with the flag true and stored as "cci";
				// other names go directly into env with the flag false.
				if(eis == null) {
				    eis = env.createSubcontext("eis");
				    saveEis = saveEnv.createSubdirectory("eis");
				}
				cr = new ConnectorRef(srvJndi, jndiName);
				cr.bind(eis, true);
				saveEis.bind(jndiName.substring(4), cr);
			    }
			    else {
				cr = new ConnectorRef(srvJndi, jndiName);
				cr.bind(env, false);
				saveEnv.bind(jndiName, cr);
			    }
			}
			else if("javax.sql.DataSource".equals(type)) {
			    //
			    // Enregistrement d'une source de donnees JDBC.
			    // On verifie que l'on a bien les moyens de construire
			    // cette source de donnee.
			    //
			    JdbcSource ds = (JdbcSource) manager.getJdbcDataSource(srvJndi);
			    // A DataSource reference whose server source the manager does not know aborts this
			    // entry; the outer catch logs it.
			    if(ds == null) {
				//
				// Cas theoriquement impossible normalement.
				// Cependant on ne devrait pas le laisser passer
				// puisque cela indique probablement une erreur.
				//
				throw new IllegalArgumentException("missing resource");
			    }

			    //
			    // On construit en gerant les erreurs du cote admin.
			    //
			    JdbcFactory fact = new JdbcFactory(ds, rtResRef, rRef[i]);
			    try {
				// From here on, the name used for binding is the one the factory reports, not the
				// raw res-ref-name.
				jndiName = fact.getJndiName();
				// Records which of the three standard names the application declared, so the
				// defaults added near the end are skipped for those names.
				if("jdbc/repository".equals(jndiName)) {
				    foundRepository = true;
				}
				else if("jdbc/bpm".equals(jndiName)) {
				    foundBpmRepository = true;
				}
				else if("jdbc/memory".equals(jndiName)) {
				    foundMemory = true;
				}

				// The prefix "jdbc/" is five characters, so "jdbc/orders" is bound through
				// fact.bind(jdbc) and stored as "orders".
				if(jndiName.startsWith("jdbc/")) {
				    if(jdbc == null) {
					jdbc = env.createSubcontext("jdbc");
					saveJdbc = saveEnv.createSubdirectory("jdbc");
				    }
				    fact.bind(jdbc);
				    saveJdbc.bind(jndiName.substring(5), fact);
				}
				else {
				    fact.bind(env);
				    saveEnv.bind(jndiName, fact);
				}
			    }
			    catch(Exception x) {
				x.printStackTrace();
				// Rethrown so the loop's catch logs it under this reference's name.
				throw x;
			    }
			}
			else if("javax.mail.Session".equals(type)) {
			    // Only non-empty MailConfig values are copied; a key missing from MailConfig is
			    // not taken from the default session's properties.
			    Properties props = new Properties();

			    MailConfig mc = rtResRef.getMailConfig();
			    if(mc != null) {
				String val = mc.getMailStoreProtocol();
				if(val != null && val.length() != 0) {
				    props.put("mail.store.protocol", val);
				}
				val = mc.getMailTransportProtocol();
				if(val != null && val.length() != 0) {
				    props.put("mail.transport.protocol", val);
				}
				val = mc.getMailHost();
				if(val != null && val.length() != 0) {
				    props.put("mail.host", val);
				}
				val = mc.getMailFrom();
				if(val != null && val.length() != 0) {
				    props.put("mail.from", val);
				}
			    }

			    //
			    // Determine si une authentification est necessaire.
			    //
			    Authenticator auth = null;
			    // With Container auth, the user and password come from the runtime principal. If
			    // that gives no user, both are taken from the current TxContext. Any other
			    // res-auth leaves auth null.
			    if(rRef[i].getResAuth().equals("Container")) {
				String user = null;
				String pass = null;
				ResourcePrincipal rp = rtResRef.getResourcePrincipal();
				if(rp != null) {
				    user = rp.getUser();
				    pass = rp.getPassword();
				}
				if(user == null) {
				    user = TxContext.getUser();
				    pass = TxContext.getPassword();
				}

				auth = new ContainerAuthenticator(user, pass);
			    }

			    //
			    // On cree une nouvelle session.
			    //
			    Session sess = Session.getInstance(props, auth);
			    // The prefix "mail/" is five characters, so "mail/smtp" is bound in the mail
			    // context as "smtp".
			    if(jndiName.startsWith("mail/")) {
				if(mail == null) {
				    mail = env.createSubcontext("mail");
				    saveMail = saveEnv.createSubdirectory("mail");
				}
				NameBind.addBinding(mail, parse(jndiName.substring(5)), sess);
				saveMail.bind(jndiName.substring(5), sess);
			    }
			    else {
				NameBind.addBinding(env, parse(jndiName), sess);
				saveEnv.bind(jndiName, sess);
			    }
			}
			else if("java.net.URL".equals(type)) {
			    //
			    // Cas du authentifiant en Container.
			    // On le met dans l'URL.
			    //
			    if(rRef[i].getResAuth().equals("Container")) {
				// With Container auth and a principal present, the user and password are written
				// into the URL string itself through URLParser before it is parsed.
				ResourcePrincipal rp = rtResRef.getResourcePrincipal();
				if(rp != null) {
				    URLParser parse = new URLParser(srvJndi);
				    parse.setUser(rp.getUser());
				    parse.setPassword(rp.getPassword());
				    srvJndi = parse.toString();
				}
			    }

			    // A malformed string throws MalformedURLException, which the loop logs before
			    // moving on to the next reference.
			    URL url = new URL(srvJndi);
			    if(jndiName.startsWith("url/")) {
				if(urlctx == null) {
				    urlctx = env.createSubcontext("url");
				    saveUrl = saveEnv.createSubdirectory("url");
				}
				NameBind.addBinding(urlctx, parse(jndiName.substring(4)), url);
				saveUrl.bind(jndiName.substring(4), url);
			    }
			    else {
				NameBind.addBinding(env, parse(jndiName), url);
				saveEnv.bind(jndiName, url);
			    }
			}
			else if("javax.jms.QueueConnectionFactory".equals(type)) {
			    //
			    // Source de donnees JMS particuliere.
			    //
			    Object cf = manager.getJms(srvJndi);
			    // The JMS factory must exist on the server; here it is only used to choose the
			    // wrapper type.
			    if(cf == null) {
				throw new IllegalArgumentException("missing resource");
			    }

			    ConnectionFactoryWrap fact = null;
			    // XA is tested first because XAQueueConnectionFactory extends
			    // QueueConnectionFactory; in the other order, an XA factory would get the plain
			    // queue wrapper.
			    if(cf instanceof XAQueueConnectionFactory) {
				fact = new XAQueueConnectionFactoryWrap(srvJndi, rtResRef, rRef[i]);
			    }
			    else if(cf instanceof QueueConnectionFactory) {
				fact = new QueueConnectionFactoryWrap(srvJndi, rtResRef, rRef[i]);
			    }
			    else if(cf instanceof ConnectionFactory) {
				fact = new ConnectionFactoryWrap(srvJndi, rtResRef, rRef[i]);
			    }

			    if(fact != null) {
				jndiName = fact.getName();
				// The prefix "jms/" is four characters, so "jms/orders" is bound in the jms
				// context as "orders".
				if(jndiName.startsWith("jms/")) {
				    if(jms == null) {
					jms = env.createSubcontext("jms");
					saveJms = saveEnv.createSubdirectory("jms");
				    }
				    fact.bind(jms);
				    saveJms.bind(jndiName.substring(4), fact);
				}
				else {
				    fact.bind(env);
				    saveEnv.bind(jndiName, fact);
				}
			    }
			    else {
				// Used when cf implements none of the three interfaces tested above; it follows
				// the same jms/ prefix rule.
				XAConnectionFactoryWrap xfact = new XAConnectionFactoryWrap(srvJndi, rtResRef, rRef[i]);
				jndiName = xfact.getName();
				if(jndiName.startsWith("jms/")) {
				    if(jms == null) {
					jms = env.createSubcontext("jms");
					saveJms = saveEnv.createSubdirectory("jms");
				    }
				    xfact.bind(jms);
				    saveJms.bind(jndiName.substring(4), xfact);
				}
				else {
				    xfact.bind(env);
				    saveEnv.bind(jndiName, xfact);
				}
			    }
			}
			else if("javax.jms.TopicConnectionFactory".equals(type)) {
			    Object cf = manager.getJms(srvJndi);
			    if(cf == null) {
				throw new IllegalArgumentException("missing resource");
			    }

			    ConnectionFactoryWrap fact = null;
			    // Same ordering as the queue case: XATopicConnectionFactory extends
			    // TopicConnectionFactory, so it must be tested first.
			    if(cf instanceof XATopicConnectionFactory) {
				fact = new XATopicConnectionFactoryWrap(srvJndi, rtResRef, rRef[i]);
			    }
			    else if(cf instanceof TopicConnectionFactory) {
				fact = new TopicConnectionFactoryWrap(srvJndi, rtResRef, rRef[i]);
			    }
			    else if(cf instanceof ConnectionFactory) {
				fact = new ConnectionFactoryWrap(srvJndi, rtResRef, rRef[i]);
			    }

			    if(fact != null) {
				jndiName = fact.getName();
				if(jndiName.startsWith("jms/")) {
				    if(jms == null) {
					jms = env.createSubcontext("jms");
					saveJms = saveEnv.createSubdirectory("jms");
				    }
				    fact.bind(jms);
				    saveJms.bind(jndiName.substring(4), fact);
				}
				else {
				    fact.bind(env);
				    saveEnv.bind(jndiName, fact);
				}
			    }
			    else {
				XAConnectionFactoryWrap xfact = new XAConnectionFactoryWrap(srvJndi, rtResRef, rRef[i]);
				jndiName = xfact.getName();
				if(jndiName.startsWith("jms/")) {
				    if(jms == null) {
					jms = env.createSubcontext("jms");
					saveJms = saveEnv.createSubdirectory("jms");
				    }
				    xfact.bind(jms);
				    saveJms.bind(jndiName.substring(4), xfact);
				}
				else {
				    xfact.bind(env);
				    saveEnv.bind(jndiName, xfact);
				}
			    }
			}
			else {
			    // Any other res-type is rejected; the loop logs it and binds nothing for it.
			    throw new IllegalArgumentException(type);
			}
		    }
		}
		catch(Exception nx) {
		    log(jndiName, appli, nx);
		}
	    }
	}

	//
	// On ajoute les ressources enregistrees.
	//
	ResourceEnvRef[] rEnvRef = appli.getResourceEnvRef();

	// Message destination references are read only when the component has no resource-env-ref
	// array at all.
	if(rEnvRef != null) {
	    for(int i = 0; i < rEnvRef.length; i++) {
		try {
		    jndiName = rEnvRef[i].getResourceEnvRefName();
		    String type = rEnvRef[i].getResourceEnvRefType();
		    RtResourceEnvRef rtResEnvRef = rtso.getRtResourceEnvRef(jndiName);
		    if(rtResEnvRef == null) {
			//
			// Theoriquement, ce cas ne devrait pas se produire.
			//
			log(jndiName, type, new java.util.MissingResourceException(jndiName, type, jndiName));
		    }
		    else {
			srvJndi = rtResEnvRef.getJndiName();
			if("javax.jms.Queue".equals(type) || "javax.jms.Topic".equals(type)) {
			    Object dst = manager.getJms(srvJndi);
			    // Retries with the prefix added, so "orders" is looked up as "jms/orders". srvJndi
			    // itself keeps the unprefixed form for the DestinationRef.
			    if(dst == null && !srvJndi.startsWith("jms/")) {
				dst = manager.getJms("jms/"+srvJndi);
			    }
			    if(dst == null) {
				throw new IllegalArgumentException("missing resource");
			    }

			    DestinationRef dr = null;
			    if(jndiName.startsWith("jms/")) {
				if(jms == null) {
				    jms = env.createSubcontext("jms");
				    saveJms = saveEnv.createSubdirectory("jms");
				}
				// Same flag rule as ConnectorRef: true when bound inside the jms subcontext, false
				// when bound directly in env.
				dr = new DestinationRef(srvJndi, rEnvRef[i]);
				dr.bind(jms, true);
				saveJms.bind(jndiName.substring(4), dr);
			    }
			    else {
				dr = new DestinationRef(srvJndi, rEnvRef[i]);
				dr.bind(env, false);
				saveEnv.bind(jndiName, dr);
			    }
			}
			else {
			    throw new IllegalArgumentException(type);
			}
		    }
		}
		catch(Exception nx) {
		    log(jndiName, appli, nx);
		}
	    }
	}
	else {
	    MessageDestinationRef[] mdRef = appli.getMessageDestinationRef();

	    if(mdRef != null) {
		for(int i = 0; i < mdRef.length; i++) {
		    try {
			jndiName = mdRef[i].getMessageDestinationRefName();
			String type = mdRef[i].getMessageDestinationType();
			// Message destination refs are resolved through the same runtime resource-env-ref
			// table; unlike the branch above, there is no "jms/" retry.
			RtResourceEnvRef rtResEnvRef = rtso.getRtResourceEnvRef(jndiName);
			if(rtResEnvRef == null) {
			    //
			    // Theoriquement, ce cas ne devrait pas se produire.
			    //
			    log(jndiName, type, new java.util.MissingResourceException(jndiName, type, jndiName));
			}
			else {
			    srvJndi = rtResEnvRef.getJndiName();
			    if("javax.jms.Queue".equals(type) || "javax.jms.Topic".equals(type)) {
				Object dst = manager.getJms(srvJndi);
				if(dst == null) {
				    throw new IllegalArgumentException("missing resource");
				}

				DestinationRef dr = null;
				if(jndiName.startsWith("jms/")) {
				    if(jms == null) {
					jms = env.createSubcontext("jms");
					saveJms = saveEnv.createSubdirectory("jms");
				    }
				    dr = new DestinationRef(srvJndi, mdRef[i]);
				    dr.bind(jms, true);
				    saveJms.bind(jndiName.substring(4), dr);
				}
				else {
				    dr = new DestinationRef(srvJndi, mdRef[i]);
				    dr.bind(env, false);
				    saveEnv.bind(jndiName, dr);
				}
			    }
			    else {
				throw new IllegalArgumentException(type);
			    }
			}
		    }
		    catch(Exception nx) {
			log(jndiName, appli, nx);
		    }
		}
	    }
	}

	//
	// On met en place les references de services.
	//
	ServiceRef[] sRef = appli.getServiceRef();
	if(sRef != null) {
	    for(int i = 0; i < sRef.length; i++) {
		try {
		    jndiName = sRef[i].getServiceRefName();
		    RtServiceRef rtSrvRef = rtso.getRtServiceRef(jndiName);
		    if(rtSrvRef == null) {
			log(jndiName, "jaxrpc-service", new java.util.MissingResourceException(jndiName, "jaxrpc-service", jndiName));
			System.err.println("RT-RESSOURCE-NON-PRESENTE:"+jndiName);
		    }
		    else {
			String resJndi = rtSrvRef.getJndiName();
			// Two-step lookup: the runtime service ref gives a resource name, and the deployed
			// resources map that name to a ServiceResource.
			ServiceResource srvRes = manager.getDeployedResources().getServiceResource(resJndi);
			if(srvRes == null) {
			    System.err.println("DEPL-RESSOURCE-NON-PRESENTE:"+jndiName+":"+resJndi);
			    log(jndiName, "service-resource", new java.util.MissingResourceException(resJndi, "service-resource", resJndi));
			}
			else {
			    //
			    // Appliquer au systeme:
			    //
			    Object service = null;
			    String locator = srvRes.getServiceLocatorClass();
			    // The deployed template is cloned before its name is set to the local ref name, so
			    // the template object keeps its own name.
			    sRef[i] = (ServiceRef) srvRes.getServiceRef().clone();
			    sRef[i].setServiceRefName(jndiName);
			    // A null locator or the Axis Service class gives a JaxrpcServiceWrap. Any other
			    // locator class is recorded on rtSrvRef and gives a JaxrpcRef.
			    if(locator == null || "org.apache.axis.client.Service".equals(locator)) {
				service = new JaxrpcServiceWrap(sRef[i], rtSrvRef);
			    }
			    else {
				rtSrvRef.setServiceLocatorClass(locator);
				service = new JaxrpcRef(sRef[i], rtSrvRef);
			    }
			    // The prefix "service/" is eight characters, so "service/calc" is bound in the
			    // service context as "calc".
			    if(jndiName.startsWith("service/")) {
				if(jaxrpc == null) {
				    jaxrpc = env.createSubcontext("service");
				    saveJaxrpc = saveEnv.createSubdirectory("service");
				}
				NameBind.addBinding(jaxrpc, parse(jndiName.substring(8)), service);
				saveJaxrpc.bind(jndiName.substring(8), service);
			    }
			    else {
				NameBind.addBinding(env, parse(jndiName), service);
				saveEnv.bind(jndiName, service);
			    }
			}
		    }
		}
		catch(Exception nx) {
		    nx.printStackTrace();
		    log(jndiName, appli, nx);
		}
	    }
	}

	//
	// On ajoute au compte les references protegees.
	//
	try {
	    // UserTransaction is bound in comp, not env, and only for session, service and
	    // message-driven components whose transaction type is Bean.
	    boolean bindUtx = false;
	    if(appli instanceof zenvizo.server.deploy.Session
	    		&& "Bean".equals(((zenvizo.server.deploy.Session) appli).getTransactionType())) {
		bindUtx = true;
	    }
	    else if(appli instanceof Service
	    		&& "Bean".equals(((Service) appli).getTransactionType())) {
		bindUtx = true;
	    }
	    else if(appli instanceof MessageDriven
	    		&& "Bean".equals(((MessageDriven) appli).getTransactionType())) {
		bindUtx = true;
	    }
	    if(bindUtx) {
		NameBind.addBinding(comp, parse("UserTransaction"), userTransactionRef);
		saveComp.bind("UserTransaction", userTransactionRef);
	    }
	}
	catch(Exception nx) {
	    log("UserTransaction", appli, nx);
	    // Unlike a failed reference, this failure abandons the whole context.
	    return null;
	}

	//
	// On ajoute les services requis par ZENVIZO.
	//
	Context srv = null;
	zenvizo.util.Directory saveSrv = null;

	try {
	    srv = env.createSubcontext("services");
	    saveSrv = saveEnv.createSubdirectory("services");

	    // A new lock factory is created for each fresh build and kept on the field as well as
	    // bound.
	    lockFactory = (LockFactory) DelegateLock.createLockFactory(manager);
	    NameBind.addBinding(srv, parse("lockFactory"), lockFactory);
	    saveSrv.bind("lockFactory", lockFactory);
	}
	catch(Exception nx) {
	    log("services/lockFactory", appli, nx);
	}

	try {
	    Object de = manager.getDataEngine();
	    // These service names have one segment, so plain Context.bind is used instead of NameBind.
	    srv.bind("dataEngine", de);
	    saveSrv.bind("dataEngine", de);
	}
	catch(Exception nx) {
	    nx.printStackTrace();
	    log("services/dataEngine", appli, nx);
	}

	try {
	    ApplicationLicenseRef ar = new ApplicationLicenseRef(manager.getLicenseServerUrl());
	    srv.bind("applicationLicense", ar);
	    saveSrv.bind("applicationLicense", ar);
	}
	catch(Exception nx) {
	    log("services/applicationLicense", appli, nx);
	}

	try {
	    ZenvizoPrincipals jbp = DelegateSec.createZenvizoPrincipals();
	    srv.bind("principals", jbp);
	    saveSrv.bind("principals", jbp);
	}
	catch(Exception nx) {
	    log("services/principals", appli, nx);
	}

	//
	// On ajoute les references aux autres EJB deployes.
	//
	EjbRef[] eRef = appli.getEjbRef();

	// For each EJB reference, an ejb-link is resolved inside the same application; without a link,
	// the runtime descriptor's JNDI name is used.
	if(eRef != null) {
	    for(int i = 0; i < eRef.length; i++) {
		try {
		    jndiName = eRef[i].getEjbRefName();
		    RtEjbRef rtEjbRef = rtso.getRtEjbRef(jndiName);

		    if(rtEjbRef == null) {
			System.err.println("EJB-NON-PRESENTE:"+jndiName);
		    }
		    else {
			String url = null;
			String link = eRef[i].getEjbLink();
			if(link != null) {
			    // On verifie si le pointage est un bean local.
			    RtServerObject rso = ea.getRtServerObject(link);
			    if(rso == null) {
				// A link that names no component in the application is logged and the reference is
				// skipped.
				throw new NamingException(LogRecord.getServerString("naming.ejb-lookup-error"));
			    }

			    Bean bean = (Bean) rso.getServerObject();
			    // If the target has a local home, a LocalBeanRef is bound under the ejb-ref-name
			    // using the target jar's class loader, and continue skips the remote BeanRef.
			    if(bean.getLocalHome() != null) {
				// C'est un Bean local
				EjbLocalRef ejbLocalRef = new EjbLocalRef();
				ejbLocalRef.setLocalHome(bean.getLocalHome());
				ejbLocalRef.setLocal(bean.getLocal());
				url = eRef[i].getEjbRefName();  // On utilise l'ejb-ref-name comme alias
				ejbLocalRef.setEjbRefName(url);
				ejbLocalRef.setEjbRefType(eRef[i].getEjbRefType());
				ejbLocalRef.setEjbLink(eRef[i].getEjbLink());
				LocalBeanRef br = new LocalBeanRef(url, ejbLocalRef, bean.getJar().getClassLoader());
				br.bind(env);
				saveEnv.bind(ejbLocalRef.getEjbRefName(), br);
				continue;
			    }

			    url = rso.getJndiName();
			}
			else {
			    url = rtEjbRef.getJndiName();
			}

			// Remote references use the referring component's class loader and are bound directly
			// in env under the ejb-ref-name.
			BeanRef br = new BeanRef(url, eRef[i], appli.getJar().getClassLoader());
			br.bind(env);
			saveEnv.bind(eRef[i].getEjbRefName(), br);
		    }
		}
		catch(Exception nx) {
		    log(jndiName, appli, nx);
		}
	    }
	}

	//
	// On ajoute les references aux autres EJB locaux.
	//
	EjbLocalRef[] eLocalRef = appli.getEjbLocalRef();

	if(eLocalRef != null) {
	    for(int i = 0; i < eLocalRef.length; i++) {
		try {
		    jndiName = eLocalRef[i].getEjbRefName();
		    RtEjbLocalRef rtEjbLocalRef = rtso.getRtEjbLocalRef(jndiName);

		    // A local reference with no runtime entry is skipped without any log.
		    if(rtEjbLocalRef != null) {
			String url = rtEjbLocalRef.getJndiName();
			LocalBeanRef br = new LocalBeanRef(url, eLocalRef[i], appli.getJar().getClassLoader());
			br.bind(env);
			saveEnv.bind(eLocalRef[i].getEjbRefName(), br);
		    }
		}
		catch(Exception nx) {
		    log(jndiName, appli, nx);
		}
	    }
	}

	//
	// Enregistrement de l'environnement dans la description
	// run-time
	//
	rtso.setEnvironment(saveRoot);

	// If the application did not declare jdbc/repository, the server repository named in the
	// deployed resources is bound there, with Container auth and Unshareable scope.
	if(!foundRepository) {
	    //
	    // On ajoute la base de donnees standard.
	    //
	    String jndi = manager.getDeployedResources().getRepositoryJndiName();
	    JdbcSource ds = (JdbcSource) manager.getJdbcDataSource(jndi);
	    RtResourceRef rrr = new RtResourceRef();
	    rrr.setResRefName("jdbc/repository");
	    rrr.setJndiName(jndi);

	    ResourceRef rr = new ResourceRef();
	    rr.setResRefName("jdbc/repository");
	    rr.setResType("javax.sql.DataSource");
	    rr.setResAuth("Container");
	    rr.setResSharingScope("Unshareable");

	    JdbcFactory fact = new JdbcFactory(ds, rrr, rr);
	    try {
		if(jdbc == null) {
		    jdbc = env.createSubcontext("jdbc");
		    saveJdbc = saveEnv.createSubdirectory("jdbc");
		}
		fact.bind(jdbc);
		saveJdbc.bind("repository", fact);
	    }
	    catch(Exception x) {
		x.printStackTrace();
	    }
	}

	if(!foundBpmRepository) {
	    //
	    // On ajoute la base de donnees standard.
	    //
	    String jndi = manager.getDeployedResources().getBpmRepositoryJndiName();
	    // A missing bpm repository name is fatal: populate returns null before any context is
	    // installed on the thread, although the Directory tree was already stored on rtso.
	    if(jndi == null || jndi.length() == 0) {
		log("bpm-repository", appli, new java.util.MissingResourceException("resources.xml", "jdbc-datasource", "bpm-repository"));
		return null;
	    }

	    JdbcSource ds = (JdbcSource) manager.getJdbcDataSource(jndi);
	    RtResourceRef rrr = new RtResourceRef();
	    rrr.setResRefName("jdbc/bpm");
	    rrr.setJndiName(jndi);

	    ResourceRef rr = new ResourceRef();
	    rr.setResRefName("jdbc/bpm");
	    rr.setResType("javax.sql.DataSource");
	    rr.setResAuth("Container");
	    rr.setResSharingScope("Unshareable");

	    JdbcFactory fact = new JdbcFactory(ds, rrr, rr);
	    try {
		if(jdbc == null) {
		    jdbc = env.createSubcontext("jdbc");
		    saveJdbc = saveEnv.createSubdirectory("jdbc");
		}
		fact.bind(jdbc);
		saveJdbc.bind("bpm", fact);
	    }
	    catch(Exception x) {
		x.printStackTrace();
	    }
	}

	if(!foundMemory) {
	    //
	    // On ajoute la base de donnees standard.
	    //
	    JdbcSource ds = (JdbcSource) manager.getJdbcDataSource("jdbc/memory");
	    // The in-memory source is added only if the server defines one; its server name and its
	    // local name are both "jdbc/memory".
	    if(ds != null) {
		RtResourceRef rrr = new RtResourceRef();
		rrr.setResRefName("jdbc/memory");
		rrr.setJndiName("jdbc/memory");

		ResourceRef rr = new ResourceRef();
		rr.setResRefName("jdbc/memory");
		rr.setResType("javax.sql.DataSource");
		rr.setResAuth("Container");
		rr.setResSharingScope("Unshareable");

		JdbcFactory fact = new JdbcFactory(ds, rrr, rr);
		try {
		    if(jdbc == null) {
			jdbc = env.createSubcontext("jdbc");
			saveJdbc = saveEnv.createSubdirectory("jdbc");
		    }
		    fact.bind(jdbc);
		    saveJdbc.bind("memory", fact);
		}
		catch(Exception x) {
		    x.printStackTrace();
		}
	    }
	}

	if("mgmt/SqlLess".equals(rtso.getJndiName())) {
	}

	try {
	    // Installs the finished tree as the current thread's naming context.
	    threadEnv.setContext(root);
	    return root;
	}
	catch(Exception nx) {
	    log("setContext", appli, nx);
	    return null;
	}
    }

    /**
     * Adds per-call values under comp/env of a context built by populate. It returns ctx unchanged
     * when there is no thread or execution context, and null when comp/env cannot be found.
     */
    public Context setRuntime(Context ctx, RtServerObject rtso) {
	Manager manager = Manager.getInstance();
	ServerObject appli = rtso.getServerObject();
	ExecutionThreadContext thctx = manager.getExecutionThreadContext();
	if(thctx == null) return ctx;
	Container container = (Container) thctx.getContainer();
	ExecutionContext exec = container.getExecutionContext();
	if(exec == null) return ctx;

	Context env = null;
	try {
	    env = (Context) ctx.lookup("comp/env");
	}
	catch(NamingException x) {
	    log("comp/env", null, x);
	    return null;
	}

	Context srv = null;
	Object tracer = exec.getExecutionTrace();
	try {
	    srv = (Context) env.lookup("services");
	    if(tracer != null) {
		// The tracer is bound only when the execution supplies one.
		srv.bind("tracer", tracer);
	    }
	}
	catch(NamingException x) {
	    log("services/tracer", tracer, x);
	}

	try {
	    String jndi = rtso.getJndiName();
	    UserLogRecord log = DelegateLog.createUserLogRecord(jndi);
	    srv.bind("logRecord", log);
	}
	catch(Exception nx) {
	    log("services/logRecord", appli, nx);
	}

	// A process runtime is bound only for applications flagged as business-process applications.
	if(rtso.getRtJar().getEnterpriseApplication().getBusinessProcess()) {
	    try {
		rtso.getJndiName();
		ProcessRuntime pr = DelegateProc.createProcessRuntime();
		srv.bind("processRuntime", pr);
	    }
	    catch(Exception nx) {
		log("services/processRuntime", appli, nx);
	    }
	}

	//
	// Creation d'un sous contexte pour ZENVIZO.
	//
	Context jb = null;
	try {
	    // Creates the zenvizo subcontext for this call; if that fails, ctx is returned without any
	    // of the values below.
	    jb = env.createSubcontext("zenvizo");
	}
	catch(NamingException cx) {
	    log("zenvizo", null, cx);
	    return ctx;
	}

	InetAddress cli = exec.getClientAddress();
	if(cli != null) {
	    try {
		jb.bind("clientHost", cli.getHostAddress());
	    }
	    catch(NamingException x) {
		log("zenvizo/clientHost", cli, x);
	    }
	}

	try {
	    jb.bind("protocol", exec.getProtocol());
	}
	catch(NamingException x) {
	    log("zenvizo/protocol", exec.getProtocol(), x);
	}

	String execId = null;
	// For Service components, the id combines a uid, the object handler and the execution id; for
	// example uid "U1", handler "H" and id "42" give "U1H:42". Other components use the raw
	// execution id.
	if(appli instanceof Service) {
	    StringBuffer sb = new StringBuffer(Manager.getInstance().getUid("acp"));
	    sb.append(container.getObjectHandler());
	    sb.append(':').append(exec.getExecutionId());
	    execId = sb.toString();
	}
	else {
	    execId = exec.getExecutionId();
	}
	try {
	    jb.bind("executionId", execId);
	}
	catch(NamingException x) {
	    log("zenvizo/executionId", execId, x);
	}

	String sessId = exec.getSessId();
	try {
	    // Like clientOS, jndiName and application below, sessionId is bound only when the value is
	    // not null.
	    if(sessId != null) {
		jb.bind("sessionId", sessId);
	    }
	}
	catch(NamingException x) {
	    log("zenvizo/sessionId", sessId, x);
	}

	String val = exec.getOs();
	if(val != null) {
	    try {
		jb.bind("clientOS", val);
	    }
	    catch(NamingException x) {
		log("zenvizo/clientOS", val, x);
	    }
	}

	val = rtso.getJndiName();
	if(val != null) {
	    try {
		jb.bind("jndiName", val);
	    }
	    catch(NamingException x) {
		log("zenvizo/jndiName", val, x);
	    }
	}

	val = rtso.getRtJar().getEnterpriseApplication().getApplicationName();
	if(val != null) {
	    try {
		jb.bind("application", val);
	    }
	    catch(NamingException x) {
		log("zenvizo/application", val, x);
	    }
	}

	return ctx;
    }

    /**
     * Detaching the thread's context is handled entirely by the ThreadEnv.
     */
    public void unset() {
	threadEnv.unsetContext();
    }

    /**
     * Reinstalls a previously built env through the ThreadEnv; a failure is logged, not thrown.
     */
    public void setEnvironment(RtServerObject rts, Context env) {
	try {
	    threadEnv.resetContext(env);
	}
	catch(Exception nx) {
	    log("resetContext", rts.getServerObject(), nx);
	}
    }

    //
    // Utilitaire.
    //
    static Enumeration parse(String s) {
	// StringTokenizer skips empty segments, so "a//b/" yields only "a" and "b".
	return new StringTokenizer(s, "/");
    }

    /**
     * Returns null when no snapshot is stored; otherwise builds a fresh root through threadEnv and
     * fills it from the snapshot.
     */
    private Context clone(RtServerObject rtso)
    		throws NamingException {
	zenvizo.util.Directory rd = rtso.getEnvironment();
	if(rd == null) return null;

	Context root = threadEnv.createContext();
	clone(rd, root);
	return root;
    }

    /**
     * Walks the Directory recursively: Directory values become subcontexts, and all other values
     * are bound as the same object instances.
     */
    private void clone(zenvizo.util.Directory src, Context dest)
    		throws NamingException {
	Iterator it = src.listBindings();
	while(it.hasNext()) {
	    Map.Entry bd = (Map.Entry) it.next();
	    String name = (String) bd.getKey();
	    Object obj = bd.getValue();

	    if(obj instanceof zenvizo.util.Directory) {
		Context sub = dest.createSubcontext(name);
		clone((zenvizo.util.Directory) obj, sub);
	    }
	    else {
		dest.bind(name, obj);
	    }
	}
    }

    /**
     * Fills the manager's log record with the error key, the object's class name, the reference
     * name and the session id (each only when not null), then writes and flushes it.
     */
    private void log(String jndiName, Object what, Exception nx) {
	Manager manager = Manager.getInstance();
	LogRecord logRecord = manager.getLogRecord();
	logRecord.fill("error", "naming.environment-error");
	if(what != null) logRecord.addField("object", what.getClass().getName());
	if(jndiName != null) logRecord.addField("reference-name", jndiName);
	String sid = TxContext.getSessId();
	if(sid != null) logRecord.addField("sess-id", sid);
	logRecord.setError(nx);
	logWriter.print(logRecord);
	logWriter.flush();
    }

    //
    // MailCap
    //
    public static void printCommandMap() {
	// Prints the JVM default CommandMap, which the constructor replaces with a MailcapCommandMap.
	CommandMap mailcap = CommandMap.getDefaultCommandMap();
	printCommandMap(mailcap);
    }

    /**
     * Prints to standard error the commands registered for five fixed MIME types; a type whose
     * command array is null is skipped.
     */
    public static void printCommandMap(CommandMap mailcap) {
	String[] mime = { "text/plain", "text/html", "text/xml", "multipart/*", "message/rfc822" };

	System.err.println("MAILCAP-COMMAND-MAP");
	for(int m=0; m<mime.length; m++) {
	    CommandInfo[] co = mailcap.getAllCommands(mime[m]);
	    if(co != null) {
		System.err.println("\tmime:"+mime[m]);
		for(int i=0; i<co.length; i++) {
		    System.err.println("\t\tcommand:"+co[i].getCommandName()+" class:"+co[i].getCommandClass());
		}
	    }
	}
    }
}
