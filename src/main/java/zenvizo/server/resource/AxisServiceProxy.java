package zenvizo.server.resource;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.xml.rpc.Call;
import javax.xml.rpc.Service;

/**
 * The class <code>AxisServiceProxy</code> implements the Service dynamic interface
 *
 */
public class AxisServiceProxy extends JaxProxyBase implements InvocationHandler {

    Object target;
    String jndiName;

    public AxisServiceProxy(Object targ, String name) {
        target = targ;
        jndiName = name;
    }

    /**
     * The proxy implements Service plus the interface named by srvIntf, which is loaded through
     * PrivilegedLoader with the target's class loader. The loader choice is the same as in
     * AxisPortProxy.
     */
    public static Object newProxy(Object targ, String name, String srvIntf) throws Exception {
        Class[] allIntf = new Class[2];
        allIntf[0] = Service.class;
        PrivilegedLoader pl = new PrivilegedLoader(srvIntf, targ.getClass().getClassLoader());
        allIntf[1] = (Class) AccessController.doPrivileged(pl);
        ClassLoader cl = (ClassLoader) AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    return Thread.currentThread().getContextClassLoader();
                }
            });
        if (cl == null) {
            cl = targ.getClass().getClassLoader();
        }
        return Proxy.newProxyInstance(cl, allIntf, new AxisServiceProxy(targ, name));
    }

    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        try {
            Object ret = m.invoke(target, args);
            // Results of javax.* methods are wrapped by kind: a Call or Call array goes to
            // JaxCallProxy, and a getPort result to JaxPortProxy. Results that are not of an
            // interface type are returned as they are. Any other method comes from the
            // generated service interface, and its result becomes an Axis port proxy of the
            // declared return type.
            if (m.getDeclaringClass().getName().startsWith("javax.")
                    || !m.getReturnType().isInterface()) {
                if (ret instanceof Call) {
                    ret = JaxCallProxy.newProxy(ret, jndiName);
                    return ret;
                }
                if (ret instanceof Call[]) {
                    // A fresh Call[] of the same length holds one proxy per element.
                    Call[] pc = new Call[Array.getLength(ret)];
                    for (int i = 0; i < pc.length; i++) {
                        pc[i] = (Call) JaxCallProxy.newProxy(Array.get(ret, i), jndiName);
                    }
                    ret = pc;
                    return ret;
                }
                if("getPort".equals(m.getName())) {
                    // Both getPort overloads take the port interface as their last argument.
                    ret = JaxPortProxy.newProxy(ret, jndiName, (Class) args[args.length-1]);
                }
                return ret;
            } else {
                return AxisPortProxy.newProxy(ret, jndiName, m.getReturnType());
            }
        } catch (Throwable x) {
            if (x instanceof InvocationTargetException
                    && ((InvocationTargetException) x).getTargetException() != null) {
                x = ((InvocationTargetException) x).getTargetException();
            }
            logError(jndiName, m, x);
            throw x;
        }
    }

}
