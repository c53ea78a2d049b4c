/*
 * Tests FastObjectLoader.load, which turns an XML file into an object whose class it takes from
 * the root element. Configurations built by config are written as XML by save through JavaXML and
 * then loaded back. Each load hands out a new copy, and a file is read again after it has been
 * rewritten. A file that can't be read or parsed gives a DeploymentException with the cause
 * linked.
 */
package zenvizo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zenvizo.convert.JavaXML;
import zenvizo.server.deploy.runtime.FailOverConfig;
import zenvizo.server.deploy.runtime.FailoverServer;
import zenvizo.server.deploy.runtime.Resources;

public class FastObjectLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A configuration saved with JavaXML loads back with its class taken from the root element;
     * each load gives its own copy, and a rewritten file is read again.
     */
    @Test
    public void loadsSavedFile() throws Exception {
        File f = tmp.newFile("cluster.xml");
        save(f, config(250));
        // Backdating the file by 10 s makes the later rewrite, stamped with the current time,
        // clearly newer, even where the file system keeps coarse timestamps.
        f.setLastModified(System.currentTimeMillis() - 10000);

        FailOverConfig first = (FailOverConfig) FastObjectLoader.load(f.getPath());
        assertEquals(250, first.getHeartBeat());
        assertTrue(first.getAutoEnable());
        assertEquals("b", first.getServer()[1].getName());
        assertEquals(9002, first.getFailoverServer("b").getPort());

        // A change made to the first copy must not show in the next load.
        first.setLog("changed");
        FailOverConfig second = (FailOverConfig) FastObjectLoader.load(f.getPath());
        assertNotSame(first, second);
        assertEquals("logs/cluster.log", second.getLog());

        save(f, config(500));
        f.setLastModified(System.currentTimeMillis());
        FailOverConfig third = (FailOverConfig) FastObjectLoader.load(f.getPath());
        assertEquals(500, third.getHeartBeat());
    }

    /**
     * A copy from the kept form gets back the links the setters made at parse (a restarted
     * server's JDBC sources need their driver).
     */
    @Test
    public void copyIsCrossReferenced() throws Exception {
        // The path is relative to the working directory. The first load parses the file, and the
        // second is a copy, which must still carry the link from the JDBC source to its resource.
        FastObjectLoader.load("base/conf/resources.xml");
        Resources copy = (Resources) FastObjectLoader.load("base/conf/resources.xml");
        assertNotNull(copy.getJdbcResource()[0].getJdbcSource()[0].getResource());
    }

    /**
     * A missing file and a broken document give a DeploymentException naming the path, with the
     * failure linked (EnterpriseApplication.setPath ignores a linked FileNotFoundException).
     */
    @Test
    public void missingOrCorruptFile() throws Exception {
        File missing = new File(tmp.getRoot(), "nothere.xml");
        try {
            FastObjectLoader.load(missing.getPath());
            fail("missing file loaded");
        } catch (DeploymentException x) {
            assertTrue(x.getLinkedException() instanceof FileNotFoundException);
            // The message begins with the path that failed.
            assertTrue(x.getMessage().startsWith(missing.getPath()));
        }
        File corrupt = tmp.newFile("corrupt.xml");
        FileWriter w = new FileWriter(corrupt);
        // The root element is never closed, so the file opens but its parse fails.
        w.write("<fail-over-config><heart-beat>250</heart-beat>");
        w.close();
        try {
            FastObjectLoader.load(corrupt.getPath());
            fail("corrupt file loaded");
        } catch (DeploymentException x) {
            assertFalse(x.getLinkedException() instanceof FileNotFoundException);
            // A parse failure is linked as IllegalArgumentException, which keeps it from being
            // taken for a missing file.
            assertTrue(x.getLinkedException() instanceof IllegalArgumentException);
        }
    }

    /**
     * Two servers, a on 9001 and b on 9002; getFailoverServer finds b by its name.
     */
    static FailOverConfig config(int heartBeat) {
        FailOverConfig c = new FailOverConfig();
        c.setAutoEnable(true);
        c.setHeartBeat(heartBeat);
        c.setLog("logs/cluster.log");
        FailoverServer a = new FailoverServer();
        a.setName("a");
        a.setHost("127.0.0.1");
        a.setPort(9001);
        FailoverServer b = new FailoverServer();
        b.setName("b");
        b.setHost("127.0.0.1");
        b.setPort(9002);
        c.setServer(new FailoverServer[] { a, b });
        return c;
    }

    static void save(File f, Object o) throws Exception {
        // JavaXML.convert returns the XML text, and FileWriter writes it in the platform's default
        // charset.
        String content = (String) new JavaXML().convert(o);
        FileWriter w = new FileWriter(f);
        w.write(content);
        w.close();
    }
}
