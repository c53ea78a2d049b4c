/*
 * Replacement of the license client. It contacts no license server and refuses every request:
 * request always throws LicenseException and no temporary license exists, so every license check
 * of the server stays in force and fails.
 */
package zenvizo.license.client;

import zenvizo.license.LicenseException;

/**
 * License client that refuses every license.
 */
public class LicenseClientImpl implements LicenseClient {

    String category;
    String name;
    String url;

    /**
     * A client of the license server at url.
     */
    public LicenseClientImpl(String category, String name, String url, boolean debug) {
        this.category = category;
        this.name = name;
        this.url = url;
    }

    /**
     * A client that would look for a license server for timeout ms.
     */
    public LicenseClientImpl(String category, String name, int timeout, boolean debug) {
        this.category = category;
        this.name = name;
    }

    /**
     * A client used only to read the temporary license.
     */
    public LicenseClientImpl() {
    }

    /**
     * Nothing to connect to; the refusal comes from request.
     */
    public void connect() {
    }

    /**
     * Always refused.
     *
     * @exception LicenseException always
     */
    public String request(int timeout) throws LicenseException {
        throw new LicenseException("license refused: no license is granted for '" + category + "' " + name);
    }

    /**
     * No license is ever held, so there is nothing to give back.
     */
    public void free(String license) {
    }

    /**
     * Text of a license for the logs.
     */
    public static String display(String license) {
        return "\t" + license + System.getProperty("line.separator");
    }

    public String getJndiName() {
        return url == null ? "" : url;
    }

    /**
     * Number of users of the temporary license: -1, there is none.
     */
    public int getTemporaryLicenseUser() {
        return -1;
    }

    public long getTemporaryLicenseTime() {
        return 0;
    }
}
