package zenvizo.server.deploy.runtime;

import static org.junit.Assert.assertSame;

import org.junit.Test;

import zenvizo.util.FastObjectLoader;

public class ResourcesReloadTest {

    /**
     * The shipped resources.xml loaded a second time (as the boot does after a plugin's wait for
     * the repository) gives data sources linked to their resource.
     */
    @Test
    public void reloadLinksDataSources() throws Exception {
        FastObjectLoader.load("base/conf/resources.xml");
        JdbcResource r = ((Resources) FastObjectLoader.load("base/conf/resources.xml")).getJdbcResource()[0];
        assertSame(r, r.getJdbcSource()[0].getResource());
        assertSame(r, r.getJdbcSource()[1].getResource());
    }
}
