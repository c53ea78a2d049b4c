/*
 * Makes a JMS destination reference bindable in JNDI, from either a message destination ref or a
 * resource environment ref. Both constructors take the ref's name and declared type and build a
 * DestinationReference with one address from the server JNDI name to that name, resolved by
 * JNDIObjectFactory. bind() then stores this object under the parsed name.
 */
package zenvizo.server.resource;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

import zenvizo.server.NameBind;
import zenvizo.server.deploy.MessageDestinationRef;
import zenvizo.server.deploy.ResourceEnvRef;

public class DestinationRef implements Referenceable {

    Reference reference;
    String jndi;

    public DestinationRef(String srvJndi, MessageDestinationRef ref) throws NamingException {
        jndi = ref.getMessageDestinationRefName(); 
        String cn = ref.getMessageDestinationType();
        StringRefAddr rad = new StringRefAddr(srvJndi, jndi);
        reference = new DestinationReference(cn, rad, JNDIObjectFactory.class.getName());
    }

    public DestinationRef(String srvJndi, ResourceEnvRef ref) throws NamingException {
        jndi = ref.getResourceEnvRefName(); 
        String cn = ref.getResourceEnvRefType();
        StringRefAddr rad = new StringRefAddr(srvJndi, jndi);
        reference = new DestinationReference(cn, rad, JNDIObjectFactory.class.getName());
    }

    public Reference getReference() throws NamingException {
        return reference;
    }

    /**
     * With jms set, "jms/Orders" is bound as "Orders", and the stored name stays shortened for
     * later calls.
     */
    public void bind(Context ctx, boolean jms) throws NamingException {
        if(jms && jndi.startsWith("jms/")) {
            jndi = jndi.substring(4);
        }    
        NameBind.addBinding(ctx, Environment.parse(jndi), this);
    }

}
