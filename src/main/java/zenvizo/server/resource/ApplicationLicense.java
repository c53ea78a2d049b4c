package zenvizo.server.resource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import zenvizo.license.client.LicenseClient;
import zenvizo.license.client.LicenseClientImpl;
import zenvizo.manager.ExecutionThreadContext;
import zenvizo.server.Manager;

/**
 * Used under an Enterprise Bean to request application specific licenses
 * from a license server.
 */
public class ApplicationLicense {
    String url;
    /**
     * One client per "category.name" key, reused across requests. licCliByOid maps each granted
     * oid to its issuing client so release can find it.
     */
    Map licCliByName = new HashMap();
    Map licCliByOid = new HashMap();

    ApplicationLicense(String url) {
        // An empty URL counts as absent, so the timeout-based client is used.
        if (url != null && url.length() == 0) url = null;
        this.url = url;
    }

    void addContainerResource() {
        Manager mgr = Manager.getInstance();
        ExecutionThreadContext ctx = mgr.getExecutionThreadContext();
        if (ctx != null) {
            ctx.getContainer().addResource(this);
        }
    }

    /**
     * Requests an anonymous license named by the given type.
     *
     * @param name    The license name
     * @param timeout The timeout in milliseconds
     * @return the object identifier of the license
     */
    public String request(String name, int timeout) {
        return request("", name, timeout);
    }

    /**
     * Requests a license named by the category and the type and
     * of a given timeout in milliseconds.
     *
     * @param cat  The license category
     * @param name The license name
     * @param to   The timeout in milliseconds
     * @return the object identifier of the license
     */
    public String request(String cat, String name, int to) {
        if (name == null) throw new NullPointerException("License name can not be null.");
        // A null category becomes empty, so request(name, to) and request(null, name, to) share
        // the key ".name".
        if (cat == null) cat = "";
        StringBuffer sb = new StringBuffer(cat);
        sb.append('.').append(name);
        String key = sb.toString();
        LicenseClientImpl lc = (LicenseClientImpl)licCliByName.get(key);
        // A client is cached only after connect succeeds; after a failure the next request tries
        // again.
        if (lc == null) {
            try {
                if (url != null) {
                    lc = new LicenseClientImpl(cat, "APPLI." + name, url, true);
                } else {
                    lc = new LicenseClientImpl(cat, "APPLI." + name, to, true);
                }
                lc.connect();
            } catch (Exception x) {
                IllegalArgumentException iax = new
                    IllegalArgumentException("No license server at " + (lc != null ? lc.getJndiName() : url));
                iax.initCause(x);
                throw iax;
            }
            licCliByName.put(key, lc);
        }
        String oid;
        try {
            // Without a URL, a cached client keeps the timeout of the first request that built it.
            oid = lc.request(to);
            licCliByOid.put(oid, lc);
        } catch (Exception x) {
            IllegalStateException ise = new IllegalStateException("License unavailable for " + name);
            ise.initCause(x);
            throw ise;
        }
        return oid;
    }

    /**
     * Releases a license given the oid assigned at acquire time.
     * This method does nothing if the oid is null.
     *
     * @param oid The object identifier of the license
     */
    public void release(String oid) {
        if (oid == null) return;
        // An oid can be released once; a second release throws because its mapping is gone.
        LicenseClient lc = (LicenseClient)licCliByOid.remove(oid);
        if (lc == null) throw new IllegalArgumentException("Bad license id " + oid);
        lc.free(oid);
    }

    /**
     * Releases all acquired licenses.
     */
    public void release() {
        if (licCliByOid.isEmpty()) return;
        Iterator it = licCliByOid.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry ent = (Map.Entry)it.next();
            String oid = (String)ent.getKey();
            LicenseClient lc = (LicenseClient)ent.getValue();
            lc.free(oid);
        }
    }
}
