/*
 * Builds a JNDI Reference from a class name, a single address and a factory class name, passing
 * null as the factory location.
 */
package zenvizo.server.resource;

import javax.naming.RefAddr;
import javax.naming.Reference;

public class JaxrpcReference extends Reference {

    public JaxrpcReference(String className, RefAddr addr, String factory) {
        super(className, addr, factory, null);
    }
}
