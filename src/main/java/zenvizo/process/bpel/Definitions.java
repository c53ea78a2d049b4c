/*
 * Holds the ports of a process, an empty array until load makes one Port per port child element,
 * in document order.
 */
package zenvizo.process.bpel;

import java.util.List;

import org.w3c.dom.Element;

/**
 * The ports of a business process.
 */
public class Definitions
{
    Port[] port = new Port[0];

    void load(Element e)
    {
        List l = Process.children(e, "port");
        port = new Port[l.size()];
        for (int i = 0; i < port.length; i++)
        {
            port[i] = new Port();
            port[i].load((Element) l.get(i));
        }
    }

    public Port[] getPort()
    {
        return port;
    }
}
