/*
 * Holds the JMS destination type and subscription durability of a 2.0-style message-driven bean,
 * each limited by its setter to a fixed list of constants.
 */
package zenvizo.server.deploy;

import java.io.Serializable;

/**  
 * MessageDrivenDestination class
 * 
 */
public class MessageDrivenDestination
     implements Serializable       
{
    static final long serialVersionUID = -773482878285898446L;
    
    public static final String[] types =
    {
        "javax.jms.Queue", "javax.jms.Topic"
    };

    public static final String[] durabilities =
    {
        "Durable", "NonDurable"
    };
    
    String destinationType;
    String subscriptionDurability;
    

    /**
     * Stores the matching entry of types, so the field is either null or one of those constants;
     * anything else, null included, throws IllegalArgumentException. setSubscriptionDurability
     * applies the same rule with durabilities.
     */
    public void setDestinationType (String d)
    {
        for (int i=0; i < types.length; i++)
        {
            if (types[i].equals(d))
            {
                destinationType = types[i];
                return;
            }
        }
        throw new IllegalArgumentException ("Bad DestinationType : "+d);
    }
    
    public String getDestinationType ()
    {
        return destinationType;
    }

    
    public void setSubscriptionDurability (String d)
    {
        for ( int i = 0; i < durabilities.length; i++)
        {
            if (durabilities[i].equals(d))
            {
                subscriptionDurability = durabilities[i];
                return;
            }  
        }
        throw new IllegalArgumentException ("Bad SubscriptionDurability : "+d);       
    }
    
    public String getSubscriptionDurability ()
    {
        return subscriptionDurability;
    }

    @Override
    public Object clone ()
    {
        // Null values are skipped rather than passed on, since the setters would throw on null.
        MessageDrivenDestination mdd = new MessageDrivenDestination ();
        if (getDestinationType() != null)
            mdd.setDestinationType(getDestinationType());
        if (getSubscriptionDurability() != null)
            mdd.setSubscriptionDurability(getSubscriptionDurability());
        return mdd;
    }
}
