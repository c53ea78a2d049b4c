/*
 * A JNDI Reference for connector factories, built with a null factory location.
 */
package zenvizo.server.resource;

import javax.naming.RefAddr;
import javax.naming.Reference;

public class ConnectorReference extends Reference {

    public ConnectorReference(String className, RefAddr addr, String factory) {
        super(className, addr, factory, null);
    }

}
