package zenvizo.server.resource;

import java.rmi.NoSuchObjectException;
import java.rmi.registry.LocateRegistry;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

import zenvizo.manager.ExecutionThreadContext;
import zenvizo.server.LocalHome;
import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.EnterpriseApplication;
import zenvizo.server.deploy.runtime.RtConnector;
import zenvizo.server.deploy.runtime.RtEjb;
import zenvizo.server.deploy.runtime.RtServerObject;
import zenvizo.server.transaction.BeanUserTransaction;

/**
 * Object factory of the references bound in the bean environments. The
 * address type of each reference names what it points to in the server
 * (a bean, a connector, a JMS resource, a service interface, a license
 * server url), its content the name of the reference.
 */
public class JNDIObjectFactory implements ObjectFactory {

    public JNDIObjectFactory() {
    }

    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment) throws Exception {
        if (!(obj instanceof Reference)) {
            return null;
        }
        Reference ref = (Reference) obj;
        RefAddr addr = ref.get(0);
        String target = addr.getType();
        Manager manager = Manager.getInstance();
        if (ref instanceof EjbReference) {
            EjbReference er = (EjbReference) ref;
            Object home = lookupHome(manager, target, er.classLoader);
            er.checkBean(home);
            return home;
        }
        if (ref instanceof LocalEjbReference) {
            LocalEjbReference lr = (LocalEjbReference) ref;
            return createLocalHome(manager, target, lr);
        }
        if (ref instanceof ConnectorReference) {
            RtConnector rc = manager.getConnector(target);
            if (rc == null) {
                throw new NamingException(target + ": connector not deployed");
            }
            return rc.getConnectionFactory(manager);
        }
        if (ref instanceof DestinationReference) {
            Object dst = manager.getJms(target);
            if (dst == null && !target.startsWith("jms/")) {
                dst = manager.getJms("jms/" + target);
            }
            if (dst == null) {
                throw new NamingException(target + ": JMS resource not deployed");
            }
            return dst;
        }
        if (ref instanceof JaxrpcReference) {
            // the generated service locator, loaded by the bean's class loader, behind the Axis
            // service proxy of the service interface (the address type), which wraps its ports
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            return AxisServiceProxy.newProxy(Class.forName(ref.getClassName(), true, cl).newInstance(),
                (String) addr.getContent(), target);
        }
        if (ref instanceof ApplicationLicenseReference) {
            return new ApplicationLicense(target);
        }
        if (BeanUserTransaction.class.getName().equals(ref.getClassName())) {
            return new BeanUserTransaction();
        }
        return null;
    }

    /**
     * Looks the remote home up in the server's RMI registry, where it is
     * bound under its JNDI name without "ejb/". Its classes are resolved by
     * the loader of the referring bean.
     */
    Object lookupHome(Manager manager, String jndi, ClassLoader cl) throws Exception {
        String bound = jndi.startsWith("ejb/") ? jndi.substring("ejb/".length()) : jndi;
        ClassLoader old = useLoader(cl);
        try {
            return LocateRegistry.getRegistry("localhost", manager.getRegistryPort("rmi")).lookup(bound);
        } finally {
            Thread.currentThread().setContextClassLoader(old);
        }
    }

    /**
     * Builds the local home of the target bean (RtEjb.getLocalHomeObject,
     * which loads it with the context class loader: here the reference's).
     * The target is the bean's JNDI name, or for a linked bean the ejb-ref
     * name; the ejb-link is then resolved in the application of the bean
     * running on this thread.
     */
    Object createLocalHome(Manager manager, String jndi, LocalEjbReference lr) throws Exception {
        RtServerObject rtso;
        try {
            rtso = manager.getRtServerObject(jndi);
        } catch (NoSuchObjectException x) {
            String link = lr.getEjbLocalRef().getEjbLink();
            ExecutionThreadContext ctx = manager.getExecutionThreadContext();
            if (link == null || ctx == null) {
                throw x;
            }
            EnterpriseApplication ea = (EnterpriseApplication) ctx.getContainer().getEnterpriseApplication();
            rtso = ea.getRtServerObject(link);
            if (rtso == null) {
                throw x;
            }
        }
        ClassLoader old = useLoader(lr.classLoader);
        try {
            LocalHome home = ((RtEjb) rtso).getLocalHomeObject();
            lr.checkBean(home);
            return home;
        } finally {
            Thread.currentThread().setContextClassLoader(old);
        }
    }

    /**
     * Makes cl, when not null, the thread's context class loader.
     *
     * @return the context class loader it replaces
     */
    static ClassLoader useLoader(ClassLoader cl) {
        ClassLoader old = Thread.currentThread().getContextClassLoader();
        if (cl != null) {
            Thread.currentThread().setContextClassLoader(cl);
        }
        return old;
    }
}
