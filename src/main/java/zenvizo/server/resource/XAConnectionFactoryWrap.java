/*
 * Standalone XAConnectionFactory wrapper that keeps the Manager singleton, the runtime resource
 * reference and its resource name. bind places the wrapper in a naming context under that name.
 * addResource registers an object with the current execution thread's container, if there is one,
 * and then logs the grant. Both createXAConnection methods return null.
 */
package zenvizo.server.resource;

import java.io.PrintWriter;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;
import javax.naming.Context;
import javax.naming.NamingException;

import zenvizo.manager.ExecutionThreadContext;
import zenvizo.server.Container;
import zenvizo.server.Manager;
import zenvizo.server.NameBind;
import zenvizo.server.deploy.ResourceRef;
import zenvizo.server.deploy.runtime.RtResourceRef;
import zenvizo.transaction.TxContext;
import zenvizo.util.LogRecord;

public class XAConnectionFactoryWrap
    implements XAConnectionFactory {
    
    Manager    manager;
    RtResourceRef rtResource;
    ResourceRef  resource;
    String     name;
    String     zenvizoJndiName;

    public XAConnectionFactoryWrap (String cf,
				    RtResourceRef rt,
				    ResourceRef r) {

	zenvizoJndiName = cf;
	rtResource = rt;
	resource = r;
	// rt must not be null, since the name is read from it here and used later by bind and log.
	name = rtResource.getResRefName();
	manager = Manager.getInstance();
    }


    public XAConnection createXAConnection() 
	throws JMSException {
	return null;
    }
    

    public XAConnection createXAConnection(String user,
					   String pass)
	throws JMSException {
	return null;
    }
    

    void addResource (Object con) {
	ExecutionThreadContext ctx = manager.getExecutionThreadContext();
	if (ctx != null) {
	    // When there is no execution thread context the object is only logged, not registered with
	    // any container.
	    ctx.getContainer().addResource(con);
	}
	log(con, ctx);
    }


    void log (Object con, ExecutionThreadContext ctx) {

	PrintWriter logWriter = manager.getLogWriter();
	LogRecord logRecord = manager.getLogRecord();

	// Nothing is written unless fill accepts the "manager.jms-connection-granted" key, and the
	// name field is added only when the type field was accepted.
	if (logRecord.fill("manager.jms-connection-granted")) {

	    if (logRecord.addField("type", con.getClass().getName())) {
		logRecord.addField("name", name);
	    }

	    logRecord.addField("id", con.toString());

	    // The session id is taken from TxContext and added only when one is set.
	    String sid = TxContext.getSessId();
	    if (sid != null) {
		logRecord.addField("sess-id", sid);
	    }

	    logWriter.print(logRecord);
	    logWriter.flush();

	    if (ctx != null) {
		Container cont = ((Container)ctx.getContainer());
		logRecord.addField("owner-id", cont.getObjectBaseHandler());
	    }
	}
    }


    public void bind(Context ctx)
	throws NamingException {
	// manager is re-fetched under the instance lock if it is null.
	synchronized (this) {
	    if (manager == null) {
		manager = Manager.getInstance();
	    }
	}
	// A leading "jms/" is stripped before parsing, so "jms/Orders" is bound as "Orders".
	if (name.startsWith("jms/")) {
	    NameBind.addBinding(ctx, Environment.parse(name.substring(4)), this);
	}
	else {
	    NameBind.addBinding(ctx, Environment.parse(name), this);
	}
    }


    public String getName() {
	return name;
    }
    
}
