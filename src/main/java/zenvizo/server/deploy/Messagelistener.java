/*
 * Pairs a message listener type name with its activation spec. clone copies the type string and
 * clones the activation spec, leaving either null when null here. setMessagelistenerType stores
 * null as given instead of keeping the old value.
 */
package zenvizo.server.deploy;

import java.io.Serializable;

/**
 * Messagelistener
 */
public class Messagelistener
    implements Serializable, Cloneable
{
    static final long serialVersionUID = -6921390947911912918L;
    
    String messagelistenerType;
    Activationspec activationspec;
    
    
    public void setMessagelistenerType (String ml)
    {
        messagelistenerType = ml;
    }
    
    public String getMessagelistenerType ()
    {
        return messagelistenerType;
    }
    
    public void setActivationspec (Activationspec as)
    {
        activationspec = as;
    }
    
    public Activationspec getActivationspec ()
    {
        return activationspec;
    }

    /** 
     * Clone a Messagelistener
     */
    @Override
    public Object clone ()
    {
        Messagelistener ml = new Messagelistener();
        if (messagelistenerType != null)
            ml.setMessagelistenerType( new String(messagelistenerType));
        if (activationspec != null)
            ml.setActivationspec((Activationspec)activationspec.clone());
        return ml;
    }

}
