/*
 * Replacement of the license server. It reads no license file, binds nothing and grants no
 * license; the license clients refuse every request on their own.
 */
package zenvizo.license.server;

import java.io.PrintWriter;
import java.rmi.registry.Registry;

/**
 * License server that grants nothing.
 */
public class LicenseServer {

    String url;
    PrintWriter logWriter;
    int logLevel;

    public LicenseServer(String licenseFile, String url, PrintWriter log, boolean multicast,
                         String multicastInterface) {
        this.url = url;
        logWriter = log;
    }

    /**
     * Nothing is bound: there are no licenses to hand out.
     */
    public void bind(String name, Registry registry) {
    }

    public void unbind() {
    }

    public void setAvailable() {
    }

    /**
     * The license file is not read, so there is nothing to read again.
     */
    public void reload() {
    }

    public String getUrl() {
        return url;
    }

    public void setLogLevel(int level) {
        logLevel = level;
    }

    public void setLogWriter(PrintWriter log) {
        logWriter = log;
    }

    public void stopServer() {
    }
}
