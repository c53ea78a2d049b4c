package zenvizo.server.resource;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Dynamic port: implements the service endpoint interface and Remote,
 * forwards to the JAX-RPC port and logs the failures.
 */
public class JaxPortProxy extends JaxProxyBase implements InvocationHandler {

    Object target;
    String jndiName;

    public JaxPortProxy(Object targ, String name) {
        target = targ;
        jndiName = name;
    }

    /**
     * Prefers the thread context class loader, falling back to the port's
     * own loader, as AxisPortProxy does.
     */
    public static Object newProxy(Object port, String jndiName, Class portInterface) {
        Class[] allIntf = new Class[2];
        allIntf[0] = portInterface;
        allIntf[1] = Remote.class;
        ClassLoader cl = (ClassLoader) AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    return Thread.currentThread().getContextClassLoader();
                }
            });
        if (cl == null) {
            cl = port.getClass().getClassLoader();
        }
        return Proxy.newProxyInstance(cl, allIntf, new JaxPortProxy(port, jndiName));
    }

    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        return call(target, jndiName, m, args);
    }
}
