package zenvizo.client.jrmp;

import java.io.IOException;
import java.io.ObjectOutput;

import zenvizo.client.ClientInitialContextFactory;
import zenvizo.transaction.TxContext;
import zenvizo.transaction.TxId;

import sun.rmi.server.UnicastRef;
import sun.rmi.transport.LiveRef;

/**
 * Client side reference of the objects exported through JRMI.
 * Before the arguments of each call it writes a header taken from the
 * calling thread's TxContext: user, password, transaction id and, when
 * the thread has one, the session id. JUnicastServerRef reads it back.
 * A thread without a user sends the one that ClientInitialContextFactory
 * was given for its context class loader.
 */
public class JUnicastRef extends UnicastRef
{
    /**
     * Version of the header that carries a session id.
     */
    static final int VERSION = 1;

    /**
     * Needed to read the reference back (UnicastRef is Externalizable).
     */
    public JUnicastRef()
    {
    }

    /**
     *
     * @param ref
     */
    public JUnicastRef(LiveRef ref)
    {
        super(ref);
    }

    /**
     * Returns null, so the stub is written with this class itself and
     * the receiver keeps sending the header.
     *
     * @param out the output stream
     * @return null
     */
    @Override
    public String getRefClass(ObjectOutput out)
    {
        return null;
    }

    /**
     * Writes the header. Without a session id: user, password, TxId.
     * With one: a prefix on which readUTF fails (length 1 and an invalid
     * UTF-8 lead byte), the version byte, user, password, TxId, session id.
     *
     * @param out the call output stream
     */
    @Override
    protected void marshalCustomCallData(ObjectOutput out) throws IOException
    {
        String user = TxContext.getUser();
        String pwd = TxContext.getPassword();
        TxId txid = TxContext.get();
        String sessId = TxContext.getSessId();
        String[] identity = user == null ? ClientInitialContextFactory.getIdentity() : null;
        if (identity != null)
        {
            user = identity[0];
            pwd = identity[1];
        }
        if (sessId != null)
        {
            out.writeShort(1);
            out.writeByte(0xFF);
            out.writeByte(VERSION);
        }
        out.writeUTF(user == null ? "" : user);
        out.writeUTF(pwd == null ? "" : pwd);
        out.writeObject(txid);
        if (sessId != null)
        {
            out.writeUTF(sessId);
        }
    }
}
