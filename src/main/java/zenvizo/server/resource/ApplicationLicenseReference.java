/*
 * JNDI Reference carrying a class name, one address and a factory class, with a null factory
 * location.
 */
package zenvizo.server.resource;

import javax.naming.RefAddr;
import javax.naming.Reference;

public class ApplicationLicenseReference extends Reference {
    public ApplicationLicenseReference(String className, RefAddr addr,
            String factory) {
        super(className, addr, factory, null);
    }
}
