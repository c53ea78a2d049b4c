/*
 * Makes a resource adapter connection factory bindable in JNDI. The reference names the CCI
 * ConnectionFactory type, carries one address from the server JNDI name to the given name, and is
 * resolved through JNDIObjectFactory.
 */
package zenvizo.server.resource;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.resource.cci.ConnectionFactory;

import zenvizo.server.NameBind;

public class ConnectorRef implements Referenceable {

    Reference reference;
    String jndi;

    public ConnectorRef(String srvJndi, String name) throws NamingException {
        jndi = name; 
        String cn = ConnectionFactory.class.getName();
        StringRefAddr rad = new StringRefAddr(srvJndi, name);
        reference = new ConnectorReference(cn, rad, JNDIObjectFactory.class.getName());
    }

    public Reference getReference() throws NamingException {
        return reference;
    }

    /**
     * With eis set, "eis/Pool" becomes "Pool". The stored name itself is changed, so later binds
     * use the shortened name.
     */
    public void bind(Context ctx, boolean eis) throws NamingException {
        if(eis && jndi.startsWith("eis/")) {
            jndi = jndi.substring(4);
        }    
        NameBind.addBinding(ctx, Environment.parse(jndi), this);
    }

}
