package zenvizo.server.resource;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.xml.rpc.Call;

/**
 * Dynamic javax.xml.rpc.Call that forwards to a JAX-RPC call and logs the
 * failures.
 */
public class JaxCallProxy extends JaxProxyBase implements InvocationHandler {

    Object target;
    String jndiName;

    public JaxCallProxy(Object targ, String name) {
        target = targ;
        jndiName = name;
    }

    /**
     * The proxy is defined by the loader of the Call interface.
     */
    public static Object newProxy(Object call, String jndiName) {
        Class[] intf = { Call.class };
        return Proxy.newProxyInstance(Call.class.getClassLoader(), intf, new JaxCallProxy(call, jndiName));
    }

    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        return call(target, jndiName, m, args);
    }
}
