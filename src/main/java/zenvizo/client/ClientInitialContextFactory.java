package zenvizo.client;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.WeakHashMap;

import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import zenvizo.server.InitialServerContext;
import zenvizo.transaction.TxContext;
import zenvizo.util.URLParser;

/**
 * Initial context factory through which a client looks up the server's
 * remote homes. The provider URL gives the host and port of the server's
 * RMI registry (protocol://host:port, such as jbrmi://host:port; default
 * localhost:1099). The security principal and credentials become the
 * user and password of the calling thread's TxContext, which every JRMP
 * call then carries, and of the thread's context class loader (a web
 * application's), for its other threads.
 */
public class ClientInitialContextFactory implements InitialContextFactory
{
    /**
     * User and password last given for each context class loader.
     */
    static final Map identities = Collections.synchronizedMap(new WeakHashMap());

    public ClientInitialContextFactory()
    {
    }

    public Context getInitialContext(Hashtable environment) throws NamingException
    {
        Hashtable env = (environment == null) ? new Hashtable() : (Hashtable) environment.clone();
        String user = (String) env.get(Context.SECURITY_PRINCIPAL);
        if (user != null)
        {
            TxContext ctx = new TxContext();
            ctx.setUser(user);
            Object pwd = env.get(Context.SECURITY_CREDENTIALS);
            ctx.setPassword(pwd == null ? null : pwd.toString());
            identities.put(Thread.currentThread().getContextClassLoader(), new String[] {user, TxContext.getPassword()});
        }
        String url = (String) env.get(Context.PROVIDER_URL);
        String host = "localhost";
        int port = Registry.REGISTRY_PORT;
        try
        {
            if (url != null)
            {
                URLParser parsed = new URLParser(url);
                if (parsed.getHost() != null && parsed.getHost().length() > 0)
                {
                    host = parsed.getHost();
                }
                if (parsed.getPort() != -1)
                {
                    port = parsed.getPort();
                }
            }
            return new ClientContext(LocateRegistry.getRegistry(host, port), env);
        }
        catch (MalformedURLException x)
        {
            ConfigurationException cx = new ConfigurationException(url);
            cx.setRootCause(x);
            throw cx;
        }
        catch (RemoteException x)
        {
            CommunicationException cx = new CommunicationException(url);
            cx.setRootCause(x);
            throw cx;
        }
    }

    /**
     * The user and password given for the current thread's context class
     * loader, or null.
     */
    public static String[] getIdentity()
    {
        return (String[]) identities.get(Thread.currentThread().getContextClassLoader());
    }

    /**
     * Read-only context over the server's RMI registry, whose names hold
     * slashes: a name is looked up whole, without its "ejb/" prefix. The
     * rest of the read-only context is the server's own.
     */
    static class ClientContext extends InitialServerContext
    {
        Registry registry;

        ClientContext(Registry registry, Hashtable environment) throws NamingException
        {
            this.registry = registry;
            for (Object key : environment.keySet())
            {
                addToEnvironment((String) key, environment.get(key));
            }
        }

        public Object lookup(String name) throws NamingException
        {
            String bound = name.startsWith("ejb/") ? name.substring("ejb/".length()) : name;
            try
            {
                return registry.lookup(bound);
            }
            catch (java.rmi.NotBoundException x)
            {
                throw new NameNotFoundException(name);
            }
            catch (RemoteException x)
            {
                CommunicationException cx = new CommunicationException(name);
                cx.setRootCause(x);
                throw cx;
            }
        }
    }
}
