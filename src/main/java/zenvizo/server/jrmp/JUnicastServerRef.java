package zenvizo.server.jrmp;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.UTFDataFormatException;
import java.rmi.server.RemoteRef;

import zenvizo.client.jrmp.JUnicastRef;
import zenvizo.transaction.TxContext;
import zenvizo.transaction.TxId;

import sun.rmi.server.UnicastServerRef;
import sun.rmi.transport.LiveRef;

/**
 * Server side reference for remote objects invoked through a JUnicastRef.
 * It reads the custom call data written by the client (user, password,
 * transaction id and optional session id) and stores it in a TxContext.
 */
public class JUnicastServerRef extends UnicastServerRef
{
    public JUnicastServerRef()
    {
        super(0);
    }

    /**
     *
     * @param port
     */
    public JUnicastServerRef(int port)
    {
        super(port);
    }

    /**
     *
     * @param ref
     */
    public JUnicastServerRef(LiveRef ref)
    {
        super(ref);
    }

    /**
     * Overridden to return a JUnicastRef as client side reference.
     * 
     * @return a JUnicastRef instance
     */
    @Override
    public RemoteRef getClientRef()
    {
        return new JUnicastRef(ref);
    }

    /**
     * Unmarshal the header data and store it in a new TxContext.
     * If the first UTF read fails, a version byte precedes the user name,
     * and a session id follows the transaction id.
     * 
     * @param in the object input stream
     */
    @Override
    protected void unmarshalCustomCallData(ObjectInput in) throws IOException, ClassNotFoundException
    {
        String sessId = null;
        String name = null;
        int vers = 0;
        try
        {
            name = in.readUTF();
        }
        catch (UTFDataFormatException x)
        {
            vers = in.readUnsignedByte();
            vers &= 0xff;
            name = in.readUTF();
        }
        String pwd = in.readUTF();
        TxId txid = (TxId) in.readObject();
        if (vers > 0)
        {
            sessId = in.readUTF();
            if (sessId.length() == 0)
            {
                sessId = null;
            }
        }
        TxContext ctx = new TxContext();
        ctx.setUser(name);
        ctx.setPassword(pwd);
        ctx.set(txid);

        if (sessId != null)
        {
            ctx.propagateSessId(sessId);
        }
    }
}
