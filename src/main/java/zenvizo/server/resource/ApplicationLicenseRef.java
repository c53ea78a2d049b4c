package zenvizo.server.resource;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 * Referenceable from which an ApplicationLicense is created. The reference
 * address of this resource is the URL to the license server.
 */
public class ApplicationLicenseRef implements Referenceable {
    Reference reference;
    String url;

    public ApplicationLicenseRef(String url) {
        // null becomes an empty string, so the address is never null.
        if (url == null) url = "";
        this.url = url;
        // The URL serves as both the address type and its content.
        StringRefAddr rad = new StringRefAddr(url, url);
        reference = new ApplicationLicenseReference("zenvizo.server.resource.ApplicationLicense",
                rad, JNDIObjectFactory.class.getName());
    }

    public Reference getReference() throws NamingException {
        return reference;
    }
}
