package zenvizo.client;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;
import javax.resource.cci.Interaction;

import zenvizo.connector.AcpConnection;
import zenvizo.connector.AcpRecordFactory;
import zenvizo.transaction.TxContext;

/**
 * Base of the generated ACP object stubs: every business method is
 * forwarded by name, parameter types and values to the bean instance the
 * target designates. The connection comes from the home stub, or is
 * opened on the first call with the user and password of the calling
 * thread's TxContext.
 */
public abstract class AcpEJBObject implements EJBObject, Serializable
{
    String target;
    AcpHomeHandle home;
    protected transient AcpConnection connection;
    protected transient Interaction interact;
    protected transient AcpRecordFactory rfact;

    /**
     * @param target the handle of the bean instance (acp://host:port/...)
     * @param home the handle of its home
     */
    public AcpEJBObject(String target, AcpHomeHandle home)
    {
        this.target = target;
        this.home = home;
    }

    public String getUrl()
    {
        return target;
    }

    /**
     * @param url the target
     * @param method the method name
     * @param types the parameter types (Integer.TYPE... for primitives), null for none
     * @param values the arguments, null for none
     * @return the result
     */
    public Object execute(String url, String method, Class[] types, Object[] values) throws Exception
    {
        if (connection == null)
        {
            connection = new AcpConnection(url, TxContext.getUser(), TxContext.getPassword());
            interact = null;
        }
        if (interact == null)
        {
            interact = connection.createInteraction();
        }
        if (rfact == null)
        {
            rfact = new AcpRecordFactory();
        }
        return AcpEJBHome.call(interact, rfact, url, method, types, values);
    }

    public EJBHome getEJBHome() throws RemoteException
    {
        return home.getEJBHome();
    }

    public Handle getHandle() throws RemoteException
    {
        return new ObjectHandle(this);
    }

    public Object getPrimaryKey() throws RemoteException
    {
        throw new RemoteException("session bean");
    }

    public boolean isIdentical(EJBObject obj) throws RemoteException
    {
        if (!(obj instanceof AcpEJBObject))
        {
            return false;
        }
        return target.equals(((AcpEJBObject) obj).target);
    }

    public void remove() throws RemoteException, RemoveException
    {
        try
        {
            execute(getUrl(), "ejbRemove", null, null);
        }
        catch (RemoteException x)
        {
            throw x;
        }
        catch (RemoveException x)
        {
            throw x;
        }
        catch (Exception x)
        {
            throw new RemoteException("", x);
        }
    }

    /**
     * Handle of the object: the stub itself, which travels by value.
     */
    static class ObjectHandle implements Handle
    {
        AcpEJBObject object;

        ObjectHandle(AcpEJBObject object)
        {
            this.object = object;
        }

        public EJBObject getEJBObject() throws RemoteException
        {
            return object;
        }
    }
}
