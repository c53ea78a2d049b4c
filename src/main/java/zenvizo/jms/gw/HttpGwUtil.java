package zenvizo.jms.gw;

import java.util.ArrayList;

/**
 * Keeps the gateways whose read side is HTTP. They are not run by the broker: the broker's HTTP
 * page takes the messages posted for them.
 */
public class HttpGwUtil {

    static ArrayList<GatewayDefinition> httpEndpoint = new ArrayList<GatewayDefinition>();

    /**
     * @return the list itself (never null); callers edit it and hand it back.
     */
    public static synchronized ArrayList<GatewayDefinition> getHttpEndpoint() {
        return httpEndpoint;
    }

    public static synchronized void setHttpEndpoint(ArrayList<GatewayDefinition> l) {
        httpEndpoint = (l == null) ? new ArrayList<GatewayDefinition>() : l;
    }

    /**
     * @return the HTTP gateway of that name, or null.
     */
    public static synchronized GatewayDefinition getGateway(String name) {
        for (int i = 0; i < httpEndpoint.size(); i++) {
            if (httpEndpoint.get(i).getName().equals(name)) {
                return httpEndpoint.get(i);
            }
        }
        return null;
    }
}
