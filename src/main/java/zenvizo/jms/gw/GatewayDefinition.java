/*
 * Plain serializable bean naming a gateway and its two endpoints, each of which may be any
 * EndpointDefinition subclass, plus an enable flag.
 */
package zenvizo.jms.gw;

import java.io.Serializable;

/**
 * A gateway of the file broker: it moves the messages read from one endpoint to another endpoint.
 */
public class GatewayDefinition implements Serializable {

    static final long serialVersionUID = -6203542380473613716L;

    String name;
    EndpointDefinition readFrom;
    EndpointDefinition writeTo;
    /**
     * Defaults to true, so a definition that never calls setAutoEnable reports true.
     */
    boolean autoEnable = true;

    public GatewayDefinition() {
    }

    public void setName(String s) {
        name = s;
    }

    public String getName() {
        return name;
    }

    public void setReadFrom(EndpointDefinition e) {
        readFrom = e;
    }

    public EndpointDefinition getReadFrom() {
        return readFrom;
    }

    public void setWriteTo(EndpointDefinition e) {
        writeTo = e;
    }

    public EndpointDefinition getWriteTo() {
        return writeTo;
    }

    public void setAutoEnable(boolean b) {
        autoEnable = b;
    }

    public boolean getAutoEnable() {
        return autoEnable;
    }
}
