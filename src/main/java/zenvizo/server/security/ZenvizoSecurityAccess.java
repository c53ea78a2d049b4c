/*
 * Combines several GenericUsage stores into one, following the JAAS configuration for the name
 * "zenvizo". configure must run first: it builds the managers and flags arrays in step, one
 * element per login module whose paired Generic class loads and implements GenericUsage. Every
 * other method walks them in configuration order. Lookups merge the stores' results by name, while
 * login applies the control flags to each store's answer.
 */
package zenvizo.server.security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;

import zenvizo.server.deploy.runtime.User;

public class ZenvizoSecurityAccess implements GenericUsage {
    GenericUsage managers[];
    LoginModuleControlFlag flags[];

    public ZenvizoSecurityAccess() {
    }

    public void configure(Map params) throws IllegalArgumentException {
        Configuration conf = Configuration.getConfiguration();
        AppConfigurationEntry ce[] = conf.getAppConfigurationEntry("zenvizo");
        ArrayList mgr = new ArrayList();
        ArrayList flg = new ArrayList();
        for(int i = 0; i < ce.length; i++) {
            try {
                // a login module a.b.X is paired with the class a.b.GenericX
                String cn = ce[i].getLoginModuleName();
                int dot = cn.lastIndexOf(".");
                StringBuffer sb = new StringBuffer(cn.substring(0, dot + 1));
                sb.append("Generic").append(cn.substring(dot + 1));
                Class guClass = Class.forName(sb.toString());
                if(GenericUsage.class.isAssignableFrom(guClass)) {
                    GenericUsage gu = (GenericUsage)guClass.newInstance();
                    Map opt = ce[i].getOptions();
                    gu.configure(opt);
                    mgr.add(gu);
                    flg.add(ce[i].getControlFlag());
                }
            } catch(Exception x) {
              x.printStackTrace();
            }
        }
        managers = (GenericUsage[])mgr.toArray(new GenericUsage[0]);
        flags = (LoginModuleControlFlag[])flg.toArray(new LoginModuleControlFlag[0]);
    }

    /**
     * A failing REQUISITE store returns false at once, and a failing REQUIRED store marks the
     * attempt failed. A failing OPTIONAL or SUFFICIENT store is ignored. A passing SUFFICIENT
     * store returns true at once unless a REQUIRED store already failed. Otherwise the result is
     * true only if some store passed and no REQUIRED one failed. Example: REQUIRED fails, then
     * SUFFICIENT passes, so there is no early return and the result is false.
     */
    public boolean login(String login, String pass) {
        boolean logged = false;
        boolean failed = false;
        for(int i = 0; i < this.flags.length; i++) {
            boolean ok = managers[i].login(login, pass);
            if(!ok) {
                if(this.flags[i].equals(LoginModuleControlFlag.REQUISITE)) {
                    return false;
                }
                if(this.flags[i].equals(LoginModuleControlFlag.REQUIRED)) {
                    failed = true;
                }
            } else {
                logged = true;
                if(this.flags[i].equals(LoginModuleControlFlag.SUFFICIENT) && !failed) {
                    return true;
                }
            }
        }
        return logged && !failed;
    }

    /**
     * Every store is told to uncache the user, but only the last store's return value is kept.
     */
    public Object uncache(String user) {
      Object ret = null;
      for(int i = 0; i < this.managers.length; i++) {
        ret = managers[i].uncache(user);
      }
      return ret;
    }

    public String getName() {
      return "BPM";
    }

    /**
     * The role public is added to every result, even with no stores configured. An
     * IllegalStateException from any store, such as for an unknown user, stops the merge and
     * propagates.
     */
    public String[] getRoles(String user) throws IllegalStateException {
        Map roles = new HashMap();
        for(int i = 0; i < this.flags.length; i++) {
          String[] rl = managers[i].getRoles(user);
          if(rl != null) {
            for(int j = 0; j < rl.length; j++) {
                roles.put(rl[j], rl[j]);
            }
          }
        }
        roles.put("public", "public");

        String[] ret = new String[roles.size()];
        int i = 0;
        for(Iterator it = roles.keySet().iterator(); it.hasNext(); i++)
            ret[i] = (String)it.next();
        return ret;
    }

    /**
     * Union of each store's members of the role; unlike getRoles(user), nothing is added.
     */
    public String[] getUsers(String role) throws IllegalStateException {
        Map users = new HashMap();
        for(int i = 0; i < this.flags.length; i++) {
          String[] rl = managers[i].getUsers(role);
          if(rl != null) {
            for(int j = 0; j < rl.length; j++) {
                users.put(rl[j], rl[j]);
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

    public String[] getRoles() {
        Map roles = new HashMap();
        for(int i = 0; i < this.flags.length; i++) {
          String[] rl = managers[i].getRoles();
          if(rl != null) {
            for(int j = 0; j < rl.length; j++) {
                roles.put(rl[j], rl[j]);
            }
          }
        }
        String[] ret = new String[roles.size()];
        int i = 0;
        for(Iterator it = roles.keySet().iterator(); it.hasNext(); i++)
            ret[i] = (String)it.next();
        return ret;
    }

    public String[] getUsers() {
        Map users = new HashMap();
        for(int i = 0; i < this.flags.length; i++) {
          String usr[] = managers[i].getUsers();
          if(usr != null) {
            for(int j = 0; j < usr.length; j++)
              users.put(usr[j], usr[j]);
          }
        }
        String[] ret = new String[users.size()];
        int i = 0;
        for(Iterator it = users.keySet().iterator(); it.hasNext(); i++)
          ret[i] = (String)it.next();
        return ret;
    }

    /**
     * When several stores know the name, the last one in configuration order wins.
     */
    public User getUser(String name) {
      User usr = null;
      for(int i = 0; i < this.flags.length; i++) {
        User u = managers[i].getUser(name);
        if(u != null)
         usr = u;
      }
      return usr;
    }
}
