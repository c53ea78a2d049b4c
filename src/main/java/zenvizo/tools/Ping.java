package zenvizo.tools;

import java.rmi.registry.LocateRegistry;

import zenvizo.server.Manager;

/**
 * Tells whether the server of this VM answers on its RMI registry. Argument:
 * <code>-j seconds</code> (how long to keep trying, 5 by default).
 */
public class Ping {

    int seconds = 5;

    public Ping() {
    }

    public void setArgs(String[] args) {
        for (int i = 0; args != null && i + 1 < args.length; i += 2) {
            if ("-j".equals(args[i])) {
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
        int port = Manager.getInstance().getRegistryPort("rmi");
        long end = System.currentTimeMillis() + seconds * 1000L;
        Exception last = null;
        do {
            try {
                LocateRegistry.getRegistry("localhost", port).list();
                if (verbose) {
                    System.out.println("localhost:" + port + ": alive");
                }
                return true;
            }
            catch (Exception x) {
                last = x;
            }
            Thread.sleep(500);
        } while (System.currentTimeMillis() < end);
        if (verbose) {
            System.out.println("localhost:" + port + ": not answering (" + last + ")");
        }
        return false;
    }
}
