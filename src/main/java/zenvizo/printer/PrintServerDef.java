package zenvizo.printer;

import java.io.Serializable;

import zenvizo.util.LoadedObject;

/**
 * The print server file: where print jobs come from (connectionURL, <code>tcp://host:port</code>),
 * in which character set (characterSet), how long a read or a print command may take
 * (readTimeout, ms), where they are spooled (temporaryPath), the command that filters a job
 * (printFilter, given the spooled file, writing the filtered job on its output), the command that
 * prints it (printCommand, given the printer name and the file) and how often a failed print is
 * tried again (retry). With debug, spooled files are kept and commands logged.
 */
public class PrintServerDef implements LoadedObject, Serializable {

    static final long serialVersionUID = 8716420946826356315L;

    String printer;
    String printCommand;
    String printFilter;
    int retry;
    int readTimeout;
    String temporaryPath;
    String connectionURL;
    boolean debug;
    String characterSet;
    long lastModified;

    transient long loadTime;

    public PrintServerDef() {
        loadTime = System.currentTimeMillis();
    }

    public void setLoadTime(long l) {
        loadTime = l;
    }

    public long getLoadTime() {
        return loadTime;
    }

    public void setPrinter(String s) {
        printer = s;
    }

    public String getPrinter() {
        return printer;
    }

    public void setPrintCommand(String s) {
        printCommand = s;
    }

    public String getPrintCommand() {
        return printCommand;
    }

    public void setPrintFilter(String s) {
        printFilter = s;
    }

    public String getPrintFilter() {
        return printFilter;
    }

    public void setRetry(int i) {
        retry = i;
    }

    public int getRetry() {
        return retry;
    }

    public void setReadTimeout(int i) {
        readTimeout = i;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setTemporaryPath(String s) {
        temporaryPath = s;
    }

    public String getTemporaryPath() {
        return temporaryPath;
    }

    public void setConnectionURL(String s) {
        connectionURL = s;
    }

    public String getConnectionURL() {
        return connectionURL;
    }

    public void setDebug(boolean b) {
        debug = b;
    }

    public boolean getDebug() {
        return debug;
    }

    public void setCharacterSet(String s) {
        characterSet = s;
    }

    public String getCharacterSet() {
        return characterSet;
    }

    public void setLastModified(long l) {
        lastModified = l;
    }

    public long getLastModified() {
        return lastModified;
    }
}
