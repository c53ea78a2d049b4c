/*
 * Runs as a daemon thread that repeatedly tries to join the failover ring by contacting registered
 * servers that come before the first active one. For each server it sends a HELLO handshake naming
 * this server and its current right neighbour, or itself if there is none. processAnswer then acts
 * on the reply tag: SND and RCV hand sockets to a FailoverSend or FailoverReceive, CNX asks
 * another server to JUMP, TRY repeats the handshake elsewhere, and BUSY and NOP just close. Passes
 * are separated by the configured survey timeout. FailoverSend turns doSearch off while it looks
 * for a new target.
 */
package zenvizo.server;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.Socket;

import zenvizo.server.deploy.runtime.FailoverServer;

/** 
 * FailoverSurvey try to find online FailoverServer in the list
 */
public class FailoverSurvey extends Thread {
    
    boolean serve = true;
    FailoverAccept accept;
    byte[] buff = new byte[1024];
    /**
     * FailoverSend.findServer clears this while it reconnects and sets it again afterwards, so the
     * two searches do not run at once.
     */
    boolean doSearch = true;
    boolean searchDone;

    /**
     * Constructor - instanciation
     * @param accept  parent FailoverAccept
     */
    public FailoverSurvey(FailoverAccept accept) {
        super();
        this.accept = accept;
        setDaemon(true);
        setName("FO-SUR");
    }

    /**
     * run
     */
    public void run() {
        while (serve) {
            if (doSearch) {
                // accept.lock is set to true for the duration of each search pass.
                accept.lock = true;
                searchServer();
                searchDone = true;
                accept.lock = false;
            }
            synchronized (this) {
                // Waits on this thread's own monitor, so a notify can end the pause early.
                // Interruption is ignored.
                try { wait(accept.getConfig().getSurveyTimeout());
                } catch (InterruptedException ie) { }
            }
        }
    }

    /**
     * searchServer - try to connect to the registered servers preceding the first active one
    */
    void searchServer() {
        String s;
        FailoverServer target;
        FailoverServer answer;
        StringBuffer sb;

        // Servers are tried in list order, stopping at the first active one. For example, with [A,
        // B, C] where only C is active, A and B are tried.
        for (int i=0; i<accept.servers.size(); i++) {
            if (((FailoverServer)accept.servers.get(i)).getActive()) {
                break;
            }
            target = (FailoverServer)accept.servers.get(i);
            log("searchServer: Trying to connect on " + target);
            Socket socket = null;
            try {
                socket = new Socket(target.getHost(), target.getPort());
                Failover fo = new Failover(accept, socket, target, "FailoverSurvey");
                sb = new StringBuffer("HELLO-");
                sb.append(accept.server.toString());
                // The LOOP token names the current right neighbour, or this server when it has no
                // sender yet.
                if (accept.snd != null) {
                    sb.append("*LOOP-").append(accept.snd.target.toString());
                } else {
                    sb.append("*LOOP-").append(accept.server.toString());
                }
                s = fo.sendMessage(sb.toString());
                answer = FailoverServer.parse(s);
                // The socket reference is cleared so the finally block does not close it while
                // processAnswer may hand it to a sender or receiver. It is restored only when the
                // answer was not recognised, so that it gets closed.
                Socket handed = socket;
                socket = null;
                // Any recognised answer ends the whole search pass.
                if (processAnswer(target, fo, answer, s)) return;
                socket = handed;
            } catch (ConnectException ce) {
                continue;
            } catch (NoRouteToHostException nr2h) {
                continue;
            } catch (IOException ioe) {
                log("Error trying connect "+ target.display() +": "+ ioe.toString());
            } catch (Exception e) {
                log("Error survey "+ target.display() +": "+ e.toString());
            } finally {
                if (socket != null) {
                    try { socket.close(); } catch (IOException e) { }
                }
            }
        }
    }

    /**
     * processAnswer
     * @exception Exception  error
     */
    private boolean processAnswer(FailoverServer target, Failover fo, FailoverServer answer, String s) throws Exception {
        Socket socket;
        Failover f;
        FailoverServer fs;
        FailoverSend snd;
        StringBuffer sb;

        log("processAnswer ["+ s +"] ("+ answer.getMessage() +")");
        // SND: the target accepts this server as its sender. The same socket becomes the send
        // side, either by reconnecting the existing sender or by starting a new one.
        if ("SND".equals(answer.getMessage())) {
            if (accept.snd != null) {
                accept.reconnectRight(fo.socket, answer, s);
            } else {
                snd = new FailoverSend(accept, fo.socket, answer, s);
                accept.setSend(snd);
                snd.start();
            }
            target.setActive(true);
            return true;
        } else if ("RCV".equals(answer.getMessage())) {
            // use this connection as the receive side, then open a second
            // connection to the target for sending
            fo.sendMessage("OK", false);
            if (accept.rcv != null)
                accept.rcv.stopFailover();
            accept.rcv = new FailoverReceive(accept, fo.socket, answer);
            accept.rcv.start();
            target.setActive(true);

            // reconnect to target using another socket (FailoverSend needs its own)
            socket = new Socket(target.getHost(), target.getPort());
            fo = new Failover(accept, socket, target, "FailoverSurvey");

            sb = new StringBuffer("LEFT-");
            sb.append(accept.server.toString());
            s = fo.sendMessage(sb.toString());
            answer = FailoverServer.parse(s);
            if (accept.snd != null) {
                accept.reconnectRight(socket, answer, s);
            } else {
                snd = new FailoverSend(accept, socket, answer, s);
                accept.setSend(snd);
                snd.start();
            }
            return true;
        } else if ("CNX".equals(answer.getMessage())) {
            // ask the answered server to jump, then send to the target
            target.setActive(true);
            // CNX: asks the answering server to JUMP to this server's right neighbour, or to this
            // server. Only a "DONE" reply counts as success, and an IOException leaves jumped
            // false.
            boolean jumped = false;
            socket = null;
            try {
                socket = new Socket(answer.getHost(), answer.getPort());
                f = new Failover(accept, socket, answer, "FailoverSurvey");
                sb = new StringBuffer("JUMP-");
                if (accept.snd != null) {
                    sb.append(accept.snd.target.toString());
                } else {
                    sb.append(accept.server.toString());
                }
                s = f.sendMessage(sb.toString());
                f.closeConnection();
                fs = FailoverServer.parse(s);
                if ("DONE".equals(fs.getMessage()))
                    jumped = true;
            } catch (IOException e) {
                log("Error trying connect "+ answer +": "+ e.getMessage());
                if (socket != null) {
                    try { socket.close(); } catch (IOException ce) { }
                }
            }
            // After a successful jump, both servers are marked active and a fresh LEFT connection
            // to the target becomes the send side.
            if (jumped) {
                accept.setActive(answer);
                // reconnect to target using another socket (FailoverSend needs its own)
                socket = new Socket(target.getHost(), target.getPort());
                fo = new Failover(accept, socket, target, "FailoverSurvey");
                sb = new StringBuffer("LEFT-");
                sb.append(accept.server.toString());
                s = fo.sendMessage(sb.toString());
                if (accept.snd != null) {
                    accept.reconnectRight(socket, target, s);
                } else {
                    snd = new FailoverSend(accept, socket, target, s);
                    accept.setSend(snd);
                    snd.start();
                }
                accept.setActive(target);
            } else {
                log("jump "+ answer +" failed");
            }
            // true is returned even when the jump failed, so the pass ends either way.
            return true;
        } else if ("TRY".equals(answer.getMessage())) {
            // repeat the handshake with the server named in the answer
            target.setActive(true);
            // TRY: repeats the handshake with HELLA on the server named in the answer and handles
            // that reply recursively with that server as the target. The result is always true.
            socket = new Socket(answer.getHost(), answer.getPort());
            f = new Failover(accept, socket, answer, "FailoverSurvey");
            sb = new StringBuffer("HELLA-");
            sb.append(accept.server.toString());
            if (accept.snd != null) {
                sb.append("*LOOP-").append(accept.snd.target.toString());
            } else {
                sb.append("*LOOP-").append(accept.server.toString());
            }
            s = f.sendMessage(sb.toString());
            fs = FailoverServer.parse(s);
            processAnswer(answer, f, fs, s);
            return true;
        } else if ("BUSY".equals(answer.getMessage())) {
            log("server "+ answer +" is busy");
            fo.closeConnection();
            return true;
        } else if ("NOP".equals(answer.getMessage())) {
            log("server "+ answer +" refuse clustering");
            fo.closeConnection();
            return true;
        }
        // An unrecognised tag returns false, so searchServer closes the socket and tries the next
        // server.
        return false;
    }
    
    /**
     * log - send trace information
     * @param msg  trace message
     */
    void log(String msg) {
        // Traces are printed only in debug mode, formatted as "--> FO-SUR [time] message".
        if (accept.getConfig().getDebug()) {
            StringBuffer sb = new StringBuffer();
            sb.append("--> ").append(getName()).append(" [");
            sb.append(Failover.logTime()).append("] ");
            sb.append(msg);
            accept.out.println(sb.toString());
        }
    }
}
