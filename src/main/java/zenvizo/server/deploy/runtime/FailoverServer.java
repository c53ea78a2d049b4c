/*
 * Represents one server in a failover group, identified by host and port, with a name, priority,
 * master flag and runtime state flags. toString writes
 * name@host:port/priority_active_master_zenvizo and parse reads that form back, also accepting a
 * message prefix and a * suffix, so the two must change together. message, active and
 * zenvizoActive are transient runtime state; display and simpleDisplay render it as text.
 */
package zenvizo.server.deploy.runtime;

import zenvizo.server.deploy.Description;
import zenvizo.util.StringParser;

public class FailoverServer extends Description {

    static final long serialVersionUID = 6843297942362212308L;

    boolean autoEnable = true;
    public transient String message;
    String name;
    String host;
    int port;
    int priority = -1;
    public boolean master;
    public transient boolean active;
    public transient boolean zenvizoActive;

    public FailoverServer() {}

    public void setAutoEnable(boolean val) { this.autoEnable = val; }
    public boolean getAutoEnable() { return autoEnable; }

    public void setMessage(String val) { this.message = val; }
    public String getMessage() { return message; }

    public void setName(String val) { this.name = val; }
    public String getName() { return name; }

    public void setHost(String val) { this.host = val; }
    public String getHost() { return host; }

    public void setPort(int val) { this.port = val; }
    public int getPort() { return port; }

    public void setPriority(int val) { this.priority = val; }
    public int getPriority() { return priority; }

    public void setMaster(boolean val) { this.master = val; }
    public boolean getMaster() { return master; }

    public void setZenvizoActive(boolean val) { this.zenvizoActive = val; }
    public boolean getZenvizoActive() { return zenvizoActive; }

    public void setActive(boolean val) { this.active = val; }
    public boolean getActive() { return active; }

    public String toString() {
	return name + "@" + host + ":" + port + "/" + priority + "_"
	       + (active ? "1":"0") + "_" + (master ? "1":"0") + "_"
	       + (zenvizoActive ? "1" : "0");
    }

    public String display() {
        StringBuffer sb = new StringBuffer(name);
	sb.append(" (").append(host).append(":").append(port).append(") ");
	if (active) {
	    sb.append("ON (").append(zenvizoActive ? "Zenvizo ON)" :
	                                            "Zenvizo OFF)");
        } else {
            sb.append("OFF");
        }
        return sb.toString();
    }

    public String simpleDisplay() {
        StringBuffer sb = new StringBuffer(name);
	sb.append(" ").append(host).append(" ").append(port).append(" ");
	if (active) {
	    sb.append("ON ").append(zenvizoActive ? "STARTED" :
	                                           "STOPPED");
        } else {
            sb.append("OFF -");
        }
        return sb.toString();
    }

    /**
     * Servers are equal when host and port match; name, priority and flags are ignored. A null
     * host on this object throws NullPointerException.
     */
    public boolean equals(Object o) {
        if (o == null) return false;
        if (! (o instanceof FailoverServer)) return false;
        if (! host.equals(((FailoverServer)o).getHost())) return false;
	if (port != ((FailoverServer)o).getPort()) return false;
	return true;
    }

    /**
     * Copies every field except message, so a clone starts with no message.
     */
    public Object clone() {
        FailoverServer fe = new FailoverServer();
	fe.setName(name);
	fe.setHost(host);
	fe.setPort(port);
	fe.setPriority(priority);
	fe.setMaster(master);
	fe.setActive(active);
	fe.setZenvizoActive(zenvizoActive);
	fe.setAutoEnable(autoEnable);
	return fe;
    }

    /**
     * Parses the form [message-]name@host:port[/priority_active_master_zenvizo][*...]
     */
    public static FailoverServer parse(String value) {
        FailoverServer fe = new FailoverServer();
	String s = value;
	try {
	    // A dash before the first @, or a dash with no @ at all, marks a message prefix that is
	    // split off. Example: ok-a@h:1 gives message ok and leaves a@h:1.
	    int index = s.indexOf('-');
	    int at = s.indexOf('@');
	    if (index != -1 && (at == -1 || index < at)) {
	      fe.setMessage(s.substring(0,index));
	      s = s.substring(index+1);
	    }
            // Everything from the first * onward is discarded.
            index = s.indexOf('*');
	    if (index != -1) {
	      s = s.substring(0,index);
	    }
	    // The name part is optional; without @ the name stays null.
	    index = s.indexOf('@');
	    if (index != -1) {
	        fe.setName(s.substring(0,index));
	        s = s.substring(index+1);
	    }
	    // Without a colon, indexOf returns -1 and substring throws, which ends up as the
	    // bad-format IllegalArgumentException.
	    index = s.indexOf(':');
	    fe.setHost(s.substring(0,index));
	    s = s.substring(index+1);
	    // Tokens after / are read by position as priority, active, master and zenvizoActive; extra
	    // tokens are ignored and missing ones keep their defaults. Example: a@h:80/5_1_0_1 gives
	    // port 80, priority 5, active, not master, Zenvizo active.
	    index = s.indexOf('/');
	    if (index != -1) {
	        fe.setPort(Integer.parseInt(s.substring(0,index)));
		StringParser sp = new StringParser(s.substring(index+1),"_");
		int i = 0;
		while (sp.hasMoreTokens()) {
		    s = sp.nextToken();
		    switch (i) {
		      case 0:
			try {
		            fe.setPriority(Integer.parseInt(s));
                        } catch (Exception ee) {
			    // non-numeric priority is ignored
                        } 
		        break;
		      case 1:
		        fe.setActive("1".equals(s));
		        break;
		      case 2:
		        fe.setMaster("1".equals(s));
		        break;
		      case 3:
		        fe.setZenvizoActive("1".equals(s));
		        break;
                    }
		    i++;
                }
		// A server that is not active is never left Zenvizo-active, whatever the fourth token
		// said.
		if (! fe.getActive()) fe.setZenvizoActive(false);
	    } else {
	        fe.setPort(Integer.parseInt(s));
            }
	} catch (Exception exc) {
	    exc.printStackTrace();
	    throw new IllegalArgumentException("[" +s+"] : bad format");
	}
	return fe;
    }

    /**
     * Parses the first command-line argument and prints its message and compact form to standard
     * error.
     */
    public static final void main(String a[]) throws Exception {
        FailoverServer fe = parse(a[0]);
	System.err.println("MSG=" + fe.getMessage());
	System.err.println(fe.toString());
    }

}
