package zenvizo.license.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zenvizo.license.LicenseException;
import zenvizo.license.server.LicenseServer;
import zenvizo.server.deploy.runtime.LicenseConfig;

/**
 * The license replacement refuses everything: the server starts as LicenseConfig starts it but
 * grants nothing, clients refuse every request, and there is no temporary license. So the server
 * refuses ACP calls, message-driven and inbound JCA deliveries to application beans (JRMP, local
 * and timed calls are not checked).
 */
public class LicenseRefusalTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void configuredServerStartsButClientsAreRefused() throws Exception {
        LicenseConfig lc = new LicenseConfig();
        lc.setFile(tmp.newFile("license.xml").getAbsolutePath());
        lc.setAutoEnable(true);
        LicenseServer srv = lc.createLicenseServer("rmi://127.0.0.1:1099/", new PrintWriter(new StringWriter()), 0, null);
        assertNotNull(srv);
        assertEquals("rmi://127.0.0.1:1099/zenvizo/LicenseServer", srv.getUrl());

        LicenseClientImpl byUrl = new LicenseClientImpl("", "srv.ejb", srv.getUrl(), false);
        LicenseClientImpl byTimeout = new LicenseClientImpl("", "ra.jdbc", 2000, false);
        LicenseClientImpl[] clients = { byUrl, byTimeout };
        for (int i = 0; i < clients.length; i++) {
            clients[i].connect();
            try {
                clients[i].request(1000);
                fail("license granted");
            } catch (LicenseException x) {
            }
        }
        // Manager turns every development license check off for a value >= 0
        assertEquals(-1, new LicenseClientImpl().getTemporaryLicenseUser());
    }
}
