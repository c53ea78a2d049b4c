/*
 * Checks that a call made through the generated stub carries the caller's TxContext to the server
 * thread, and that a call with a foreign method hash is refused. Each test gets its own setup.
 * setUp finds a free loopback port, creates a registry on it, then starts the Probe dispatcher and
 * binds it at that port. lookup fetches the stub from that registry, and the Probe records what
 * TxContext reports while it serves addLogListener. tearDown clears the caller's context and
 * unexports the listener, the dispatcher binding and the registry.
 */
package zenvizo.server.jrmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.rmi.UnmarshalException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMISocketFactory;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.rmi.server.UnicastRemoteObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import zenvizo.client.jrmp.JUnicastRef;
import zenvizo.server.log.LogClientImpl;
import zenvizo.server.log.LogDispatcher;
import zenvizo.server.log.LogDispatcherImpl;
import zenvizo.server.log.LogDispatcherImpl_Stub;
import zenvizo.transaction.TxContext;
import zenvizo.transaction.TxId;

/**
 * A call through a generated JRMP stub to the log dispatcher, exported through JRMI and bound in
 * a loopback registry as the server binds it: the caller's TxContext reaches the server thread.
 */
public class JrmpCallTest {

    /**
     * The dispatcher as exported; it keeps the context seen by the server thread.
     */
    static class Probe extends LogDispatcherImpl {
        /**
         * Filled on the server thread by addLogListener and read by the test after the call
         * returns; they stay null until a call arrives.
         */
        String user;
        String password;
        String sessId;
        TxId txId;

        public void addLogListener(zenvizo.server.log.LogClient c) throws RemoteException {
            // Read before the superclass call, so the values are those of the incoming call's
            // context.
            user = TxContext.getUser();
            password = TxContext.getPassword();
            sessId = TxContext.getSessId();
            txId = TxContext.get();
            super.addLogListener(c);
        }
    }

    Registry registry;
    Probe dispatcher;
    LogClientImpl listener;
    int port;

    @Before
    public void setUp() throws Exception {
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        // The RMI socket factory can be set only once per JVM; a second set throws, and the catch
        // lets later tests go on with the factory already in place.
        if (RMISocketFactory.getSocketFactory() == null) {
            try {
                RMISocketFactory.setSocketFactory(new RMISocketFactory() {
                    public Socket createSocket(String host, int p) throws IOException {
                        return new Socket(host, p);
                    }

                    public ServerSocket createServerSocket(int p) throws IOException {
                        // Binds every RMI server socket to loopback only, with a backlog of 50.
                        return new ServerSocket(p, 50, InetAddress.getLoopbackAddress());
                    }
                });
            } catch (SocketException alreadySet) {
            }
        }
        // Port 0 makes the OS choose a free port; the probe socket is closed so the registry can
        // bind that port.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        registry = LocateRegistry.createRegistry(port);
        dispatcher = new Probe();
        dispatcher.start();
        dispatcher.bind(port);
    }

    @After
    public void tearDown() throws Exception {
        // Clears the transaction id and session id set on this thread, so the next test starts
        // without them.
        new TxContext().set(null);
        new TxContext().setSessId(null);
        if (listener != null) {
            // Only callCarriesTheCallerContext exports a listener, so this is null after the other
            // test.
            UnicastRemoteObject.unexportObject(listener, true);
        }
        dispatcher.unbind();
        // A forced unexport closes the registry even if calls are in progress, freeing the port.
        UnicastRemoteObject.unexportObject(registry, true);
    }

    LogDispatcher lookup() throws Exception {
        return (LogDispatcher) LocateRegistry.getRegistry("127.0.0.1", port).lookup("ZenvizoLog");
    }

    @Test
    public void callCarriesTheCallerContext() throws Exception {
        LogDispatcher stub = lookup();
        // The stub must be the generated one and must hold a JUnicastRef, so the call takes the
        // path under test.
        assertTrue(stub instanceof LogDispatcherImpl_Stub);
        assertTrue(((RemoteStub) stub).getRef() instanceof JUnicastRef);

        TxContext ctx = new TxContext();
        ctx.setUser("alice");
        ctx.setPassword("secret");
        ctx.setSessId("S42");
        ctx.set(new TxId(7, null, "rmi://127.0.0.1/"));
        listener = new LogClientImpl();
        // The listener is exported so it travels as a remote reference argument.
        listener.export(true);
        stub.addLogListener(listener);

        // The call is synchronous, so the Probe's fields are already set when it returns.
        assertEquals("alice", dispatcher.user);
        assertEquals("secret", dispatcher.password);
        assertEquals("S42", dispatcher.sessId);
        assertEquals(7, dispatcher.txId.getTid());
        assertEquals("rmi://127.0.0.1/", dispatcher.txId.getUrl());
    }

    @Test
    public void unknownMethodHashIsRefused() throws Exception {
        LogDispatcher stub = lookup();
        RemoteRef ref = ((RemoteStub) stub).getRef();
        Method m = LogDispatcher.class.getMethod("addLogListener", zenvizo.server.log.LogClient.class);
        try {
            // a hash that names no method of the skeleton
            ref.invoke(stub, m, new Object[] { null }, -2048526319039475836L);
            fail("call accepted");
        } catch (ServerException x) {
            // The server side fails to unmarshal the call, and RMI hands that failure back wrapped
            // in a ServerException.
            assertTrue(x.getCause() instanceof UnmarshalException);
        }
    }
}
