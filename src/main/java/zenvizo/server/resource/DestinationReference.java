/*
 * A JNDI Reference for JMS destinations, created without a factory location.
 */
package zenvizo.server.resource;

import javax.naming.RefAddr;
import javax.naming.Reference;

public class DestinationReference extends Reference {

    public DestinationReference(String className, RefAddr addr, String factory) {
        super(className, addr, factory, null);
    }

}
