package zenvizo.jms.gw;

import java.io.Serializable;

/**
 * One side of a gateway: where its messages are read from or written to.
 */
public abstract class EndpointDefinition implements Serializable {

    static final long serialVersionUID = 1742650328861473525L;

    String url;
    String user;
    String password;

    public void setUrl(String s) {
        url = s;
    }

    public String getUrl() {
        return url;
    }

    public void setUser(String s) {
        user = s;
    }

    public String getUser() {
        return user;
    }

    public void setPassword(String s) {
        password = s;
    }

    public String getPassword() {
        return password;
    }
}
