/*
 * Server-side dispatcher for the one remote operation of SessRemoteLazyIterator. dispatch
 * validates the request by method hash or by operation number and interface hash, calls
 * lazyGetNext on the target and writes the result to the call's result stream.
 */
package zenvizo.server;

import java.io.IOException;
import java.io.ObjectOutput;
import java.rmi.Remote;

/**
 * RMI skeleton used for SessRemoteLazyIterator.
 */
public final class SessRemoteLazyIterator_Skel implements java.rmi.server.Skeleton {
    
    private static final java.rmi.server.Operation[] operations = { new java.rmi.server.Operation("java.lang.Object lazyGetNext()") };
    private static final long interfaceHash = -5049039450943015638L;

    public java.rmi.server.Operation[] getOperations() {
        // Returns a copy, so callers cannot change the shared operation table.
        return operations.clone();
    }

    public void dispatch(Remote obj, java.rmi.server.RemoteCall call, int opnum, long hash)
        throws Exception
    {
        // A negative opnum means the caller named the method by its hash; the single known hash
        // maps to operation 0.
        if (opnum < 0) {
            if (hash == 918026888268461095L) opnum = 0;
            else throw new java.rmi.UnmarshalException("invalid method hash");
        } else {
            // Calls made by operation number must carry the same interface hash as the stub.
            if (hash != interfaceHash) throw new java.rmi.server.SkeletonMismatchException("interface hash mismatch");
        }
        SessRemoteLazyIterator server = (SessRemoteLazyIterator) obj;
        switch (opnum) {
            case 0: {
                // The input stream is released before the call because lazyGetNext takes no
                // arguments.
                call.releaseInputStream();
                Object result = server.lazyGetNext();
                try {
                    ObjectOutput out = call.getResultStream(true);
                    out.writeObject(result);
                }
                catch (IOException e) {
                    throw new java.rmi.MarshalException("error marshalling return", e);
                }
                break;
            }
            default:
                throw new java.rmi.UnmarshalException("invalid method number");
        }
    }
}
