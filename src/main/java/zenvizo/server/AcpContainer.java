/*
 * Base for code run inside a container over an ACP exchange. It holds the exchange and the
 * container, leaves container binding and execution to subclasses, and marks the exchange started
 * when a start notification arrives.
 */
package zenvizo.server;

import java.util.EventObject;

public abstract class AcpContainer implements StartListener
{
    AcpExchange acp;
    Container container;

    public void setAcpExchange (AcpExchange x)
    {
        acp = x;
    }

    public abstract void setContainer (Container c);

    public Container getContainer()
    {
        return container;
    }

    public abstract Object run() throws Exception;

    /**
     * For container start notification
     *
     */
    @Override
    public void started (EventObject ev)
    {
        acp.setStarted (true);
    }
}
