/*
 * Answers GenericUsage queries from the server's own principal store, reached through
 * Manager.getPrincipals(). configure only captures the Manager singleton and ignores its map, so
 * it must run before any other method. Each lookup reads the store afresh. Every list method
 * collects names into a HashMap keyed by name so duplicates collapse, then copies the keys into an
 * array in no set order.
 */
package zenvizo.server.security;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.Group;
import zenvizo.server.deploy.runtime.RoleMap;
import zenvizo.server.deploy.runtime.User;

public class GenericZenvizoModule implements GenericUsage {
    /**
     * Null until configure runs, and every query method dereferences it.
     */
    Manager manager;

    public GenericZenvizoModule() {
    }

    public String getName() {
      return "ZenvizoModule";
    }

    public void configure(Map params) throws IllegalArgumentException {
        manager = Manager.getInstance();
    }

    /**
     * A non-null password passes if it equals the stored plain password or its encryption equals
     * the stored encrypted one. A null password passes only when the user has neither. An unknown
     * user yields false, and a NullPointerException from a missing stored value or from encrypt
     * also ends as false.
     */
    public boolean login(String user, String pass) {
        User usr = manager.getPrincipals().getUser(user);
        if(usr == null)
            return false;
        try {
            if (pass != null) {
                if (pass.equals(usr.getPassword()) || usr.encrypt(pass).equals(usr.getEncryptedPassword()))
                    return true;
            } else if (usr.getPassword() == null && usr.getEncryptedPassword() == null)
                return true;
        } catch(NullPointerException x) {
        }
        return false;
    }

    /**
     * Throws IllegalStateException carrying the name when the user is unknown; otherwise returns
     * each role whose RoleMap.hasUser accepts the name.
     */
    public String[] getRoles(String user) throws IllegalStateException {
        User usr = manager.getPrincipals().getUser(user);
        if(usr == null)
            throw new IllegalStateException(user);

        RoleMap rm[] = manager.getPrincipals().getRole();
        Map roles = new HashMap();
        if(rm != null) {
          for(int i = 0; i < rm.length; i++) {
              if(rm[i].hasUser(user))
                roles.put(rm[i].getRoleName(), rm[i].getRoleName());
          }
        }

        String[] ret = new String[roles.size()];
        int i = 0;
        for(Iterator it = roles.keySet().iterator(); it.hasNext(); i++)
            ret[i] = (String)it.next();
        return ret;
    }

    /**
     * Gathers the users listed directly on the role plus the members of each group the role names,
     * skipping groups absent from the store. Example: the role lists user a and group g, g has
     * members a and b, and the result holds a and b once each.
     */
    public String[] getUsers(String role) throws IllegalStateException {
        RoleMap rm = manager.getPrincipals().getRole(role);
        if(rm == null)
            throw new IllegalStateException(role);

        Map users = new HashMap();

        String usr[] = rm.getUser();
        if(usr != null) {
            for(int i = 0; i < usr.length; i++)
                users.put(usr[i], usr[i]);
        }

        String grp[] = rm.getGroup();
        if(grp != null) {
            for(int i = 0; i < grp.length; i++) {
                Group group = manager.getPrincipals().getGroup(grp[i]);
                if(group != null) {
                    usr = group.getMember();
                    if(usr != null) {
                        for(int j = 0; j < usr.length; j++)
                            users.put(usr[j], usr[j]);
                    }
                }
            }
        }

        String[] ret = new String[users.size()];
        int i = 0;
        for(Iterator it = users.keySet().iterator(); it.hasNext(); i++)
            ret[i] = (String)it.next();
        return ret;
    }

    public void cleanup() {
    }

    public Object uncache(String user) {
        return null;
    }

    public String[] getRoles() {
      RoleMap rm[] = manager.getPrincipals().getRole();
      Map roles = new HashMap();
      if(rm != null) {
        for(int i = 0; i < rm.length; i++) {
          roles.put(rm[i].getRoleName(), rm[i].getRoleName());
        }
      }
      String[] ret = new String[roles.size()];
      int i = 0;
      for(Iterator it = roles.keySet().iterator(); it.hasNext(); i++)
        ret[i] = (String)it.next();
      return ret;
    }

    public String[] getUsers() {
      User usr[] = manager.getPrincipals().getUser();
      Map users = new HashMap();
      if(usr != null) {
        for(int i = 0; i < usr.length; i++)
          users.put(usr[i].getName(), usr[i].getName());
      }
      String[] ret = new String[users.size()];
      int i = 0;
      for(Iterator it = users.keySet().iterator(); it.hasNext(); i++)
        ret[i] = (String)it.next();
      return ret;
    }

    public User getUser(String name) {
      return manager.getPrincipals().getUser(name);
    }
}
