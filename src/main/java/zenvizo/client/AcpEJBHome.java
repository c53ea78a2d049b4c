package zenvizo.client;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;
import javax.resource.ResourceException;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.Interaction;
import javax.resource.cci.Record;

import zenvizo.connector.AcpConnection;
import zenvizo.connector.AcpRecordFactory;
import zenvizo.transaction.TxContext;

/**
 * Base of the generated ACP home stubs. The stub is bound in the RMI
 * registry and reaches clients by value; it opens its ACP connection on
 * the first call, with the user and password of the calling thread's
 * TxContext. After ejbCreate, objectHandle holds the address of the new
 * bean instance, which the stub hands to the object stub it creates along
 * with its connection.
 */
public abstract class AcpEJBHome implements EJBHome, Serializable
{
    protected String url;
    protected String objectHandle;
    protected transient AcpConnection connection;
    protected transient Interaction interact;
    protected transient AcpRecordFactory rfact;
    String homeInterface;
    String remoteInterface;
    boolean session;
    boolean stateless;

    protected AcpEJBHome()
    {
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public void setHomeInterface(String name)
    {
        homeInterface = name;
    }

    public void setRemoteInterface(String name)
    {
        remoteInterface = name;
    }

    public void setSession(boolean b)
    {
        session = b;
    }

    public void setStateless(boolean b)
    {
        stateless = b;
    }

    /**
     * Calls a method of the home and keeps the handle of the instance the
     * call reached.
     *
     * @param url the target
     * @param method the method name
     * @param types the parameter types, null for none
     * @param values the arguments, null for none
     * @return the result
     */
    public Object execute(String url, String method, Class[] types, Object[] values) throws Exception
    {
        if (connection == null)
        {
            AcpConnection c = new AcpConnection(url, TxContext.getUser(), TxContext.getPassword());
            interact = c.createInteraction();
            rfact = new AcpRecordFactory();
            connection = c;
        }
        Object ret = call(interact, rfact, url, method, types, values);
        objectHandle = connection.getObjectHandle();
        return ret;
    }

    /**
     * One call through an ACP interaction: the input record holds the
     * target, the method, the parameter types and the arguments. The
     * exception raised by the call is thrown as it came back.
     */
    static Object call(Interaction interact, AcpRecordFactory rfact, String url, String method,
        Class[] types, Object[] values) throws Exception
    {
        IndexedRecord in = rfact.createIndexedRecord(method);
        in.add(url);
        in.add(method);
        in.add(types);
        in.add(values);
        Record out;
        try
        {
            out = interact.execute(null, in);
        }
        catch (ResourceException x)
        {
            Exception linked = x.getLinkedException();
            if (linked != null)
            {
                throw linked;
            }
            throw x;
        }
        return ((IndexedRecord) out).get(0);
    }

    public HomeHandle getHomeHandle() throws RemoteException
    {
        return new AcpHomeHandle(this);
    }

    public EJBMetaData getEJBMetaData() throws RemoteException
    {
        return new MetaData(this);
    }

    public void remove(Handle handle) throws RemoteException, RemoveException
    {
        handle.getEJBObject().remove();
    }

    /**
     * Every ACP home is a session bean's, and sessions have no primary key.
     */
    public void remove(Object primaryKey) throws RemoteException, RemoveException
    {
        throw new RemoveException("session bean");
    }

    /**
     * Description of the bean, from what the stub was given.
     */
    static class MetaData implements EJBMetaData, Serializable
    {
        AcpEJBHome home;

        MetaData(AcpEJBHome home)
        {
            this.home = home;
        }

        public EJBHome getEJBHome()
        {
            return home;
        }

        public Class getHomeInterfaceClass()
        {
            return load(home.homeInterface);
        }

        public Class getRemoteInterfaceClass()
        {
            return load(home.remoteInterface);
        }

        public Class getPrimaryKeyClass()
        {
            throw new EJBException("session bean");
        }

        public boolean isSession()
        {
            return home.session;
        }

        public boolean isStatelessSession()
        {
            return home.session && home.stateless;
        }

        Class load(String name)
        {
            try
            {
                return Class.forName(name, false, home.getClass().getClassLoader());
            }
            catch (ClassNotFoundException x)
            {
                throw new EJBException(x);
            }
        }
    }
}
