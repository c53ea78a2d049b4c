/*
 * Serializable bean of one server's connection settings; each of its eight fields has a plain
 * setter and getter that store and return the value unchecked, so any validation or defaulting
 * rests with callers.
 */
package zenvizo.adt;

import java.io.Serializable;

/**
 * A server as the administration tool reaches it: its address, protocol and port, and the user
 * it connects as.
 */
public class ADTServer implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable after recompiling, as long as
     * the fields stay compatible.
     */
    static final long serialVersionUID = -7330167271733530937L;

    String name;
    String address;
    String protocol;
    /**
     * Defaults to 0 when never set; setPort accepts any int, including values outside the TCP port
     * range.
     */
    int port;
    String user;
    String encPassword;
    /**
     * False unless setAutoConnect(true) is called.
     */
    boolean autoConnect;
    String zenvizoServerName;

    public ADTServer() {
    }

    public void setName(String s) {
        name = s;
    }

    public String getName() {
        return name;
    }

    public void setAddress(String s) {
        address = s;
    }

    public String getAddress() {
        return address;
    }

    public void setProtocol(String s) {
        protocol = s;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setPort(int p) {
        port = p;
    }

    public int getPort() {
        return port;
    }

    public void setUser(String s) {
        user = s;
    }

    public String getUser() {
        return user;
    }

    public void setEncPassword(String s) {
        encPassword = s;
    }

    public String getEncPassword() {
        return encPassword;
    }

    public void setAutoConnect(boolean b) {
        autoConnect = b;
    }

    public boolean getAutoConnect() {
        return autoConnect;
    }

    public void setZenvizoServerName(String s) {
        zenvizoServerName = s;
    }

    public String getZenvizoServerName() {
        return zenvizoServerName;
    }
}
