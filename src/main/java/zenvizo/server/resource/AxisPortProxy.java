package zenvizo.server.resource;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.apache.axis.message.SOAPHeaderElement;

/**
 * The class <code>AxisPortProxy</code> implements the Port dynamic interface.
 * The proxy declares the port interface together with the <code>AxisStub</code> methods,
 * which are redirected to the matching methods of the Axis target.
 *
 */
public class AxisPortProxy extends JaxProxyBase implements InvocationHandler {

    Object target;
    String jndiName;

    public AxisPortProxy(Object targ, String name) {
        target = targ;
        jndiName = name;
    }

    /**
     * Builds a proxy that exposes the port interface pc, AxisStub and Remote, all handled by one
     * new AxisPortProxy. It prefers the thread context class loader, read under doPrivileged, and
     * falls back to the target's own loader when that is null.
     */
    public static Object newProxy(final Object targ, String name, Class pc) {
        Class[] allIntf = new Class[3];
        allIntf[0] = pc;
        allIntf[1] = AxisStub.class;
        allIntf[2] = Remote.class;
        ClassLoader cl = (ClassLoader) AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    return Thread.currentThread().getContextClassLoader();
                }
            });
        if (cl == null) {
            cl = targ.getClass().getClassLoader();
        }

        return Proxy.newProxyInstance(cl, allIntf, new AxisPortProxy(targ, name));
    }

    /**
     * AxisStub methods belong to another class than the target, so they are looked up again on the
     * target by name and parameter types. Any other method is invoked as given. A failure is
     * logged with the JNDI name and rethrown as the target threw it.
     */
    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        if (m.getName().equals("addAttachment")) {
            Class[] pars = { Object.class };
            m = target.getClass().getMethod(m.getName(), pars);                
        } else if(m.getName().equals("getAttachments")) {
            m = target.getClass().getMethod(m.getName(), (Class[]) null);
        } else if(m.getName().equals("setUsername")) {
            Class[] pars = { String.class };
            m = target.getClass().getMethod(m.getName(), pars);                
        } else if(m.getName().equals("setPassword")) {
            Class[] pars = { String.class };
            m = target.getClass().getMethod(m.getName(), pars);                
        } else if(m.getName().equals("setTimeout")) {
            Class[] pars = { int.class };
            m = target.getClass().getMethod(m.getName(), pars);                
        } else if(m.getName().equals("setHeader") && m.toString().indexOf("SOAPHeaderElement") > 0) {
            Class[] pars = { SOAPHeaderElement.class };
            m = target.getClass().getMethod(m.getName(), pars);                
        } else if(m.getName().equals("setHeader")) {
            System.err.println("GET METHOD " + m);
            Class[] pars = { String.class, String.class, Object.class };
            m = target.getClass().getMethod(m.getName(), pars);                
            System.err.println("GOT METHOD " + m);
        } else if(m.getName().equals("toString")) {
            m = target.getClass().getMethod(m.getName(), (Class[]) null);
        }
        try {
            return m.invoke(target, args);
        } catch (Throwable x) {
            logError(jndiName, m, x);
            throw (x instanceof InvocationTargetException) ? ((InvocationTargetException) x).getTargetException() : x;
        }
    }
}
