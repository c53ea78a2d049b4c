/*
 * Keeps a default user name and password for each server type, read from the manager's server
 * configurations. A type with no entry gets "anonymous" from the getters. setGenericUsers rebuilds
 * both maps while holding the genericUsers monitor, and both getters read under that same monitor,
 * so they do not see a half-built state.
 */
package zenvizo.server;

import java.util.HashMap;

import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.ServerConfig;

/**
 * GenericIdentities - manage zenvizo generic identities (user and password).
 */
public class GenericIdentities {
    
    Manager manager;
    HashMap genericUsers;
    HashMap genericPasswords;
    
    /**
     * Constructor
     * @param mgr  manager
     */
    GenericIdentities(Manager mgr) {
        super();
        manager = mgr;
        genericUsers = new HashMap();
        genericPasswords = new HashMap();
    }
    
    /**
     * getGenericUser
     * @param  type  server type
     * @return user name
     */
    public String getGenericUser(String type) {
        String usr = null;
        // The same monitor guards the rebuild in setGenericUsers.
        synchronized (genericUsers) {
            usr = (String) genericUsers.get(type);
        }
        if (usr == null) {
            usr = "anonymous";
        }
        return usr;
    }
    
    /**
     * getGenericPassword
     * @param  type  server type
     * @return password
     */
    public String getGenericPassword(String type) {
        String pwd = null;
        // Locks genericUsers rather than genericPasswords, because that is the monitor held while
        // both maps are rebuilt.
        synchronized (genericUsers) {
            pwd = (String) genericPasswords.get(type);
        }
        if (pwd == null) {
            pwd = "anonymous";
        }
        return pwd;
    }
    
    /**
     * setGenericUsers - read users and passwords from the server configurations.
     */
    void setGenericUsers() {
        synchronized (genericUsers) {
            genericUsers.clear();
            genericPasswords.clear();
            ServerConfig[] srv = manager.getZenvizoServer().getServerConfig();
            for (int i=0; i<srv.length; i++) {
                String user = null;
                String pass = null;
                String proto = srv[i].getType();
                ConfigProperty[] cp = srv[i].getConfigProperty();
                for (int j=0; j<cp.length; j++) {
                    // Only the first "user" and the first "password" property count. The scan
                    // stops as soon as both are found.
                    if (user == null && "user".equals(cp[j].getConfigPropertyName())) {
                        user = (String) cp[j].getConfigPropertyValue();
                        if (pass != null) break;
                    } else if (pass == null && "password".equals(cp[j].getConfigPropertyName())) {
                        pass = (String) cp[j].getConfigPropertyValue();
                        if (user != null) break;
                    }
                }
                // A password is stored only when a user was found. A user with no password gets
                // "", so getGenericPassword returns "" rather than "anonymous". A type with a
                // password but no user has no entry, so both getters return "anonymous".
                if (user != null) {
                    genericUsers.put(proto, user);
                    if (pass != null) {
                        genericPasswords.put(proto, pass);
                    } else {
                        genericPasswords.put(proto, "");
                    }
                }
            }
        }
    }
}
