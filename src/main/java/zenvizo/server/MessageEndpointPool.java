/*
 * Pools the containers that run message-driven beans, writing trace text for each step when
 * TRACE_POOLS is enabled. The args arrays hold, by position, the bean name, the match type, the
 * ExecutionContext and the RtMessageDriven. matchSession hands out an available container with the
 * caller's context attached, or null when there is none. startSession creates a new
 * MessageEndpointContainer and registers the pool as its state listener. destroy calls the bean's
 * ejbRemove, and every state event is traced before ServerPool handles it.
 */
package zenvizo.server;

import java.util.Iterator;

import javax.ejb.MessageDrivenBean;

import zenvizo.manager.StateEvent;
import zenvizo.server.deploy.runtime.RtMessageDriven;
import zenvizo.server.log.ServerTrace;

public class MessageEndpointPool extends ServerPool
{
    /**
     * Ends each line of trace text.
     */
    String nl = System.getProperty("line.separator");
    
    MessageEndpointPool(Manager mgr) {
        super(mgr);
    }
    
    /**
     * The match type is only written to the trace; the first available container is returned
     * whatever its name or type.
     */
    public Object matchSession(Object[] args)
        throws Exception
    {
        String name = (String)args[0];
        String type = (String)args[1];

        // The trace is fetched from the manager on first use; each method here repeats this check.
        if(serverTrace == null) {
            serverTrace = manager.getServerTrace();
        }

        StringBuffer trace = null;
        // Trace text is built only when TRACE_POOLS is enabled.
        if(serverTrace.isEnabled(ServerTrace.TRACE_POOLS)){
            trace = new StringBuffer("\t<pool>");
            trace.append(name).append("</pool>").append(nl);
            trace.append("\t<match-type>").append(type).append("</match-type>");
            trace.append(nl);
        }

        Iterator it = available.values().iterator();
        if(it.hasNext()) {
            Object sess = it.next();
            if(trace != null) {
                trace.append("\t<available>").append(sess.toString());
                trace.append("</available>").append(nl);
                trace.append("\t<found>").append(sess.toString());
                trace.append("</found>").append(nl);
                serverTrace.trace("message-endpoint-pool", trace.toString());
            }

            ((Container)sess).setExecutionContext((ExecutionContext)args[2]);
            
            return sess;
        }
        
        if(trace != null) {
            trace.append("\t<found></found>").append(nl);
            serverTrace.trace("message-endpoint-pool", trace.toString());            
        }

        return null;
    }

    /**
     * The id argument is not used; args[2] must be an ExecutionContext and args[3] the
     * RtMessageDriven the container is built for.
     */
    public Object startSession(String id, Object[] args)
        throws Exception
    {
        String bname = (String)args[0];

        RtMessageDriven rtso = (RtMessageDriven)args[3];
        Container sess = new MessageEndpointContainer(rtso);
   
        sess.setExecutionContext((ExecutionContext)args[2]);
        // Registering the pool as listener routes the container's fired state changes to
        // stateChanged below.
        sess.addStateChangedListener(this);
        
        if(serverTrace == null) {
            serverTrace = manager.getServerTrace();
        }
        if(serverTrace.isEnabled(ServerTrace.TRACE_POOLS)) {
            StringBuffer trace = new StringBuffer();    
            trace.append("\t<start>").append(bname).append("</start>");
            trace.append(nl);
            trace.append("\t<started>").append(sess.toString());
            trace.append("</started>").append(nl);
            serverTrace.trace("message-endpoint-pool", trace.toString());
        }
        
        return sess;
    }

    @Override
    public void destroy(Object o)
    {
        MessageDrivenBean mdb = null;

        if(serverTrace == null) {
            serverTrace = manager.getServerTrace();
        }
        
        if(serverTrace.isEnabled(ServerTrace.TRACE_POOLS)) {            
            StringBuffer trace = new StringBuffer();
            
            trace.append("\t<destroy>").append(o.toString());            
            trace.append("</destroy>").append(nl);
            serverTrace.trace("message-endpoint-pool", trace.toString());
        }
            
        // o must be a MessageEndpointContainer. Exceptions from ejbRemove are ignored so that the
        // pool listener is still told of the removal.
        MessageEndpointContainer ct = (MessageEndpointContainer)o;
        mdb = ct.getBean();
        try {
            mdb.ejbRemove();
        }
        catch(Exception x) {
        }
        
        if(listener != null) {
            // Event id 2 is sent with the destroyed container as its source.
            StateEvent evt = new StateEvent(2, o);
            listener.poolStateChanged(evt);
        }
    }
    
    @Override
    public void stateChanged(StateEvent evt)
    {
        if(serverTrace == null) {
            serverTrace = manager.getServerTrace();
        }
        
        if(serverTrace.isEnabled(ServerTrace.TRACE_POOLS)){
            StringBuffer trace = new StringBuffer();
            trace.append("\t<state-changed>");
            // The event id indexes StateEvent's table of names.
            trace.append(StateEvent.idName[evt.getId()]);
            trace.append("</state-changed>").append(nl);
            trace.append("\t<source>").append(evt.getSource().toString());
            trace.append("</source>").append(nl);
            serverTrace.trace("message-endpoint-pool", trace.toString());
        }
        
        super.stateChanged(evt);
    }
}
