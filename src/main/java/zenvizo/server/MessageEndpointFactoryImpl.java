/*
 * Gives a resource adapter a new endpoint proxy for the runtime bean on each createEndpoint call;
 * a failure to build one is logged and rethrown as UnavailableException.
 */
package zenvizo.server;

import java.io.PrintWriter;
import java.lang.reflect.Method;

import javax.resource.spi.UnavailableException;
import javax.resource.spi.endpoint.MessageEndpoint;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.transaction.xa.XAResource;

import zenvizo.server.deploy.runtime.RtMessageDriven;
import zenvizo.util.LogRecord;

public class MessageEndpointFactoryImpl implements MessageEndpointFactory
{
    RtMessageDriven rtm;

    MessageEndpointFactoryImpl(RtMessageDriven rt)
    {
        rtm = rt;
    }

    // Implementation of MessageEndpointFactory
    public MessageEndpoint createEndpoint(XAResource xaResource)
        throws UnavailableException
    {
        try {
            return (MessageEndpoint)MessageEndpointExecution.newProxy(rtm);
        }
        catch(Exception x) {
            // log manager internal error
            Manager manager = Manager.getInstance();

            // create log record
            LogRecord logRecord = LogRecord.newInstance();
            PrintWriter logWriter = manager.getLogWriter();
            // The record names both the bean and its adapter; the adapter is read from the
            // connector that MessageEndpointLinker stores on rtm before activating the endpoint.
            logRecord.fill("error", "manager.message-endpoint-creation-error");
            logRecord.addField("name", rtm.getJndiName());
            logRecord.addField("resource-adapter", rtm.getRtConnector().getJndiName());
            logRecord.setError(x);

            logWriter.print(logRecord);
            logWriter.flush();
            
            throw new UnavailableException(x);
        }
    }
        
    public boolean isDeliveryTransacted(Method method)
        throws NoSuchMethodException
    {
        // Every method is reported as not transacted, whichever method is asked about.
        return false;
    }
}
