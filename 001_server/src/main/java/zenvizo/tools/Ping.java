package zenvizo.tools;

import java.net.HttpURLConnection;
import java.net.URL;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

/**
 * Tells whether a server answers: the RMI registry of host:port (by default localhost:1099), or
 * the HTTP URL given with -u. Arguments: <code>-h host</code>, <code>-p port</code>,
 * <code>-u url</code>, <code>-j seconds</code> (how long to keep trying, 5 by default).
 */
public class Ping {

    String host = "localhost";
    int port = 1099;
    String url;
    int seconds = 5;

    public Ping() {
    }

    public void setArgs(String[] args) {
        for (int i = 0; args != null && i + 1 < args.length; i += 2) {
            if ("-h".equals(args[i])) {
                host = args[i + 1];
            }
            else if ("-p".equals(args[i])) {
                port = Integer.parseInt(args[i + 1]);
            }
            else if ("-u".equals(args[i])) {
                url = args[i + 1];
            }
            else if ("-j".equals(args[i])) {
                seconds = Integer.parseInt(args[i + 1]);
            }
            else {
                throw new IllegalArgumentException(args[i]);
            }
        }
    }

    /**
     * Tries until the server answers or the time is over.
     * @param verbose print the outcome on the standard output.
     */
    public boolean isAlive(boolean verbose) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        Exception last = null;
        do {
            try {
                if (url != null) {
                    HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
                    c.setConnectTimeout(1000);
                    c.setReadTimeout(1000);
                    int rc = c.getResponseCode();
                    c.disconnect();
                    if (verbose) {
                        System.out.println(url + ": alive (HTTP " + rc + ")");
                    }
                }
                else {
                    Registry r = LocateRegistry.getRegistry(host, port);
                    r.list();
                    if (verbose) {
                        System.out.println(host + ":" + port + ": alive");
                    }
                }
                return true;
            }
            catch (Exception x) {
                last = x;
            }
            Thread.sleep(500);
        } while (System.currentTimeMillis() < end);
        if (verbose) {
            System.out.println(((url != null) ? url : host + ":" + port) + ": not answering (" + last + ")");
        }
        return false;
    }

    public static void main(String[] args) throws Exception {
        Ping p = new Ping();
        p.setArgs(args);
        System.exit(p.isAlive(true) ? 0 : 1);
    }
}
