/*
 * Serves as a management front end that forwards JMX calls to a local management bean it looks up
 * in JNDI when it is created. Queries go straight through. invoke, setAttribute and setAttributes
 * first require the caller to hold the "system" role, and otherwise throw an
 * AccessControlException carrying the caller's principal name. The invoke that takes a string name
 * also redirects a "reload" aimed at a J2EEApplication to the first registered application whose
 * name extends the given name with a "/". ejbRemove removes the local bean that ejbCreate
 * obtained.
 */
package zenvizo.server.system.management;

import java.rmi.RemoteException;
import java.security.AccessControlException;
import java.util.Iterator;
import java.util.Set;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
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
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.j2ee.ListenerRegistration;
import javax.naming.Context;
import javax.naming.InitialContext;

import zenvizo.server.Manager;

public class ManagementBean 
    implements SessionBean
{
    SessionContext sessionContext;    

    LocalZenvizoManagement management;

    String domainName;
    public void ejbCreate() 
        throws CreateException
    {
        try
        {
            Context ctx = new InitialContext();
            // Any failure in the lookup or in create prints a stack trace and becomes a
            // CreateException. In that case domainName is never set.
            LocalZenvizoManagementHome home = (LocalZenvizoManagementHome) ctx.lookup("java:/comp/env/ejb/mgmt/LocalMEJB");
            management = home.create();

        }
        catch(Exception x) 
        {
            x.printStackTrace();
            throw new CreateException(x.toString());
        }
        Manager mgr = Manager.getInstance();
        // The domain name is cached at creation and returned by getDefaultDomain without asking
        // the local bean.
        domainName = mgr.getDomainName();

    }
    public void ejbActivate() {}
    public void ejbPassivate() {}
    public void ejbRemove() 
        throws EJBException
    {
        try
        {
            // Releases the local bean created in ejbCreate. Any exception raised here, checked or
            // runtime, is wrapped in an EJBException.
            management.remove();
        }
        catch(Exception x) 
        {throw new EJBException(x);}
    }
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
        return management.getAttribute(name,attr);
    }
    public AttributeList getAttributes(ObjectName name, String[] attr) 
        throws InstanceNotFoundException,
               ReflectionException,
               RemoteException
    {
        return management.getAttributes(name,attr);
    }
    public String getDefaultDomain()
        throws RemoteException
    {
        return domainName;
    }
    public Integer getMBeanCount()
        throws RemoteException
    {return management.getMBeanCount();}
    
    public MBeanInfo getMBeanInfo(ObjectName name)
        throws IntrospectionException,InstanceNotFoundException,ReflectionException,RemoteException
    {
        return management.getMBeanInfo(name);
    }
    public Object invoke(ObjectName name,String operation,Object[] params,String[] signature)
        throws MBeanException,InstanceNotFoundException,ReflectionException,RemoteException
    {
        //
        // must be system to do that
        //
        boolean sysrole = sessionContext.isCallerInRole("system");
        // The role check comes before delegation, so a caller without the role never reaches the
        // MBean server.
        if(sysrole == false)
        {
            String user = sessionContext.getCallerPrincipal().getName();
            throw new AccessControlException(user);
        }
 
        return management.invoke(name,operation,params,signature);
    }
    public Object invoke(String sname,String operation,Object[] params,String[] signature)
        throws MBeanException,InstanceNotFoundException,ReflectionException,RemoteException
    {
        //
        // must be system to do that
        //
        boolean sysrole = sessionContext.isCallerInRole("system");
        if(sysrole == false)
        {
            String user = sessionContext.getCallerPrincipal().getName(); 
            throw new AccessControlException(user);
        }
        try
        {
            // A string that cannot be parsed as an ObjectName is reported as
            // InstanceNotFoundException carrying the original string (see the catch below).
            ObjectName name = new ObjectName(sname); 
           
            // The name is rewritten only when the operation is "reload" and the j2eeType key is
            // J2EEApplication. Every other call uses the parsed name as it stands.
            if(operation.equals("reload")&&"J2EEApplication".equals(name.getKeyProperty("j2eeType")))
            {
                // name may not be really the app...
                String on = name.getKeyProperty("name"); 
                // Names that contain "TMID-" are used unchanged. For example, "shop" is replaced
                // by the first application whose name starts with "shop/", such as "shop/v2".
                if(on.indexOf("TMID-")==-1)
                {
                    try
                    {
                        // This pattern matches J2EEApplication names in any domain, whatever their
                        // other key properties.
                        ObjectName root = new ObjectName("*:j2eeType=J2EEApplication,*");
                        Set names = management.queryNames(root,null);
                        
                        // compare each name against on
                        for(Iterator it=names.iterator();it.hasNext();)
                        {
                            ObjectName an = (ObjectName) it.next();
                            // If several names share the prefix, the iteration order of the
                            // returned set decides which one wins. If none match, name keeps its
                            // original value.
                            if(an.getKeyProperty("name").startsWith(on+"/"))
                            {
                                name = an;
                                break;
                            }
                        }
                    }
                    catch(Exception x) {x.printStackTrace();}
                }
            }
            return management.invoke(name,operation,params,signature);
        }
        catch(MalformedObjectNameException x)
        {
            // Only parse errors are mapped here. Errors from invoke itself propagate as thrown.
            throw new InstanceNotFoundException(sname);
        }
    }

    public boolean isRegistered(ObjectName name)
        throws RemoteException
    {
        // Read-only calls such as this one and queryNames perform no role check.
        return management.isRegistered(name);
    }
    public Set queryNames(ObjectName name,QueryExp query)
        throws RemoteException
    {return management.queryNames(name,query);}
    public void setAttribute(ObjectName name,Attribute attribute) 
        throws MBeanException,
               AttributeNotFoundException,
               InvalidAttributeValueException,
               InstanceNotFoundException,
               ReflectionException,
               RemoteException
    {
        //
        // must be system to do that
        //
        boolean sysrole = sessionContext.isCallerInRole("system");
        // This check works the same way as the one in invoke: if it fails, nothing is written and
        // the exception carries the caller's name.
        if(sysrole == false)
        {
            String user = sessionContext.getCallerPrincipal().getName();
            throw new AccessControlException(user);
        }
        management.setAttribute(name,attribute);
    }
    public AttributeList setAttributes(ObjectName name,AttributeList attributes) 
        throws InstanceNotFoundException,
               ReflectionException,
               RemoteException
    {
        //
        // must be system to do that
        //
        boolean sysrole = sessionContext.isCallerInRole("system");
        if(sysrole == false)
        {
            String user = sessionContext.getCallerPrincipal().getName();
            throw new AccessControlException(user);
        }
        return management.setAttributes(name,attributes);
    }
    public ListenerRegistration getListenerRegistry()
        throws RemoteException
    {
        return null;
    }



}
