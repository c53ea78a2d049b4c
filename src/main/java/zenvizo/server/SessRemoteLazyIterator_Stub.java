/*
 * Client-side proxy that forwards lazyGetNext to a remote SessRemoteLazyIterator. The static
 * initializer checks whether RemoteRef offers the method-based invoke. When it does, calls go
 * through that invoke with the method hash. Otherwise they use the older call protocol, which the
 * skeleton dispatches by operation number and interface hash.
 */
package zenvizo.server;

import java.io.ObjectInput;
import java.rmi.Remote;

import zenvizo.client.RemoteLazyIterator;

/**
 * RMI stub used for SessRemoteLazyIterator.
 */
public final class SessRemoteLazyIterator_Stub extends java.rmi.server.RemoteStub implements Remote, RemoteLazyIterator {

    private static final java.rmi.server.Operation[] operations = {new java.rmi.server.Operation("java.lang.Object lazyGetNext()")};
    private static final long interfaceHash = -5049039450943015638L;
    private static final long serialVersionUID = 2;
    private static boolean useNewInvoke;
    private static java.lang.reflect.Method $method_lazyGetNext_0;

    static {
        try {
            // Only the presence of this method matters; NoSuchMethodException selects the older
            // protocol.
            java.rmi.server.RemoteRef.class.getMethod("invoke", new Class[] { java.rmi.Remote.class, java.lang.reflect.Method.class, java.lang.Object[].class, long.class });
            useNewInvoke = true;
            $method_lazyGetNext_0 = RemoteLazyIterator.class.getMethod("lazyGetNext", new Class[] {});
        } catch (java.lang.NoSuchMethodException e) {
            useNewInvoke = false;
        }
    }

    // constructors
    public SessRemoteLazyIterator_Stub() {
        super();
    }
    public SessRemoteLazyIterator_Stub(java.rmi.server.RemoteRef ref) {
        super(ref);
    }

    // methods from remote interfaces
    public Object lazyGetNext() throws java.rmi.RemoteException {
        try {
            if (useNewInvoke) {
                // The method hash passed here is the one the skeleton maps to operation 0.
                Object $result = ref.invoke(this, $method_lazyGetNext_0, null, 918026888268461095L);
                return ($result);
            }
            java.rmi.server.RemoteCall call = ref.newCall(this, operations, 0, interfaceHash);
            ref.invoke(call);
            Object $result;
            try {
                ObjectInput in = call.getInputStream();
                $result = in.readObject();
            } catch (java.io.IOException e) {
                throw new java.rmi.UnmarshalException("error unmarshalling return", e);
            } catch (java.lang.ClassNotFoundException e) {
                throw new java.rmi.UnmarshalException("error unmarshalling return", e);
            } finally {
                // done runs whether or not reading succeeds, so the call is released in every
                // case.
                ref.done(call);
            }
            return ($result);
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (Exception e) {
            // Checked exceptions other than RemoteException are wrapped, because lazyGetNext
            // declares only RemoteException.
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }
}
