/*
 * Runs one entity bean call received over ACP. It looks up the method named in the execution
 * context, reads its arguments, executes the method through the container and writes back any
 * non-void result.
 */
package zenvizo.server;

import java.io.InvalidObjectException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.EJBException;

import zenvizo.server.deploy.Entity;

public class AcpEntity extends AcpBean
{
    Entity entity;
    Manager manager = Manager.getInstance();

    AcpEntity()
    {
    }

    @Override
    public void setContainer (Container c)
    {
        // The container's server object is cast to Entity, so any other object type throws
        // ClassCastException here.
        container = c;

        if (container != null)
            entity = (Entity)container.getServerObject();
        else
            entity = null;
    }

    @Override
    public Object run() throws Exception
    {
        acp.setStarted (true);
        String methodSign = acp.getExecutionContext().getMethod();
        Method method = entity.getMethod (methodSign);

        // An unknown signature fails before any argument record is read.
        if (method == null)
            throw new EJBException (new NoSuchMethodException (methodSign));

        Object params[] = readParameters (method, methodSign);

        container.addStartListener (this);
        Object ret = container.execute (methodSign, method, params, acp.getExecutionContext());

        if (!method.getReturnType().equals (Void.TYPE))
        {
            // Ids for finder methods
            String classMethodName = method.getName();

            // Finder results are replaced by id strings built as uid + unique execution id + '/' +
            // container name + '#' + key + ":0". With uid "U", execution id "E", container "Acct"
            // and key 42 this gives "UE/Acct#42:0". A single key of the primary key class gives
            // one string; anything else is treated as a collection of keys and gives a list.
            if (classMethodName.startsWith ("ejbFind"))
            {
                if (entity.getPrimKeyClassClass().isAssignableFrom (ret.getClass()))
                {
                    StringBuffer sb = new StringBuffer (manager.getUid ("acp"));
                    sb.append (manager.getUniqueExecutionId()).append ('/');
                    sb.append (container.getName());
                    sb.append ('#').append (ret.toString()); // Pk must be toString enabled
                    sb.append (":0");
                    ret = sb.toString();
                }
                else // collection of keys
                {
                    manager.getUid ("acp");
                    Iterator it = ((Collection)ret).iterator();
                    ArrayList retIds = new ArrayList();

                    while (it.hasNext())
                    {
                        StringBuffer sb = new StringBuffer (manager.getUid ("acp"));
                        sb.append (manager.getUniqueExecutionId()).append ('/');
                        sb.append (container.getName());
                        sb.append ('#').append (it.next().toString()); // Pk must be toString enabled
                        sb.append (":0");
                        retIds.add (sb.toString());
                    }

                    ret = retIds;
                }
            }

            try
            {
                writeResult (ret, method, methodSign);
            }
            catch (IllegalArgumentException ax)
            {
                // An argument error while writing the result reaches the caller as an EJBException
                // wrapping an InvalidObjectException with the same message.
                throw new EJBException (new InvalidObjectException (ax.getMessage()));
            }
        }

        return null;
    }
}
