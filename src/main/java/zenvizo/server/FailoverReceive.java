/*
 * Runs as a thread that reads messages from the left neighbour in the failover ring and
 * acknowledges each read. It then acts on the message prefix by updating cluster state held in the
 * shared FailoverAccept, starting or stopping the local Zenvizo, and usually passing the message
 * on through accept.sendRight. Messages are strings of tokens split on "*", and
 * FailoverServer.parse turns each token into a server carrying a message tag. Heartbeats ("HB…")
 * and "OK" are acknowledged but not handled further. The loop ends on end of stream or any
 * exception, and then the socket is closed.
 */
package zenvizo.server;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import zenvizo.server.deploy.runtime.FailoverServer;
import zenvizo.util.StringParser;

/** 
 * FailoverReceive receive incoming messages from a FailoverServer (the left neighbour).
 */
public class FailoverReceive extends Failover {
    
    /** 
     * FailoverReceive constructor comment.
     * @param fa      parent failover accept server
     * @param socket  communication socket with one neighbour
     * @param fe      identity of this neighbour
     * @exception IOException  error
     */
    public FailoverReceive(FailoverAccept fa, Socket socket, FailoverServer fe) throws IOException {
        super(fa, socket, fe);
        // Keeps the configured acknowledgement timeout in the field inherited from Failover.
        ackto = accept.getConfig().getAckTimeout();
        setName("FO-RCV");
        className = "FO-RCV";
        log("connected on "+ target.toString());
    }
    
    /**
     * FailoverReceive main loop.  Read socket then interpret what it contains.
     * Following requests are detected:
     *  -  DISPO-     ordering of the cluster servers
     *  -  ACTIVE-    Zenvizo must run on the given server
     *  -  INACTIVE-  Zenvizo on the given server must stop
     *  -  FAILED-    a server is not reachable anymore
     *  -  PING-      forwarded to the right with this server appended,
     *                kept when it comes back to its sender
     */
    public void run() {
        while (serve) {
            try {
                // Each successful read is treated as one whole message. A negative length means
                // the stream has ended, and a zero length leaves the loop to read again.
                int len = is.read(buff);
                if (len < 0) {
                    serve = false;
                    log("rcv error: lost connection");
                } else if (len > 0) {
                    String s = new String(buff, 0, len);
                    // The acknowledgement goes out before any handling. It is OK while serving, or
                    // BYE if another thread has already cleared serve.
                    os.write(serve ? OK : BYE);
                    os.flush();
                    if (serve && ! (s.equals("OK") || s.startsWith("HB"))) {
                        log("rcv ["+ s +"] from "+ target.toString());
                        if (s.startsWith("DISPO-")) {
                            FailoverServer dispo = null;
                            ArrayList next = new ArrayList();
                            // A DISPO message looks like "DISPO-A*NEXT-B*NEXT-C": one originator
                            // followed by each server it has passed through so far.
                            StringParser sp = new StringParser(s, "*");
                            while (sp.hasMoreTokens()) {
                                FailoverServer f = FailoverServer.parse(sp.nextToken());
                                if ("DISPO".equals(f.getMessage()))
                                    dispo = f;
                                else if ("NEXT".equals(f.getMessage()))
                                    next.add(f);
                            }
                            log("DISPO = "+ dispo);
                            for (int i=0; i<next.size(); i++)
                                log("NEXT  = "+ next.get(i).toString());
                            accept.addServer(dispo, next);
                            // Each server appends itself, so the message returning to its
                            // originator means the ring is complete. If this server is the master,
                            // it then starts Zenvizo and announces itself with ACTIVE.
                            if (accept.server.equals(dispo)) {
                                log("loop closed");
                                accept.setLoopClose(true);
                                if (accept.server.getMaster()) {
                                    accept.reason = "Start master server";
                                    accept.startZenvizo();
                                    StringBuffer sb = new StringBuffer("ACTIVE-");
                                    sb.append(accept.server.toString());
                                    accept.sendRight(sb.toString(), "rcv");
                                }
                            } else {
                                // A DISPO coming from the master makes every other server stop its
                                // own Zenvizo.
                                if (dispo.getMaster())
                                    accept.stopZenvizo();
                                // This server appends itself only if it is not already listed. For
                                // example, "DISPO-A*NEXT-B" arriving at C is forwarded as
                                // "DISPO-A*NEXT-B*NEXT-C".
                                boolean found = false;
                                for (int i=0; i<next.size(); i++) {
                                    if (accept.server.equals(next.get(i))) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (! found) {
                                    StringBuffer sb = new StringBuffer(s);
                                    sb.append("*NEXT-").append(accept.server.toString());
                                    s = sb.toString();
                                }
                                accept.sendRight(s, "rcv");
                            }
                        } else if (s.startsWith("ACTIVE-")) {
                            FailoverServer fe = FailoverServer.parse(s);
                            accept.setActiveZenvizo(fe);
                            if (accept.server.equals(fe)) {
                                // The running state is captured before startZenvizo. If Zenvizo
                                // was already running, the ACTIVE message has gone round the ring
                                // back to this server, so it is not forwarded again.
                                boolean ijr = accept.isZenvizoRunning();
                                if (! ijr) {
                                    // The detail is the text after the 8-character "*REASON-"
                                    // marker. For example, "ACTIVE-X*REASON-START_MASTER" yields
                                    // "START_MASTER".
                                    int pos = s.indexOf("*REASON-");
                                    if (pos != -1) {
                                        accept.reasonDetail = s.substring(pos + 8);
                                    }
                                }
                                accept.reason = "Activate command received";
                                accept.startZenvizo();
                                // dont forward message if zenvizo was already running (loop end)
                                if (! ijr) {
                                    accept.sendRight(s, "rcv");
                                }
                            } else {
                                // Any server not named in ACTIVE stops its own instance and passes
                                // the message on.
                                if (accept.isZenvizoRunning()) {
                                    accept.stopZenvizo();
                                }
                                accept.sendRight(s, "rcv");
                            }
                        } else if (s.startsWith("INACTIVE-")) {
                            // INACTIVE names the server to stop and may carry an ACTIVE token
                            // naming its successor.
                            StringParser sp = new StringParser(s, "*");
                            FailoverServer inact = null;
                            FailoverServer act = null;
                            while (sp.hasMoreTokens()) {
                                FailoverServer f = FailoverServer.parse(sp.nextToken());
                                if ("INACTIVE".equals(f.getMessage())) {
                                    inact = f;
                                } else if ("ACTIVE".equals(f.getMessage())) {
                                    act = f;
                                }
                            }
                            accept.setInactiveZenvizo(inact);
                            if (accept.server.equals(inact)) {
                                accept.stopZenvizo();
                                String reason = "";
                                // The successor is chosen in this order: the explicit ACTIVE
                                // token, then the master from getMasterZenvizo, then the left
                                // neighbour this receiver reads from. The reason text records
                                // which choice was made.
                                if (act == null) {
                                    act = accept.getMasterZenvizo();
                                    if (act == null) {
                                        reason = "START_NEXT";
                                        act = target;
                                    } else {
                                        reason = "START_MASTER";
                                    }
                                } else {
                                    reason = act.toString();
                                }
                                StringBuffer sb = new StringBuffer("ACTIVE-");
                                sb.append(act.toString());
                                sb.append("*REASON-").append(reason);
                                // The resulting ACTIVE message is handled by the ACTIVE branch on
                                // every server it reaches.
                                accept.sendRight(sb.toString(), "rcv");
                            } else {
                                accept.sendRight(s, "rcv");
                            }
                        } else if (s.startsWith("FAILED-")) {
                            FailoverServer from = null;
                            FailoverServer failed = null;
                            StringParser sp = new StringParser(s, "*");
                            while (sp.hasMoreTokens()) {
                                FailoverServer fe = FailoverServer.parse(sp.nextToken());
                                if ("FAILED".equals(fe.getMessage())) {
                                    failed = fe;
                                } else if ("FROM".equals(fe.getMessage())) {
                                    from = fe;
                                }
                            }
                            log("FAILED = "+ failed);
                            log("FROM   = "+ from);
                            // The failed server is marked inactive everywhere. Forwarding stops
                            // when the message returns to the server named in its FROM token.
                            accept.setInactive(failed);
                            if (! accept.server.equals(from))
                                accept.sendRight(s, "rcv");
                        } else if (s.startsWith("PING-")) {
                            FailoverServer ping = FailoverServer.parse(s);
                            // PING gathers a NEXT token at each hop, so "PING-A" becomes
                            // "PING-A*NEXT-B" at B. When it returns to A, the full trace is kept
                            // in accept.draw.
                            if (! ping.equals(accept.server)) {
                                StringBuffer sb = new StringBuffer(s);
                                sb.append("*NEXT-").append(accept.server.toString());
                                s = sb.toString();
                                accept.sendRight(s, "rcv");
                            } else {
                                accept.draw = s;
                            }
                        } else {
                            // Unrecognised prefixes are forwarded unchanged.
                            accept.sendRight(s, "rcv");
                        }
                    }
                }
            } catch (SocketTimeoutException e) {
                // A timeout, socket error or any other exception ends the loop. Nothing is retried
                // here.
                log("read timeout on target "+ target.toString() +" : "+ e.getMessage());
                serve = false;
            } catch (SocketException e) {
                log("socket error on target "+ target.toString(), e);
                serve = false;
            } catch (Exception e) {
                log("error on target "+ target.toString(), e);
                if (accept.getConfig().getDebug()) {
                    e.printStackTrace(accept.out);
                }
                serve = false;
            }
        }
        // Errors while closing are ignored, and the field is cleared so the socket is not used
        // again.
        try { socket.close(); } catch (Exception ignore) { }
        socket = null;
    }    
}
