/*
 * Gives get and set access to a module's Principals store.
 */
package zenvizo.server.security;

import zenvizo.server.deploy.runtime.Principals;

public interface ManageableModule {
    public Principals getPrincipals();
    public void setPrincipals(Principals principals);
}
