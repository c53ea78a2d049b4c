package zenvizo.server;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Vector;

import zenvizo.server.deploy.runtime.FailoverServer;
import zenvizo.util.StringParser;

/** 
 * FailoverSend send outgoing messages to a FailoverServer (the right neighbour).
 */
public class FailoverSend extends Failover {

    FailoverServer newFe;
    Socket newSocket;
    String newMessage;
    Vector messages;
    boolean connected;
    String tryingServer;

    /** 
     * Constructor - instanciation
     * @param fa      parent failover accept server
     * @param socket  communication socket with one neighbour
     * @param fs      identity of this neighbour
     * @param s       configuration information received from the neighbour
     * @exception IOException  error
     */
    public FailoverSend(FailoverAccept fa, Socket socket, FailoverServer fs, String s)
    throws IOException {
        super(fa, socket, fs);
        messages = new Vector();
        ackto = accept.getConfig().getAckTimeout();
        setName("FO-SND");
        className = "FO-SND";
        initialize(s);
        for (int i=0; i<accept.toBeSentToRight.size(); i++)
            messages.add(accept.toBeSentToRight.get(i));
        accept.toBeSentToRight.clear();
        messages.add("DISPO-"+ accept.server.toString());
        connected = true;
        log("connected on "+ target.toString());
    }

    /** reconnect
     * @param sock  communication socket with one neighbour
     * @param fs    identity of this neighbour
     * @param s     string received with existing socket
     * @exception IOException  error
    */
    void reconnect(Socket sock, FailoverServer fs, String s) throws IOException {
        log("reconnect from ["+ target.toString() +"] to ["+ fs +"]");
        socket.close();
        socket = sock;
        is = socket.getInputStream();
        os = socket.getOutputStream();
        target = (FailoverServer) fs.clone();
        initialize(s);
        messages.add("DISPO-"+ accept.server.toString());
    }
    
    /** 
     * initialize
     * @param s   current configuration information
     * @exception IOException  error
     */
    void initialize(String s) throws IOException {
        StringParser sp = new StringParser(s, "*");
        while (sp.hasMoreTokens()) {
            FailoverServer f = FailoverServer.parse(sp.nextToken());
            if ("WELCOME".equals(f.getMessage())) {
                target = f;
            } else if ("ACTIVE".equals(f.getMessage())) {
                accept.setActiveZenvizo(f);
                if (f.equals(target)) {
                    target.setActive(true);
                }
            } else if ("FAILED".equals(f.getMessage())) {
                accept.setInactive(f);
            }
        }
    }
    
    /**
     * main loop
     * Send heart beat message, with current zenvizo server status (active or inactive).
     */
    public void run() {
        String s = null;
        int act;
        int master = accept.server.getMaster() ? 1 : 0;
        while (serve) {
            try {
                // set by askReconnect from another thread
                synchronized (this) {
                    if (newFe != null) {
                        reconnect(newSocket, newFe, newMessage);
                        newFe = null;
                    }
                }
                if (messages.size() > 0) {
                    while (messages.size() > 0) 
                        sendMessage((String) messages.remove(0));
                } else {
                    act = accept.isZenvizoRunning() ? 1 : 0;
                    s = sendMessage("HB"+ act +"-"+ master);
                }
                synchronized (this) {
                    long t0 = System.currentTimeMillis();
                    try {
                        this.wait(accept.getConfig().getHeartBeat());
                    } catch (InterruptedException ie) {}
                }
            } catch (SocketTimeoutException toe) {
                log("timeout from "+ target +" : "+ toe.getMessage());
                if (newFe == null) {
                    try {
                        connectionLost();
                    } catch (Exception e) {
                        if (accept.getConfig().getDebug()) e.printStackTrace(accept.out);
                    }
                }
            } catch (IOException ioe) {
                log("IO error: "+ ioe.getMessage(), ioe);
                if (newFe == null) {
                    try {
                        connectionLost();
                    } catch (Exception e) {
                        if (accept.getConfig().getDebug()) e.printStackTrace(accept.out);
                    }
                }
            }
        }
    }

    /**
     * connectionLost
     * @exception Exception  error
     */
    void connectionLost() throws Exception {
        // exception occurs : connection with socket on right lost
        try {
            socket.close();
        } catch (Exception e) {
        }
        socket = null;
        log("connection lost with "+ target.toString());
        connected = false;
        accept.setLoopClose(false);
        accept.setInactive(target);
        FailoverServer old = (FailoverServer) target.clone();
        if (findServer(target)) {
            connected = true;
            String reason = "*REASON-FAILED-"+ old.toString();
            if (old.getZenvizoActive()) {
                // send a new activation zenvizo message
                if (! old.getMaster()) {
                    FailoverServer f = accept.getMasterZenvizo();
                    if (f != null && f.getActive()) {
                        sendMessage("ACTIVE-"+ f.toString() + reason);
                    } else {
                        f = accept.getMaxPriorityActiveServer();
                        sendMessage("ACTIVE-"+ f.toString() + reason);
                    }
                } else {
                    FailoverServer f = accept.getMaxPriorityActiveServer();
                    sendMessage("ACTIVE-"+ f.toString() + reason);
                }
            }
        } else {
            log("no target found - exiting");
            serve = false;
            accept.setSend(null);
            if (accept.rcv != null && old.equals(accept.rcv.target))
                accept.rcv = null;
            accept.reason = "Isolated server";
            accept.startZenvizo();
        }
    }

    /** 
     * findServer - search a lively server among all servers registered
     * @param old  old server wich has failed
     * @return boolean found or not
    */
    boolean findServer(FailoverServer old) {
        accept.survey.doSearch = false;
        boolean found = false;
        ArrayList del = new ArrayList();
        del.add(target.clone());
        for (int i=0; i<accept.servers.size(); i++) {
            FailoverServer fs = (FailoverServer) accept.servers.get(i);
            if (fs.getActive()) {
                try {
                    reconnect(fs);
                    found = true;
                    break;
                } catch (IOException ioe) {
                    log("reconnect failed: "+ ioe.getMessage(), ioe);
                    del.add(fs);
                    try {
                        if (socket != null)
                            socket.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        for (int i=0; i<del.size(); i++) {
            log("remove unreachable server "+ del.get(i));
            accept.setInactive((FailoverServer) del.get(i));
        }
        if (found) {
            log("found new target "+ target.toString());
            for (int i=0; i<del.size(); i++) {
                try {
                    sendMessage("FAILED-"+ del.get(i).toString() +"*FROM-"+ accept.server);
                } catch (IOException ioe) {
                    log("purge failed: "+ ioe.getMessage());
                }
            }
        }
        accept.survey.doSearch = true;
        return found;
    }

    /** 
     * reconnect
     * @param fs  server on which socket connection will be made
    */
    void reconnect(FailoverServer fs) throws IOException {
        tryingServer = fs.toString();
        log("reconnect from ["+ target.toString() +"] to ["+ fs +"]");
        // the socket is already closed and cleared after a lost connection
        if (socket != null)
            socket.close();
        socket = new Socket(fs.getHost(), fs.getPort());
        is = socket.getInputStream();
        os = socket.getOutputStream();
        target = (FailoverServer) fs.clone();
        StringBuffer sb = new StringBuffer("LEFT-");
        sb.append(accept.server);
        String s = sendMessage(sb.toString());
        initialize(s);
        messages.add("DISPO-"+ accept.server.toString());
    }

    /** 
     * askReconnect - called from another thread
     * @param socket  new socket to be used (already created)
     * @param fs      identity of this neighbour
     * @param s       string received with existing socket
    */
    synchronized void askReconnect(Socket socket, FailoverServer fs, String s) {
        log("askReconnect - old="+ this.socket.hashCode() +" new="+ socket.hashCode());
        newSocket = socket;
        newFe = (FailoverServer) fs.clone();
        newMessage = s;
    }

    /** 
     * addMessage
     * @param s  command message
    */
    void addMessage(String s) {
        messages.add(s);
    }
}
