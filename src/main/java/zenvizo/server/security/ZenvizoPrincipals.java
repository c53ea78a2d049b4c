/*
 * Exposes the user and role queries of the server's ZenvizoSecurityAccess as named operations,
 * with annotations naming each parameter and result. Most methods pass straight through. getPerson
 * turns a stored user into a Person with locale, key=value parameters and, when permitted, the
 * password. search and searchAttribute build on getUsers, getPerson and checkAttributes to filter
 * people by attribute values.
 */
package zenvizo.server.security;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import zenvizo.server.Manager;
import zenvizo.server.SystemPermission;
import zenvizo.server.deploy.runtime.User;
import zenvizo.util.MethodParameterNames;
import zenvizo.util.MethodReturnName;

public class ZenvizoPrincipals {
    ZenvizoSecurityAccess security;
    AccessControlContext accessControlContext;

    ZenvizoPrincipals() {
      security = Manager.getInstance().getZenvizoSecurityAccess();
      // Captured once at construction; getPerson checks the manager permission against this
      // context, not against the caller at query time.
      accessControlContext = AccessController.getContext();
    }

    @MethodParameterNames("user password")
    @MethodReturnName("result")
    public boolean authenticate(String user, String pass) {
      return security.login(user, pass);
    }

    @MethodParameterNames("user role")
    @MethodReturnName("result")
    public boolean isUserInRole(String user, String role) throws IllegalStateException {
      String[] roles = security.getRoles(user);
      if(roles != null) {
        for(int i = 0; i < roles.length; i++) {
          if(roles[i].equals(role))
            return true;
        }
      }
      return false;
    }

    @MethodParameterNames("user")
    @MethodReturnName("roles")
    public String[] getRoles(String user) throws IllegalStateException {
      return security.getRoles(user);
    }

    @MethodParameterNames("role")
    @MethodReturnName("users")
    public String[] getUsers(String role) throws IllegalStateException {
      return security.getUsers(role);
    }

    @MethodReturnName("roles")
    public String[] getRoles() {
      return security.getRoles();
    }

    @MethodReturnName("users")
    public String[] getUsers() {
      return security.getUsers();
    }

    @MethodParameterNames("name")
    @MethodReturnName("person")
    public Person getPerson(String name) {
      User usr = security.getUser(name);
      Person person = null;
      if(usr != null) {
        person = new Person();
        person.setName(usr.getName());
        String loc = usr.getLocale();
        if(loc != null)
          person.put("locale", loc);
        String[] params = usr.getParameters();
        // Parameters without '=' are skipped, and "dept=sales=x" splits at the first '=', giving
        // key dept and value sales=x.
        if(params != null) {
          for(int i = 0; i < params.length; i++) {
            if(params[i] != null) {
              int idx = params[i].indexOf('=');
              if(idx != -1)
                person.put(params[i].substring(0, idx), params[i].substring(idx + 1));
            }
          }
        }
        // the password is only exposed to callers holding the manager permission
        try {
          // If the permission check or decryption throws, the exception is printed and the person
          // is returned without a password.
          accessControlContext.checkPermission(SystemPermission.GET_MANAGER);
          String pwd = usr.getPassword();
          if(pwd == null)
            pwd = usr.decrypt(usr.getEncryptedPassword());
          person.put("password", pwd);
        } catch(Exception x) {
          System.err.println(x);
        }
      }
      return person;
    }

    @MethodParameterNames("attributes orCondition")
    @MethodReturnName("persons")
    public Person[] search(String attrs, boolean or) {
      ArrayList list = new ArrayList();
      Properties props = null;
      if(attrs != null) {
          props = new Properties();
          StringTokenizer st = new StringTokenizer(attrs, ";");
          while(st.hasMoreTokens()) {
              String val = st.nextToken();
              int idx = val.indexOf('=');
              if(idx == -1)
                throw new IllegalArgumentException(val);
              props.put(val.substring(0, idx), val.substring(idx + 1));
          }
      }

      String[] un = null;
      if(props != null && props.get("role") != null) {
          un = getUsers((String)props.remove("role"));
          if(props.isEmpty())
              props = null;
      } else {
          un = getUsers();
      }
      if(un == null)
          return null;

      for(int i = 0; i < un.length; i++) {
        Person usr = getPerson(un[i]);
        if(usr != null && checkAttributes(usr, props, or))
          list.add(usr);
      }
      if(list.size() == 0)
        return null;
      return (Person[])list.toArray(new Person[0]);
    }

    @MethodParameterNames("whichAttribute attributes orCondition")
    @MethodReturnName("attributes")
    public String[] searchAttribute(String which, String attrs, boolean or) {
      // Returns the named property of each matching person, skipping people without it, or null
      // when none have it.
      Person[] pers = search(attrs, or);
      if(pers == null)
        return null;
      ArrayList list = new ArrayList();
      for(int i = 0; i < pers.length; i++) {
        String val = pers[i].getProperty(which);
        if(val != null)
          list.add(val);
      }
      if(list.size() == 0)
        return null;
      return (String[])list.toArray(new String[0]);
    }

    /**
     * With or set, the first equal key wins and no equal key fails; without it, every key must
     * match. Empty criteria, as from an empty attrs string, match nobody in or mode and everybody
     * otherwise.
     */
    private boolean checkAttributes(Person pers, Properties prop, boolean or) {
      if(prop == null)
        return true;

      for(Iterator it = prop.keySet().iterator(); it.hasNext();) {
        String key = (String)it.next();
        if(or && prop.get(key).equals(pers.get(key)))
          return  true;
        if(! or && ! prop.get(key).equals(pers.get(key)))
          return  false;
      }
      if(or)
        return false;
      return true;
    }
}
