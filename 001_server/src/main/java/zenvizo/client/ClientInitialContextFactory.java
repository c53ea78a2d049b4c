package zenvizo.client;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

import zenvizo.transaction.TxContext;

/**
 * Initial context factory through which a client looks up the server's
 * remote homes. The provider URL gives the host and port of the server's
 * RMI registry (jbrmi://host:port, rmi://host:port or host:port; default
 * localhost:1099). The security principal and credentials become the
 * user and password of the calling thread's TxContext, which every JRMP
 * call then carries.
 */
public class ClientInitialContextFactory implements InitialContextFactory
{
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
        }
        String url = (String) env.get(Context.PROVIDER_URL);
        String host = "localhost";
        int port = 1099;
        if (url != null)
        {
            int start = url.indexOf("://");
            String hp = (start == -1) ? url : url.substring(start + 3);
            int slash = hp.indexOf('/');
            if (slash != -1)
            {
                hp = hp.substring(0, slash);
            }
            int colon = hp.lastIndexOf(':');
            if (colon != -1)
            {
                port = Integer.parseInt(hp.substring(colon + 1));
                hp = hp.substring(0, colon);
            }
            if (hp.length() > 0)
            {
                host = hp;
            }
        }
        try
        {
            return new ClientContext(LocateRegistry.getRegistry(host, port), env);
        }
        catch (RemoteException x)
        {
            CommunicationException cx = new CommunicationException(url);
            cx.setRootCause(x);
            throw cx;
        }
    }

    /**
     * Read-only context over the server's RMI registry, whose names hold
     * slashes: a name is looked up whole, without its "ejb/" prefix.
     */
    static class ClientContext implements Context
    {
        Registry registry;
        Hashtable environment;

        ClientContext(Registry registry, Hashtable environment)
        {
            this.registry = registry;
            this.environment = environment;
        }

        public Object lookup(Name name) throws NamingException
        {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < name.size(); i++)
            {
                if (i > 0)
                {
                    sb.append('/');
                }
                sb.append(name.get(i));
            }
            return lookup(sb.toString());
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

        public void bind(Name name, Object obj)
        throws NamingException
        {
            throw new OperationNotSupportedException("read only");
        }

        public void bind(String name, Object obj)
        throws NamingException
        {
            throw new OperationNotSupportedException("read only");
        }

        public void rebind(Name name, Object obj)
        throws NamingException
        {
            throw new OperationNotSupportedException("read only");
        }

        public void rebind(String name, Object obj)
        throws NamingException
        {
            throw new OperationNotSupportedException("read only");
        }

        public void unbind(Name name)
        throws NamingException
        {
            throw new OperationNotSupportedException("read only");
        }

        public void unbind(String name)
        throws NamingException
        {
            throw new OperationNotSupportedException("read only");
        }

        public void rename(Name oldName, Name newName)
        throws NamingException
        {
            throw new OperationNotSupportedException("read only");
        }

        public void rename(String oldName, String newName)
        throws NamingException
        {
            throw new OperationNotSupportedException("read only");
        }

        public NamingEnumeration list(Name name)
        throws NamingException
        {
            throw new OperationNotSupportedException("NYI");
        }

        public NamingEnumeration list(String name)
        throws NamingException
        {
            throw new OperationNotSupportedException("NYI");
        }

        public NamingEnumeration listBindings(Name name)
        throws NamingException
        {
            throw new OperationNotSupportedException("NYI");
        }

        public NamingEnumeration listBindings(String name)
        throws NamingException
        {
            throw new OperationNotSupportedException("NYI");
        }

        public void destroySubcontext(Name name)
        throws NamingException
        {
            throw new OperationNotSupportedException("read only");
        }

        public void destroySubcontext(String name)
        throws NamingException
        {
            throw new OperationNotSupportedException("read only");
        }

        public Context createSubcontext(Name name)
        throws NamingException
        {
            throw new OperationNotSupportedException("read only");
        }

        public Context createSubcontext(String name)
        throws NamingException
        {
            throw new OperationNotSupportedException("read only");
        }

        public Object lookupLink(Name name)
        throws NamingException
        {
            throw new OperationNotSupportedException("NYI");
        }

        public Object lookupLink(String name)
        throws NamingException
        {
            throw new OperationNotSupportedException("NYI");
        }

        public NameParser getNameParser(Name name)
        throws NamingException
        {
            throw new OperationNotSupportedException("NYI");
        }

        public NameParser getNameParser(String name)
        throws NamingException
        {
            throw new OperationNotSupportedException("NYI");
        }

        public Name composeName(Name name, Name prefix)
        throws NamingException
        {
            throw new OperationNotSupportedException("NYI");
        }

        public String composeName(String name, String prefix)
        throws NamingException
        {
            throw new OperationNotSupportedException("NYI");
        }

        public Object addToEnvironment(String propName, Object propVal)
        throws NamingException
        {
            Object prev = environment.get(propName);
            environment.put(propName, propVal);
            return prev;
        }

        public Object removeFromEnvironment(String propName)
        throws NamingException
        {
            return environment.remove(propName);
        }

        public Hashtable getEnvironment()
        throws NamingException
        {
            return environment;
        }

        public void close()
        throws NamingException
        {}

        public String getNameInNamespace()
        throws NamingException
        {
            throw new OperationNotSupportedException("NYI");
        }
    }
}
