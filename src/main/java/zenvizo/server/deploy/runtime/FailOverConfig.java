/*
 * Holds failover settings: an enable flag, heartbeat, acknowledgement and survey timings, debug
 * and log options, the participating servers and a last-modified stamp. The timings default to
 * 2000, 10000 and 30000, and getFailoverServer finds a server in the list by name.
 */
package zenvizo.server.deploy.runtime;

import zenvizo.server.deploy.Description;

public class FailOverConfig extends Description {

    static final long serialVersionUID = 6772385367746594628L;

    boolean autoEnable;
    int heartBeat = 2000;
    int ackTimeout = 10000;
    int surveyTimeout = 30000;
    boolean debug;
    boolean fineDebug;
    boolean fake;
    String log;
    FailoverServer server[];
    long lastModified;

    public FailOverConfig() {}

    public void setAutoEnable(boolean val) { this.autoEnable = val; }
    public boolean getAutoEnable() { return autoEnable; }

    public void setHeartBeat(int val) { this.heartBeat = val; }
    public int getHeartBeat() { return heartBeat; }

    public void setAckTimeout(int val) { this.ackTimeout = val; }
    public int getAckTimeout() { return ackTimeout; }

    public void setSurveyTimeout(int val) { this.surveyTimeout = val; }
    public int getSurveyTimeout() { return surveyTimeout; }

    public void setDebug(boolean val) { this.debug = val; }
    public boolean getDebug() { return debug; }

    public void setFineDebug(boolean val) { this.fineDebug = val; }
    public boolean getFineDebug() { return fineDebug; }

    public void setFake(boolean val) { this.fake = val; }
    public boolean getFake() { return fake; }

    public void setLog(String val) { this.log = val; }
    public String getLog() { return log; }

    public void setServer(FailoverServer val[]) { this.server = val; }
    public FailoverServer[] getServer() { return server; }

    public void setLastModified(long val) { this.lastModified = val; }
    public long getLastModified() { return lastModified; }

    /**
     * Returns the first server whose name equals serverName, or null when the list is null or
     * nothing matches. A null serverName throws NullPointerException unless the list is null or
     * empty, since equals is called on it.
     */
    public FailoverServer getFailoverServer(String serverName) {
        if (server == null) return null;
        for (int i=0; i<server.length; i++) {
            if (serverName.equals(server[i].getName()))
              return server[i];
        }
	return null;
    }

}
