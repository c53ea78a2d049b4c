package zenvizo.server.deploy.runtime;

import java.security.Principal;

import zenvizo.server.deploy.Description;

/**
 * A named principal of principals.xml; User and Group extend it.
 */
public class ZenvizoPrincipal extends Description implements Principal {

    static final long serialVersionUID = 1L;

    String name;

    public ZenvizoPrincipal() {
    }

    public void setName(String newName) {
        name = newName;
    }

    public String getName() {
        return name;
    }
}
