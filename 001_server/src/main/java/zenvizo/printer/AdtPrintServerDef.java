package zenvizo.printer;

/**
 * A copy of the print server definition for the administration tool.
 */
public class AdtPrintServerDef implements PrintServerConf {

    static final long serialVersionUID = -3346585604770612839L;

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

    public AdtPrintServerDef() {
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
