/*
 * Packages a deployed JAX-RPC service reference as a JNDI Reference. The runtime service locator
 * class becomes the object class, the service interface name becomes the address type with the
 * service-ref name as its content, and JNDIObjectFactory is named as the factory that rebuilds it
 * on lookup.
 */
package zenvizo.server.resource;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

import zenvizo.server.deploy.ServiceRef;
import zenvizo.server.deploy.runtime.RtServiceRef;

public class JaxrpcRef implements Referenceable {

    Reference reference;

    String jndi;

    public JaxrpcRef(ServiceRef sr, RtServiceRef rtref) throws NamingException {
        String jndi = sr.getServiceRefName();
        String cn = rtref.getServiceLocatorClass();
        StringRefAddr rad = new StringRefAddr(sr.getServiceInterface(), jndi);
        reference = new JaxrpcReference(cn, rad, JNDIObjectFactory.class
                .getName());
    }

    public Reference getReference() throws NamingException {
        return reference;
    }
}
