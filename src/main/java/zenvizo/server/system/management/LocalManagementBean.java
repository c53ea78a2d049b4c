/*
 * Forwards JMX reads, writes and operation calls straight to the MBean server that it takes from
 * the Manager singleton when the bean is created. ejbCreate has to run before any business method,
 * because it fills in both the server reference and the cached domain name. getDefaultDomain
 * answers from that cached name rather than from the server. invoke prints every parameter and its
 * signature entry to standard error before it dispatches the call.
 */
package zenvizo.server.system.management;

import java.rmi.RemoteException;
import java.util.Set;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.j2ee.ListenerRegistration;

import zenvizo.server.Manager;

public class LocalManagementBean 
    implements SessionBean
{
    /**
     * Both fields stay null until ejbCreate runs, so any forwarding call made before creation
     * would fail with a NullPointerException.
     */
    SessionContext sessionContext;    MBeanServer mBeanServer;
    String domainName;
    public void ejbCreate() {

        Manager mgr = Manager.getInstance();
        mBeanServer = mgr.getMObjectRegistration().getMBeanServer();

        // The domain name is read once at creation and kept for the life of the bean instance.
        domainName = mgr.getDomainName();

    }
    public void ejbActivate() {}
    public void ejbPassivate() {}
    public void ejbRemove() {}
    public void setSessionContext(SessionContext sessionContext) {
        this.sessionContext = sessionContext;
    }

    public Object getAttribute(ObjectName name, String attr) 
        throws MBeanException,
               AttributeNotFoundException,
               InstanceNotFoundException,
               ReflectionException,
               RemoteException
    {
        // Every exception thrown by the MBean server reaches the caller unchanged, and the same
        // holds for the other forwarding methods.
        return mBeanServer.getAttribute(name,attr);
    }
    public AttributeList getAttributes(ObjectName name, String[] attr) 
        throws InstanceNotFoundException,
               ReflectionException,
               RemoteException
    {
        return mBeanServer.getAttributes(name,attr);
    }
    public String getDefaultDomain()
        throws RemoteException
    {
        // This value comes from Manager and not from the MBean server's own default domain.
        return domainName;
    }
    public Integer getMBeanCount()
        throws RemoteException
    {return mBeanServer.getMBeanCount();}
    
    public MBeanInfo getMBeanInfo(ObjectName name)
        throws IntrospectionException,InstanceNotFoundException,ReflectionException,RemoteException
    {
        return mBeanServer.getMBeanInfo(name);
    }
    public Object invoke(ObjectName name,String operation,Object[] params,String[] signature)
        throws MBeanException,InstanceNotFoundException,ReflectionException,RemoteException
    {
        try
        {
            // Tracing runs before dispatch, so the parameters are printed even when the server
            // rejects the call.
            traceInvoke(name,operation,params,signature);

            // The catch clauses below rethrow the very same exception objects, and runtime
            // exceptions pass through uncaught.
            return mBeanServer.invoke(name,operation,params,signature);

        }
        catch(MBeanException x) {throw x;}
        catch(InstanceNotFoundException x) {throw x;}
        catch(ReflectionException x) {throw x;}
    }

    public boolean isRegistered(ObjectName name)
        throws RemoteException
    {
        return mBeanServer.isRegistered(name);
    }
    public Set queryNames(ObjectName name,QueryExp query)
        throws RemoteException
    {return mBeanServer.queryNames(name,query);}
    public void setAttribute(ObjectName name,Attribute attribute) 
        throws MBeanException,
               AttributeNotFoundException,
               InvalidAttributeValueException,
               InstanceNotFoundException,
               ReflectionException,
               RemoteException
    {
        mBeanServer.setAttribute(name,attribute);
    }
    public AttributeList setAttributes(ObjectName name,AttributeList attributes) 
        throws InstanceNotFoundException,
               ReflectionException,
               RemoteException
    {
        return mBeanServer.setAttributes(name,attributes);
    }
    public ListenerRegistration getListenerRegistry()
        throws RemoteException
    {
        // No listener registry is provided, so callers always receive null.
        return null;
    }

    /**
     * A missing or shorter signature is traced as null entries, leaving any mismatch for the
     * MBean server to report when invoke dispatches.
     */
    private void traceInvoke(ObjectName name,String operation,Object[] params,String[] signature)
    {
        // When params is null nothing is printed. For example, two params with a one-entry
        // signature print "sign:" plus the first type, and then "sign:null" for the second.
        if(params!=null)
        {for(int i=0;i<params.length;i++) System.err.println("\tparam:"+params[i]+" sign:"+(signature!=null&&i<signature.length?signature[i]:null));}
    }

}
