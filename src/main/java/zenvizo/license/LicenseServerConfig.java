package zenvizo.license;

import java.io.Serializable;

/**
 * Content of the license file, exchanged with the deployment beans. The license server that
 * replaces the original grants no license whatever this file holds.
 */
public class LicenseServerConfig implements Serializable {

    /**
     * Stamp of the last write, compared before a new content replaces the file.
     */
    long lastModified;

    /**
     * License entries listed in the file.
     */
    Object[] licenses;

    public LicenseServerConfig() {
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long time) {
        lastModified = time;
    }

    /**
     * The entries, or null when there are none.
     */
    public Object[] getLicenses() {
        return licenses;
    }

    /**
     * Appends an entry to the list.
     */
    public void add(Object license) {
        Object[] l;
        if (licenses == null) {
            l = new Object[1];
        } else {
            l = new Object[licenses.length + 1];
            System.arraycopy(licenses, 0, l, 0, licenses.length);
        }
        l[l.length - 1] = license;
        licenses = l;
    }
}
