/*
 * Describes one message-driven bean from a deployment descriptor and finds its lifecycle and
 * listener methods by reflection. Descriptor values arrive through the setters. Most string
 * setters keep the previous value when given null, while acknowledge mode and transaction type
 * accept only their listed constants. The getXxxMethod calls load the bean class or the
 * messaging-type class through the owning jar's class loader and cache the result in transient
 * fields, which resetMethods clears. forceSpecVersion moves the selector, acknowledge mode and
 * destination settings into or out of the activation config between the 2.0 and 2.1 descriptor
 * forms, and clone builds a deep copy.
 */
package zenvizo.server.deploy;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.Timer;
import javax.jms.Message;

/**
 * A MessageDriven bean
 *
 */
public class MessageDriven
    extends ServerObject
{
    static final long serialVersionUID = 7697541215783798763L;

    /**
     * Accepted values for acknowledgeMode, matched exactly and case-sensitively by
     * setAcknowledgeMode; index 0 is the default.
     */
    public final static String[] modes =
    {
        "Auto-acknowledge", 
        "Dups-ok-acknowledge", 
        "Client-acknowledge"
    };
    
    String ejbName;
    String ejbClass;
    String messagingType;
    String messageDestinationType;
    String messageDestinationLink;
    ActivationConfig activationConfig;
    /**
     * Starts as "Auto-acknowledge" and becomes null when forceSpecVersion moves it into the
     * activation config.
     */
    String acknowledgeMode = modes[0];
    MessageDrivenDestination messageDrivenDestination;
    String messageSelector;
    
    public transient String name;  
    public transient Method createMethod;
    public transient Method onMessageMethod;
    public transient Method removeMethod;
    /**
     * Built lazily by describeMethods on the first getMethod call and dropped by resetMethods;
     * being transient, it is not serialized, and getMethod rebuilds it when it finds it null.
     */
    public transient Map methods; //methods keyed by signature
    
    /**
     * Per-bean caches for getCreateMethod, getOnMessageMethod and getRemoveMethod; null means the
     * lookup has not yet succeeded.
     */
    transient Method create, onMessage, remove;
    
    public final static String[] txTypes =
    {
        "Bean", "Container"
    };
    
    /**
     * Defaults to "Container"; setTransactionType only ever stores entries of txTypes.
     */
    String transactionType = txTypes[1];
    
    
    

    public void setEjbName (String d)
    {
        // new String(null) throws NullPointerException, which is swallowed, so a null argument
        // leaves the old ejbName in place rather than clearing it; the other string setters here
        // follow the same rule.
        try
        {
            ejbName = new String(d);
        }
        catch(NullPointerException nx)
        {}
    }
    
    public String getEjbName ()
    {
        return ejbName;
    }
    
    public void setEjbClass (String d)
    {
        try
        {
            ejbClass = new String(d);
        }
        catch(NullPointerException nx)
        {}  
    }
    
    public String getEjbClass ()
    {
        return ejbClass;
    }
    
    
    public void setMessageDestinationType (String d)
    {
        try
        {
            messageDestinationType = new String(d);
        }
        catch(NullPointerException nx)
        {}
    }
    
    
    
    public String getMessageDestinationType ()
    {
        return messageDestinationType;
    }
    
    public void setMessageDestinationLink (String d)
    {
        try
        {
            messageDestinationLink = new String(d);
        }
        catch(NullPointerException nx)
        {}
    }
    
    public String getMessageDestinationLink ()
    {
        return messageDestinationLink;
    }
    
    
    
    
    public void setMessagingType (String d)
    {
        try
        {
            messagingType = new String(d);
        }
        catch(NullPointerException nx)
        {}
    }
    
    public String getMessagingType ()
    {
        return messagingType;
    }
    
    

    
    public void setActivationConfig (ActivationConfig ac)
    {
        activationConfig = ac;
    }
    
    
    public ActivationConfig getActivationConfig ()
    {
        return activationConfig;
    }
    
    
    
    /**
     * Stores the matching constant from modes rather than the argument; any other value, null
     * included, throws IllegalArgumentException and leaves the current mode unchanged.
     */
    public void setAcknowledgeMode (String d)
    {
        for ( int i = 0; i < modes.length; i++)
        {
            if (modes[i].equals(d))
            {
                acknowledgeMode = modes[i];
                return;
            }  
        }
        throw new IllegalArgumentException ("Bad AcknowledgeMode : "+d);
    }
    
    public String getAcknowledgeMode ()
    {
        return acknowledgeMode;
    }
    
    
    
    public void setMessageSelector (String d)
    {
        try
        {
            messageSelector = new String(d);
        }
        catch(NullPointerException nx)
        {}
    }
    
    
    public String getMessageSelector ()
    {
        return messageSelector;
    }
    
    

    public void setMessageDrivenDestination (MessageDrivenDestination d)
    {
        messageDrivenDestination = d;
    }
    
    public MessageDrivenDestination getMessageDrivenDestination ()
    {
        return messageDrivenDestination;
    }
    
    /**
     * Same rule as setAcknowledgeMode but against txTypes, and the exception message is only the
     * rejected value.
     */
    public void setTransactionType (String d)
    {
        for ( int i = 0; i < txTypes.length; i++)
        {
            if (txTypes[i].equals(d))
            {
                transactionType = txTypes[i];
                return;
            }
        }
        throw new IllegalArgumentException (d);         
    }   
    
    public String getTransactionType ()
    {
        return transactionType;
    }
    
    @Override
    public String getName ()
    {
       return ejbName;  
    }
    
    @Override
    public synchronized void resetMethods ()
    {
        onMessage = null;
        remove = null;
        create = null;
        methods = null;
    }
    
    
    /**
     * Loads ejbClass through the jar's class loader and finds its public no-argument ejbCreate,
     * since passing (Class[])null to getMethod means no parameters. A missing class is rethrown as
     * NoSuchMethodException, so callers handle one checked type for both failures. A failed lookup
     * caches nothing and is retried on the next call.
     */
    public synchronized Method getCreateMethod ()
            throws NoSuchMethodException, SecurityException
    {
        if (create != null)
            return create;       
        try
        {
            create = getJar().getClassLoader().loadClass(ejbClass).getMethod("ejbCreate", (Class[])null);
        }
        catch (ClassNotFoundException x)
        {
            throw new NoSuchMethodException (x.toString());
        }
        return create;
    }

    
    /**
     * Same lookup for onMessage with exactly one javax.jms.Message parameter; getMethod matches
     * parameter types exactly, so an overload taking a subtype of Message is not found.
     */
    public synchronized Method getOnMessageMethod ()
            throws NoSuchMethodException, SecurityException
    {
        if (onMessage != null)
            return onMessage;
        
        Class[] pars = new Class [1];
        pars[0] = Message.class;

        try
        {
            onMessage = getJar().getClassLoader().loadClass(ejbClass).getMethod("onMessage", pars);
        }
        catch (ClassNotFoundException x)
        {
            throw new NoSuchMethodException (x.toString());
        }
        return onMessage;
    }
    
    

    /**
     * No-argument ejbRemove, with the same caching and exception rules as getCreateMethod.
     */
    public synchronized Method getRemoveMethod ()
            throws NoSuchMethodException, SecurityException
    {
        if (remove != null)
            return remove;
        try
        {
            remove = getJar().getClassLoader().loadClass(ejbClass).getMethod("ejbRemove", (Class[])null);
        }
        catch (ClassNotFoundException x)
        {
            throw new NoSuchMethodException (x.toString());
        }
        return remove;
    }
    
    
    /**
     * The argument is a key as produced by signature(...), not a bare method name. The result is
     * null for any key absent from the map; when messagingType is null, that means every key.
     */
    public synchronized Method getMethod (String name)
    {
        if (methods == null)
            describeMethods();
        return (Method)methods.get(name);
    }
    
    /**
     * Reached here only through the synchronized getMethod. It puts every public method of the
     * messaging-type class, inherited ones included, under its signature key, then adds
     * ejbTimeout(Timer) from the bean class if that exists.
     */
    private void describeMethods()
    {
        methods = new HashMap();
        
        /*
         * Get the methods for the interface that this MessageDriven bean handles
         */
        if (messagingType == null)
            return;
        
        // If the messaging type cannot be loaded or a signature call fails, the map is emptied but
        // the ejbTimeout lookup below still runs. With a null messagingType, the early return
        // above skips that lookup too.
        try
        {
            Method[] mts = getJar().getClassLoader().loadClass(messagingType).getMethods();
            for (int i=0;i<mts.length;i++)
                methods.put(signature(mts[i]), mts[i]);
        }
        catch (Exception x)
        {
            methods.clear();
        }
        
        /*
         * Additionally,  see if the class has a method ejbTimeout(Timer) - if it does,
         * add it as well
         */
        try
        {
            Class[] pars = {Timer.class};
            // ejbTimeout must be public and take exactly one javax.ejb.Timer; any failure simply
            // leaves it out of the map.
            Method to = getJar().getClassLoader().loadClass(ejbClass).getMethod("ejbTimeout", pars);
            methods.put(signature(to), to);
        }
        catch (Exception x)
        {}
    }
    
    
    public boolean isMessageEndpoint()
    {
        // True for any non-null messaging type other than javax.jms.MessageListener; a JMS
        // listener or a missing messaging type gives false.
        if (messagingType == null || "javax.jms.MessageListener".equals(messagingType))
            return false;
        else
            return true;
    }
    
    
    @Override
    public Object clone ()
    {
        MessageDriven sess = new MessageDriven();
        
        sess.setDescription (getDescription());
        sess.setDisplayName (getDisplayName());
        sess.setSmallIcon (getSmallIcon());
        sess.setLargeIcon (getLargeIcon());
        if (getIcon() != null)
            sess.setIcon((Icon)getIcon().clone());
          
        //clone any env-entries
        if (envEntry != null)
        {
            int n = envEntry.length;
            EnvEntry[] obj = new EnvEntry[n];
            for (int i=0;i<n;i++)
            {
                if (envEntry[i] != null)
                    obj[i] = (EnvEntry) envEntry[i].clone();
                else
                    obj[i] = null;
            }
            sess.setEnvEntry(obj);
        }
        
        // clone any ejb-refs
        if (ejbRef != null)
        {
            int n = ejbRef.length;
            EjbRef[] obj = new EjbRef[n];
            for (int i = 0; i<n; i++)
            {
                if (ejbRef[i] != null)
                    obj[i] = (EjbRef) ejbRef[i].clone();
                else
                    obj[i] = null;
            }
            sess.setEjbRef(obj);
        }

        // clone any ejb local refs
        if (ejbLocalRef != null)
        {
            int n = ejbLocalRef.length;
            EjbLocalRef[] obj = new EjbLocalRef[n];
            for (int i=0;i<n;i++)
            {
                if (ejbLocalRef[i] != null)
                    obj[i] = (EjbLocalRef) ejbLocalRef[i].clone();
                else
                    obj[i] = null;
            }
            sess.setEjbLocalRef(obj);
        }

        //clone any resource refs
        if (resourceRef != null)
        {
            int n = resourceRef.length;
            ResourceRef[] obj = new ResourceRef[n];
            for (int i=0;i<n;i++)
            {
                if (resourceRef[i] != null)
                    obj[i] = (ResourceRef) resourceRef[i].clone();
                else
                    obj[i] = null;
            }     
            sess.setResourceRef(obj);
        }

        //clone any resource env refs
        if (resourceEnvRef != null)
        {
            int n = resourceEnvRef.length;
            ResourceEnvRef[] obj = new ResourceEnvRef[n];
            for (int i=0;i<n;i++)
            {
                if (resourceEnvRef[i] != null)
                    obj[i] = (ResourceEnvRef) resourceEnvRef[i].clone();
                else
                    obj[i] = null;
            }     
            sess.setResourceEnvRef(obj);
        }
        
        if (securityRoleRef != null)
        {
            int n = securityRoleRef.length;
            SecurityRoleRef[] obj = new SecurityRoleRef[n];
            for (int i=0;i<n;i++)
            {
                if (securityRoleRef[i] != null)
                    obj[i] = (SecurityRoleRef)securityRoleRef[i].clone();
                else
                    obj[i] = null;
            }
            sess.setSecurityRoleRef(obj);
        }
        

        if (getSecurityIdentity() != null)
        {
            sess.setSecurityIdentity((SecurityIdentity)getSecurityIdentity().clone());
        }
        
        // Strings other than the acknowledge mode pass through the setters; ejbName, ejbClass and
        // the selector stay null on the copy when null here.
        sess.setEjbName(getEjbName());
        sess.setEjbClass(getEjbClass());
        // Assigned directly rather than through setAcknowledgeMode, because after an upgrade to
        // 2.1 the mode is null and the setter would throw on it.
        sess.acknowledgeMode = getAcknowledgeMode();
        if (getMessageDrivenDestination() != null)
            sess.setMessageDrivenDestination((MessageDrivenDestination)getMessageDrivenDestination().clone());
        sess.setMessageSelector(getMessageSelector());
        sess.setTransactionType(getTransactionType());
        sess.setMessagingType(getMessagingType());
        sess.setMessageDestinationType(getMessageDestinationType());
        sess.setMessageDestinationLink(getMessageDestinationLink());
        
        // Each message-destination-ref is cloned into a new array of the same length and order.
        if (messageDestinationRef != null)
        {
            int n = messageDestinationRef.length;
            MessageDestinationRef[] mdr = new MessageDestinationRef[n];
            for (int i=0;i<n;i++)
            {
                mdr[i] = (MessageDestinationRef)messageDestinationRef[i].clone();
            }
            sess.setMessageDestinationRef(mdr);
        }
        
        if (activationConfig != null)
            sess.setActivationConfig((ActivationConfig)activationConfig.clone());

        return sess;
    }

    /* 
     * Change from 2.0 to 2.1 spec means that a lot of the messagedriven bean info is moved into the 
     * activation-config.  Correspondingly, we need to move all of that info out again if we downgrade
     * back to 2.0 spec.
     */
    @Override
    public boolean forceSpecVersion(String specVersion, String v)
    {
        // The branch tests treat v as the version being forced and specVersion as the current one.
        // Only a 2.0 to 2.1 move packs fields into the activation config, and only a 2.1 to 2.0
        // move unpacks them; every other pair changes nothing in this class. changed reports only
        // this class's migration.
        boolean changed = false;
        
        
        //are we upgrading?
        if ("2.1".equals(v) && !"2.1".equals(specVersion))
        {
            if ("2.0".equals(specVersion))
            {
                //migrate into activation-config
                changed = true;
                // Replaces any existing activation config with one holding just the migrated
                // properties. For example, selector "a > 1", mode "Auto-acknowledge" and a Queue
                // destination without durability give three properties: messageSelector,
                // acknowledgeMode and destinationType. All three fields then become null, and
                // changed is true even if the list ends up empty.
                activationConfig = new ActivationConfig();
                ArrayList lst = new ArrayList();
                if (messageSelector != null)
                {
                    ActivationConfigProperty acp = new ActivationConfigProperty();
                    acp.setActivationConfigPropertyName("messageSelector");
                    acp.setActivationConfigPropertyValue(messageSelector);
                    lst.add(acp);
                    messageSelector = null;
                }
                if (acknowledgeMode != null)
                {
                    ActivationConfigProperty acp = new ActivationConfigProperty();
                    acp.setActivationConfigPropertyName("acknowledgeMode");
                    acp.setActivationConfigPropertyValue(acknowledgeMode);
                    lst.add(acp);
                    acknowledgeMode = null;
                }
                if (messageDrivenDestination != null)
                {
                    ActivationConfigProperty acp = new ActivationConfigProperty();
                    acp.setActivationConfigPropertyName("destinationType");
                    acp.setActivationConfigPropertyValue(messageDrivenDestination.getDestinationType());
                    lst.add(acp);
                    
                    // Durability becomes a property only when it was set.
                    if (messageDrivenDestination.getSubscriptionDurability()!=null)
                    {
                        acp = new ActivationConfigProperty();
                        acp.setActivationConfigPropertyName("subscriptionDurability");
                        acp.setActivationConfigPropertyValue(messageDrivenDestination.getSubscriptionDurability());
                        lst.add(acp);
                    }
                    messageDrivenDestination = null;
                }
                
                activationConfig.setActivationConfigProperty((ActivationConfigProperty[])lst.toArray(new ActivationConfigProperty[0]));
            }
        }
        //are we downgrading?
        else if ("2.0".equals(v) && !"2.0".equals(specVersion))
        {
            if ("2.1".equals(specVersion))
            {
                // Without an activation config the downgrade does nothing and changed stays false.
                if (activationConfig != null)
                {
                    //put things back out into the 2.0 spec way
                    changed = true;
                    
                    ActivationConfigProperty[] acp = activationConfig.getActivationConfigProperty();
                    
                    if (acp != null)
                    {
                        // Names are matched exactly. messageSelector and acknowledgeMode go
                        // straight into their fields without validation. Every other name ensures
                        // a MessageDrivenDestination exists, even a name that is then ignored.
                        // destinationType and subscriptionDurability pass through the validating
                        // setters, so a value outside their lists throws IllegalArgumentException
                        // with earlier properties already applied.
                        for (int i=0;i<acp.length;i++)
                        {
                            String an = acp[i].getActivationConfigPropertyName();
                            if ("messageSelector".equals(an))
                                messageSelector = acp[i].getActivationConfigPropertyValue();
                            else if ("acknowledgeMode".equals(an))  
                                acknowledgeMode = acp[i].getActivationConfigPropertyValue();
                            else 
                            {
                                if (messageDrivenDestination == null)
                                    messageDrivenDestination = new MessageDrivenDestination ();
                                if ("destinationType".equals(an))                                
                                    messageDrivenDestination.setDestinationType(acp[i].getActivationConfigPropertyValue());
                                else if ("subscriptionDurability".equals(an))
                                    messageDrivenDestination.setSubscriptionDurability(acp[i].getActivationConfigPropertyValue());
                            }
                        }
                        // The activation config is dropped only when it had a property array; a
                        // config with a null array stays, while changed is still true.
                        activationConfig = null;
                    }
                }   
            }
        }
        
        // Runs for every version pair, whichever branch was taken above.
        super.forceSpecVersion(specVersion, v);
        
        return changed;
    }
}
