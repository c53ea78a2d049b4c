package zenvizo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zenvizo.connector.AcpDelegate;
import zenvizo.server.system.data.Recognizer;
import zenvizo.server.system.data.RecognizerEJB;
import zenvizo.server.system.data.RecognizerHomeAcpStub;
import zenvizo.server.system.data.RecognizerRepositoryTest;

/**
 * The rules of ACP calls that the boot test's calls over the booted server do not reach: a
 * connection the server closed while it waited for the next call is opened again, values longer
 * than one element travel in pieces, and primitive arguments are converted by the description of
 * the method's parameter types. The client is the recognizer's ACP stubs; the server side is the
 * server's own frame code (AcpExchangeBase) over a loopback port, driven as AcpExecution and
 * AcpBean drive it for a session bean, in front of a recognizer bean object.
 */
public class AcpCallTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    ServerSocket listener;
    List sockets = new ArrayList();
    RecognizerEJB bean;
    String standalone;
    String uid;

    /**
     * The exchange over one accepted socket, with the signature written as AcpExchange writes it.
     */
    static class Exchange extends AcpExchangeBase {
        Map[] meta = {new HashMap(), new HashMap()};
        String handle;

        Exchange(Socket s, String handle) throws IOException {
            this.handle = handle;
            context = new SimpleExecutionContext();
            inp = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            out.write(SIGNATURE, 0, SIGNATURE.length);
            out.flush();
        }

        public void putMetaData(int direction, String name, AcpClientMetaData md) {
            meta[direction].put(name, md);
        }

        public AcpClientMetaData getMetaData(int direction, String name) {
            return (AcpClientMetaData) meta[direction].get(name);
        }

        public void writeTrace(String event, boolean flush) {
        }

        public void setTimeout(int timeout) {
        }

        protected String createExecutionId() {
            return handle;
        }
    }

    @Before
    public void start() throws Exception {
        standalone = System.setProperty("zenvizo.connector.standalone", "true");
        File dir = tmp.newFolder("repository");
        RecognizerRepositoryTest.writeRepository(dir, "SHOP", new int[] {1}, new String[] {"order"},
            new String[][] {{"startsWith(\"ORD\")", "contains(\";\")>=2"}});
        bean = new RecognizerRepositoryTest.FsRecognizer(dir.getPath());
        bean.ejbCreate();

        listener = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        uid = "acp://127.0.0.1:" + listener.getLocalPort() + "/";
        Thread t = new Thread() {
            public void run() {
                try {
                    while (true) {
                        final Socket s = listener.accept();
                        synchronized (sockets) {
                            sockets.add(s);
                        }
                        new Thread() {
                            public void run() {
                                serve(s);
                            }
                        }.start();
                    }
                } catch (IOException closed) {
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    @After
    public void stop() throws Exception {
        listener.close();
        synchronized (sockets) {
            for (int i = 0; i < sockets.size(); i++) {
                ((Socket) sockets.get(i)).close();
            }
        }
        if (standalone == null) {
            System.clearProperty("zenvizo.connector.standalone");
        } else {
            System.setProperty("zenvizo.connector.standalone", standalone);
        }
    }

    /**
     * One connection: calls until the client ends it or a failure closes it.
     */
    void serve(Socket s) {
        try {
            Exchange x = new Exchange(s, uid + "1/Recognizer#B:1");
            while (true) {
                try {
                    x.initiateService();
                } catch (EOFException end) {
                    break;
                }
                call(x);
            }
        } catch (Exception x) {
        } finally {
            try {
                s.close();
            } catch (IOException x) {
            }
        }
    }

    /**
     * The home's ejbCreate, or the bean method the call names. A failure ends the connection.
     */
    void call(Exchange x) throws Exception {
        String sig = x.context.getMethod();
        x.setStarted(true);
        if ("ejbCreate()".equals(sig)) {
            x.readContext();
        } else {
            Method m = method(sig);
            AcpClientRecord in = new AcpClientRecord();
            in.setRecordName(sig);
            AcpClientMetaData mdin = new AcpClientMetaData();
            AcpDelegate.fill(mdin, m.getParameterTypes());
            in.setClientMetaData(mdin);
            x.read(in);
            Object res = m.invoke(bean, in.toArray());
            AcpClientMetaData mdout = new AcpClientMetaData();
            AcpDelegate.fill(mdout, res);
            AcpClientMetaData container = new AcpClientMetaData();
            container.setAcpDataDescription(0, sig, mdout);
            x.putMetaData(1, sig, container);
            AcpClientRecord out = x.createRecord(sig);
            out.add(res);
            x.write(out);
        }
        x.close(0, true);
        x.clear();
    }

    Method method(String sig) throws NoSuchMethodException {
        Method[] all = RecognizerEJB.class.getMethods();
        for (int i = 0; i < all.length; i++) {
            StringBuffer sb = new StringBuffer(all[i].getName()).append('(');
            Class[] pt = all[i].getParameterTypes();
            for (int j = 0; j < pt.length; j++) {
                sb.append(j > 0 ? "," : "").append(pt[j].isArray() ? pt[j].getComponentType().getName() + "[]" : pt[j].getName());
            }
            if (sb.append(')').toString().equals(sig)) {
                return all[i];
            }
        }
        throw new NoSuchMethodException(sig);
    }

    Recognizer create() throws Exception {
        return new RecognizerHomeAcpStub(uid + "ejb/Recognizer").create();
    }

    @Test
    public void primitiveArgumentsReachTheMethodAsSuch() throws Exception {
        // long and boolean arguments, and the boolean result coming back as text (without a
        // database the bean finds no duplicate)
        assertFalse(create().isDuplicate("ORD;4711;3 chairs", "SHOP", 60000L, true));
    }

    @Test
    public void aConnectionTheServerClosedWhileIdleIsOpenedAgain() throws Exception {
        Recognizer r = create();
        assertEquals("order", r.recognize("ORD;1;2", "SHOP"));

        // what the inactivity timeout does to a connection waiting for its next call
        synchronized (sockets) {
            for (int i = 0; i < sockets.size(); i++) {
                ((Socket) sockets.get(i)).close();
            }
        }
        assertEquals("order", r.recognize("ORD;3;4", "SHOP"));
    }

    @Test
    public void valuesLongerThanOneElementTravelInPieces() throws Exception {
        StringBuffer sb = new StringBuffer("ORD;");
        while (sb.length() < 200000) {
            sb.append("line;");
        }
        assertEquals("order", create().recognize(sb.toString(), "SHOP"));
    }
}
