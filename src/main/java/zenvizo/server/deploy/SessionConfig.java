/*
 * Serializable holder for the session timeout; a timeout that was never set reads as 0.
 */
package zenvizo.server.deploy;

import java.io.Serializable;

public class SessionConfig implements Serializable {
	static final long serialVersionUID = 6556642540899788733L;
    int sessionTimeout;
    
    public void setSessionTimeout(int timeout) {
        sessionTimeout = timeout;
    }
    
    public int getSessionTimeout() {
        return sessionTimeout;
    }
}
