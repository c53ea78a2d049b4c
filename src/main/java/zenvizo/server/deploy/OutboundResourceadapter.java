/*
 * Describes a resource adapter's outbound side: connection definitions, transaction support level,
 * authentication mechanisms and whether reauthentication is supported. clone returns a deep copy.
 */
package zenvizo.server.deploy;

import java.io.Serializable;

/**
 * The type Outbound-resourceadapter
 * 
 */
public class OutboundResourceadapter
    implements Serializable
{
    static final long serialVersionUID = -3639077791758165725L;
    
    ConnectionDefinition[] connectionDefinition;
    String transactionSupport;
    AuthenticationMechanism[] authenticationMechanism;
    Boolean reauthenticationSupport;
      
    /**
     * Unlike the string setters in Module and MessageDriven, a null argument here clears
     * transactionSupport instead of keeping the old value.
     */
    public void setTransactionSupport (String d)
    {
        try
        {
            transactionSupport = new String(d);
        }
        catch (NullPointerException nex)
        { transactionSupport = null; }
    }
    
    public String getTransactionSupport ()
    {
        return transactionSupport;
    }
    
    
    public void setConnectionDefinition (ConnectionDefinition[] p)
    {
        connectionDefinition = p;
    }  
    
    public ConnectionDefinition[] getConnectionDefinition ()
    {
        return connectionDefinition;
    }

    public void setReauthenticationSupport (Boolean p)
    {
        reauthenticationSupport = p;
    }
    
    public Boolean getReauthenticationSupport ()
    {
        return reauthenticationSupport;
    }
    
    /** 
     *  Set the array of authentication mechanisms
     */
    public void setAuthenticationMechanism(AuthenticationMechanism[] mech)
    {
        authenticationMechanism = mech;
    }
    
    /**
     * @return the authentication mechanisms
     */
    public AuthenticationMechanism[] getAuthenticationMechanism()
    {
        return authenticationMechanism;
    }
    


    @Override
    public Object clone ()
    {
        OutboundResourceadapter ra = new OutboundResourceadapter();
        
        ra.setTransactionSupport(getTransactionSupport());
        // The Boolean is shared with the copy rather than duplicated; Boolean is immutable, so
        // neither side can change it for the other.
        ra.setReauthenticationSupport(getReauthenticationSupport());
        
        // Each array is rebuilt at the same length with every element cloned in order; a null
        // array stays null on the copy.
        ConnectionDefinition[] cp = getConnectionDefinition();
        if (cp!=null)
        {
            ConnectionDefinition[] newCp = new ConnectionDefinition[cp.length];
            for (int i=0;i<cp.length;i++)
            {
                newCp[i]=(ConnectionDefinition)cp[i].clone();
            }
            ra.setConnectionDefinition(newCp);
        }
        
        AuthenticationMechanism[] am = getAuthenticationMechanism();
        if (am != null)
        {
            AuthenticationMechanism[] newAm = new AuthenticationMechanism[am.length];
            for (int i=0;i<am.length;i++)
                newAm[i]=(AuthenticationMechanism) am[i].clone();   
            ra.setAuthenticationMechanism(newAm);
        }
        return ra;
    }
}
