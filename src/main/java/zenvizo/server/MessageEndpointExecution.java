/*
 * Adapts a message-driven bean to the connector endpoint contract. A dynamic proxy implements both
 * the bean's messaging interface and MessageEndpoint, and sends every call to invoke. invoke
 * either runs the method on this handler or turns it into a bean method signature for execute. The
 * constructor builds one execution context, using the manager's generic "mdb" credentials, and
 * obtains a BeanContainer through the manager's session lookup; every later delivery on this
 * endpoint reuses both. The head flag makes the first call, and the first call after a swallowed
 * failure, set up a new transaction context and session head.
 */
package zenvizo.server;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.ejb.EJBException;
import javax.naming.Context;
import javax.resource.ResourceException;
import javax.resource.spi.endpoint.MessageEndpoint;

import zenvizo.server.deploy.MessageDriven;
import zenvizo.server.deploy.runtime.RtMessageDriven;
import zenvizo.transaction.TxContext;

// MESSAGE-DRIVEN
class MessageEndpointExecution extends Execution
    implements MessageEndpoint, InvocationHandler
{
    /**
     * Deployment description of the bean, used to resolve a method signature to a Method and to
     * find the remove method.
     */
    MessageDriven bean;
    RtMessageDriven rtBean;
    /**
     * Obtained once in the constructor; every execute call runs the bean method through it and
     * reports state changes to it.
     */
    BeanContainer container;
    // name of message driving bean
    String name;

    /**
     * Starts true and is cleared by the first execute; a failure that is not rethrown sets it back
     * to true, so the next call builds a fresh transaction context.
     */
    boolean head = true;
    
    /**
     * Unique id from the manager, stored in the execution context and copied into the transaction
     * context on each head call.
     */
    String sessid;

    /**
     * The execution context must be complete before the session lookup, because the request array
     * passes it along; the execution id is then copied back from the returned container.
     */
    MessageEndpointExecution(RtMessageDriven rt)
        throws Exception
    {
        rtBean = rt;
        // check with manager
        Manager mgr = Manager.getInstance();
        execContext = new ExecutionContext();
        execContext.setUserName(mgr.getGenericUser("mdb"));
        execContext.setPassword(mgr.getGenericPassword("mdb"));
        execContext.setRtServerObject(rt);
        execContext.setProtocol("mdb");
        
        sessid = mgr.getUniqueExecutionId();
        execContext.setSessId(sessid);
        
        name = rtBean.getJndiName();
        execContext.setService(name);

        bean = (MessageDriven)rtBean.getServerObject();
        serverTrace = mgr.getServerTrace();

        // The slots follow the layout that MessageEndpointPool.matchSession and startSession read
        // by position: bean name, match type, execution context, runtime bean.
        Object[] req = new Object[4];
        req = new Object[4];
        req[0] = name;
        req[1] = "mdb";
        req[2] = execContext;
        req[3] = rtBean;
        container = (BeanContainer)mgr.getSession(req);
        execContext.setExecutionId(container.getExecutionId());
    }

    /**
     * Returns the bean method's result, or null when the call failed and the failure was
     * swallowed; the service name becomes the bean name, a dot and the signature, e.g. "Orders"
     * and "onMessage(javax.jms.Message)" give "Orders.onMessage(javax.jms.Message)".
     */
    Object execute(String methodSign, Object[] params)
    {
        Object ret = null;
        
        StringBuffer srv = new StringBuffer(name);
        srv.append('.').append(methodSign);
        execContext.setService(srv.toString());

        if(head) {
            // Context doesn't have a parent tx context
            txContext = new TxContext();
            txContext.setProtocol("mdb");
            txContext.setUser(execContext.getUserName());
            txContext.setPassword(execContext.getPassword());

           execContext.setExecution(this);
            
            // Set session id of transaction context
            txContext.setSessId(execContext.getSessId());
            
            // We will start a new session for this message-driven bean
            execContext.setSessHead(true);
            
            head = false;
        }
        // The execution context is attached for the call only; both the success path and the
        // failure path clear it again.
        txContext.setContext(execContext);

        Context environment = null;
        try {
            logCall(execContext, "mdb", container, params);


            mgr.checkDevLicense(bean);
            environment = mgr.getEnvironment(rtBean);

            executionTrace = traceCall(container, execContext);
            execContext.setExecutionTrace(executionTrace);

            Method method = null;
            
            // ejbRemove() is not looked up by signature but taken from the bean's dedicated remove
            // method.
            if(methodSign.equals("ejbRemove()")) {
                method = bean.getRemoveMethod();
            }
            else {
                method = bean.getMethod(methodSign);
            }
            
            // An unresolved signature becomes an EJBException that the outer catch handles like
            // any other failure of the call.
            if(method == null) {
                throw new javax.ejb.EJBException(new NoSuchMethodException(methodSign));
            }    

            try {
                mgr.getPoolManager().updateApplicationThread(container);
            }
            catch(NullPointerException npx) {
            }
            
            // Get thread of container and set current thread
            // to the context class loader of that thread
            setContextClassLoader();
            // The environment is only rewritten and traced when getEnvironment returned one; a
            // null environment is still passed to end.
            if(environment != null) {
                environment = mgr.setRuntimeEnvironment(environment, rtBean);
                traceEnvironment(environment);
            }
            ret = container.execute(methodSign, method, params, execContext);
            
            txContext.setContext(null);
            // State 2 is fired only when the container reports it was removed during this call.
            if(container.isRemoved()){
                container.fireStateChanged(2);
            }

            end(environment);
            logEnd(execContext, null, "mdb", container, ret);
            
            // After a timer callback, state 1 is also fired, the same state the failure path fires
            // when it swallows an error.
            if("ejbTimeout(javax.ejb.Timer)".equals(methodSign)) {
                container.fireStateChanged(1);
            }
        }
        catch(Throwable x) {
            // Failure path: the context is cleared and the environment ended just as on success.
            // If the container is created, the method is not ejbRemove() and the container is
            // discardable, state 3 is fired and the error is rethrown. A RuntimeException is
            // rethrown as is; anything else is wrapped as the cause of an EJBException. Otherwise
            // the error is swallowed, head is reset and null is returned.
            x.printStackTrace();
            txContext.setContext(null);
            end(environment);
            logEnd(execContext, x, "mdb", container, null);

            if(container.isCreated() && !methodSign.equals("ejbRemove()")) {
                if(container.isDiscardable()) {
                    container.fireStateChanged(3);
                
                    if(x instanceof RuntimeException) {
                        throw (RuntimeException)x;
                    }
                    
                    EJBException ex = new EJBException();
                    ex.initCause(x);
                    throw ex;
                }                
            }
            head = true;
            container.fireStateChanged(1);
        }
        return ret;
    }
    
    // Implementation of MessageEndpoint
    public void release()
    {
        // Removal goes through execute with no arguments, so it gets the same logging, tracing and
        // container state handling as a delivery.
        execute("ejbRemove()", null);
    }

    /**
     * No per-delivery setup is done here; each execute call sets up its own context.
     */
    public void beforeDelivery(Method method)
        throws NoSuchMethodException, ResourceException
    {
    }

    public void afterDelivery()
        throws ResourceException
    {
    }    

    // Implementation of InvocationHandler
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        // Methods of MessageEndpoint and Object run on this handler itself; those of the
        // messaging type (e.g. javax.jms.MessageListener) reach the bean.
        if(method.getDeclaringClass().isInstance(this)) {
            // The method is called reflectively on this handler, not on the bean.
            return method.invoke(this, args);
        }
        
        // The "Remote." prefix is 7 characters long and "Home." is 5, so
        // "Remote.onMessage(javax.jms.Message)" becomes "onMessage(javax.jms.Message)", which
        // matches what bean.getMethod expects.
        String sig = Container.getSignature(method);
        if(sig.startsWith("Remote.")) {
            sig = sig.substring(7);
        }
        else if(sig.startsWith("Home.")) {
            sig = sig.substring(5);
        }
        
        return execute(sig, args);
    }

    /**
     * Both interfaces are loaded through the bean jar's class loader, so the proxy is defined
     * where the messaging type is visible. Each proxy gets its own handler and therefore its own
     * container lookup, and constructor exceptions propagate to the caller.
     */
    static public Object newProxy(RtMessageDriven rt)
        throws Exception
    {
        ClassLoader cl = rt.getServerObject().getJar().getClassLoader();
        Class[] allIntf = new Class[2];
        allIntf[0] = cl.loadClass(
          ((MessageDriven)rt.getServerObject()).getMessagingType());
        allIntf[1] = cl.loadClass("javax.resource.spi.endpoint.MessageEndpoint");

        return Proxy.newProxyInstance(cl, allIntf,
          new MessageEndpointExecution(rt));
    }
}
