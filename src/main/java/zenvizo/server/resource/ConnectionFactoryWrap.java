/*
 * Wraps a resource reference as a JMS ConnectionFactory that can be bound into a naming context
 * and that records granted connections. bind() stores the wrapper under the reference name.
 * addResource() hands a connection to the current thread's container, if there is one, and then
 * logs the grant through the manager's log record and writer.
 */
package zenvizo.server.resource;

import java.io.PrintWriter;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.NamingException;

import zenvizo.manager.ExecutionThreadContext;
import zenvizo.server.Container;
import zenvizo.server.Manager;
import zenvizo.server.NameBind;
import zenvizo.server.deploy.ResourceRef;
import zenvizo.server.deploy.runtime.RtResourceRef;
import zenvizo.util.LogRecord;

public class ConnectionFactoryWrap implements ConnectionFactory {

    Manager manager;
    RtResourceRef rtResource;
    ResourceRef resource;
    String name;
    String zenvizoJndiName;
    
    public ConnectionFactoryWrap(String jndi, RtResourceRef rt, ResourceRef r) {
        zenvizoJndiName = jndi;
        rtResource = rt;
        resource = r;
        name = rtResource.getResRefName();
        manager = Manager.getInstance();
    }
    
    /**
     * A leading "jms/" is dropped before parsing, so "jms/Queue1" is bound as "Queue1"; any other
     * name is bound as given.
     */
    public void bind(Context ctx) throws NamingException {
        if(name.startsWith("jms/")) {
            NameBind.addBinding(ctx, Environment.parse(name.substring(4)), this);
        } else {
            NameBind.addBinding(ctx, Environment.parse(name), this);
        }
    }

    public Connection createConnection() throws JMSException {
        return null;
    }

    public Connection createConnection(String user, String pass) throws JMSException {
        return null;
    }

    public String getName() {
        return name;
    }

    /**
     * waited only feeds the log. With no execution context the connection is not attached to any
     * container, but it is still logged.
     */
    void addResource(Object con, int waited) {
        ExecutionThreadContext ctx = manager.getExecutionThreadContext();
        if(ctx != null) {
            ctx.getContainer().addResource(con);
        }
        log(con, ctx, waited);
    }

    /**
     * The record is printed only when fill() accepts the key. The other fields are added only if
     * the type field is accepted, and the session, wait and owner fields only when a context
     * exists.
     */
    void log(Object con, ExecutionThreadContext ctx, int waited) {
        PrintWriter logWriter = manager.getLogWriter();
        LogRecord logRecord = manager.getLogRecord();
        // Fill record
        if(logRecord.fill("manager.jms-connection-granted")) {
            if(logRecord.addField("type", con.getClass().getName())) {
                logRecord.addField("name", name);
                logRecord.addField("id", con.toString());
                if(ctx != null) {
                    Container ct = (Container) ctx.getContainer();
                    logRecord.addField("sess-id", ct.getExecutionContext().getSessId());
                    logRecord.addField("waited", Integer.toString(waited));
                    logRecord.addField("owner-id", ct.getObjectBaseHandler()); 
                }
            }
            logWriter.print(logRecord);
            logWriter.flush();
        }
    }
}
