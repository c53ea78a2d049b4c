/*
 * A JNDI Reference that also carries the deployment EjbRef and a class loader, both given at
 * construction. getEjbRef() hands the ref back to any code that holds this reference.
 */
package zenvizo.server.resource;

import javax.naming.RefAddr;
import javax.naming.Reference;

import zenvizo.server.deploy.EjbRef;
import zenvizo.util.LogRecord;

public class EjbReference extends Reference {

    protected EjbRef ejbRef;
    ClassLoader classLoader;
    Class home;
    Class remote;
    boolean session;

    public EjbReference(String className, RefAddr addr, String factory, String factoryLocation, EjbRef ref, ClassLoader cl) {
        super(className, addr, factory, factoryLocation);
        ejbRef = ref;
        classLoader = cl;
    }

    public EjbRef getEjbRef() {
        return ejbRef;
    }

    void checkBean(Object obj) throws Exception {
    }

    private String getLocalized(String key) {
        return LogRecord.getServerString(key);
    }
}
