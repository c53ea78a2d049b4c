/*
 * Authenticates users against an LDAP directory, resolves their roles, caches successful logins
 * and reads or edits users, groups and role maps stored as directory entries. Every DN, filter and
 * attribute name comes from the options map, so configure or setOptions has to run before anything
 * else. Login and role lookups share one lazily opened context that connect creates and checkUser
 * briefly rebinds as the user. getPrincipals and the add, modify and delete methods each open and
 * close their own connection, and they print write errors instead of throwing them. login(user,
 * pass) fills userMap; getRoles, getUsers(role) and getUser read it, and uncache and cleanup empty
 * it.
 */
package zenvizo.server.security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import zenvizo.server.deploy.runtime.Group;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.RoleMap;
import zenvizo.server.deploy.runtime.User;
import zenvizo.server.log.ServerTrace;
import zenvizo.util.StringParser;
import zenvizo.util.StringUtility;

/**
 * Directory-backed module whose behaviour depends entirely on the option keys listed in
 * attributes; it holds one shared context for authentication and a per-user cache of successful
 * logins.
 */
public class LdapModule extends ExternalModule{
   /**
    * Option keys this module recognizes; setOptions removes any of them whose value is an empty
    * string, so the rest of the class can treat a null lookup as "not configured".
    */
   public static final String[] attributes = {
      "connectionURL",
      "connectionName",
      "connectionPassword",

      "digest",
      "userBase",
      "userName",
      "userPassword",
      "userPattern",
      "userAttributes",

      "memberName",
      "groupBase",
      "groupName",
      "groupSearch",
      "groupPattern",

      "roleBase",
      "roleName",
      "roleSearch",

      "userObjectClass",
      "userFields",
      "groupObjectClass",
      "roleObjectClass",
      "cacheTimeout",
      "debug"
   };
   /**
    * Shared context used by connect, checkUser and findRoles; it stays null until the first
    * connect and is then reused, while write operations open separate contexts through
    * connectLdap.
    */
   DirContext dirContext;
   boolean debug;
   /**
    * Set once the debug option has been read, so isDebug parses it only on the first call.
    */
   boolean debugRead = false;
   /**
    * -1 means the timeout has not been read yet; after the first read it holds the configured
    * milliseconds, or 0 when the option is missing or not a number.
    */
   int cacheTimeout = -1;
   /**
    * Login cache keyed by user name; each value is an Object[4] holding the password as supplied,
    * the role array or null, the store time as a Long in milliseconds, and the user parameter
    * strings.
    */
   HashMap userMap = new HashMap();
   /**
    * Extra attribute IDs split from the userAttributes option by configure; null when that option
    * is absent, which makes checkUser and getPrincipals request only the name and password
    * attributes.
    */
   ArrayList userAttributes;

   @Override
   public boolean login() throws LoginException{
      // Delegates to the inherited login(boolean) with true; what that flag selects lives in
      // ExternalModule.
      return login(true);
   }


   @Override
   boolean isDebug(){
      // Caches the result so later calls skip the map lookup; only the exact string "true" turns
      // debugging on, so "TRUE" or "yes" leave it off.
      if(debugRead)
         return debug;
      if(options.get("debug") == null){
         debugRead = true;
         debug = false;
      }
      else{
         debugRead = true;
         debug = "true".equals(options.get("debug"));
      }
      return debug;
   }

   @Override
   int getCacheTimeout(){
      // A non-negative value means it was already read. Example: option "60000" gives 60000 ms,
      // while "abc" or a missing option gives 0, which callers treat as "never expire".
      if(cacheTimeout >= 0)
         return cacheTimeout;
      if(options.get("cacheTimeout") == null)
         cacheTimeout = 0;
      else{
         try{
            cacheTimeout = Integer.parseInt((String)options.get("cacheTimeout"));
         }
         catch(Exception e){
            cacheTimeout = 0;
         }
      }
      return cacheTimeout;
   }

   @Override
   String getDigest(){
      // Returns null when no digest is configured; callers check for both null and empty before
      // hashing.
      return (String)options.get("digest");
   }

   /**
    * Synchronized on this, like the bind block in checkUser, so the shared context is created once
    * and its environment is never swapped while another thread is connecting.
    */
   public synchronized void connect(StringBuffer trace) throws LoginException{
      // Once the context exists, later calls return at once, so the connection trace is only
      // written on the first successful connect.
      if(dirContext != null)
         return;
      if(trace != null &&
         serverTrace != null &&
         serverTrace.isEnabled(ServerTrace.TRACE_SECURITY))
         traceCnx(trace);
      try{
         // Any failure here, such as a bad URL or rejected service credentials, becomes a
         // LoginException and leaves dirContext null, so the next call tries again.
         dirContext = connectLdap();
      }
      catch(Exception e){
         throw new LoginException(e.toString());
      }
   }

   @Override
   public String[] getRolesFromExternal(StringBuffer trace) throws LoginException{
      String[] dbRoles = null;
      connect(trace);
      try{
         // Reads and compares the stored password when a userPassword attribute is configured, and
         // otherwise binds as the user; a null result covers every failure, because checkUser
         // swallows its exceptions.
         String[] userParameters = checkUser(getUserName(), getPassword(), options.get("userPassword") != null, trace);
         if(userParameters == null){
            FailedLoginException failedLoginException = new FailedLoginException("Login incorrect");
            throw failedLoginException;
         }
         // Builds the user DN by putting the DN-escaped name in place of {0}; for a userPattern of
         // "uid={0},ou=people" and the user "jo" this gives "uid=jo,ou=people".
         String name = StringUtility.replace((String)options.get("userPattern"), "{0}", escapeDnValue(getUserName()));
         ArrayList r = new ArrayList();
         ArrayList group = new ArrayList();
         if(options.get("groupSearch") != null){
            // The DN is escaped a second time for the search filter, so for the user "x,y" the DN
            // value "x\,y" enters the filter as "x\5c,y" and cannot change the filter's structure.
            String filter = StringUtility.replace((String)options.get("groupSearch"), "{0}", escapeFilterValue(name));
            SearchControls controls = new SearchControls();
            // One-level scope matches only the direct children of groupBase, and only the
            // groupName attribute is returned, so every collected value is a group name.
            controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
            controls.setReturningAttributes(new String[]{(String)options.get("groupName")});
            NamingEnumeration ne = dirContext.search((String)options.get("groupBase"), filter, controls);
            while(ne.hasMore()){
               SearchResult sr = (SearchResult)ne.next();
               Attributes answer = sr.getAttributes();
               NamingEnumeration ae = answer.getAll();
               while(ae.hasMore()){
                  Attribute attr = (Attribute)ae.next();
                  NamingEnumeration en = attr.getAll();
                  while(en.hasMore()){
                     Object o = en.next();
                     // Binary values are decoded with the platform default charset; values that
                     // are neither bytes nor strings are skipped.
                     if(o instanceof byte[])
                        group.add(new String((byte[])o));
                     else if(o instanceof String)
                        group.add(o);
                  }
               }
            }
         }
         // Group roles are gathered before direct user roles, and r keeps duplicates when a role
         // is reached by more than one path.
         for(int i = 0; i < group.size(); i++)
            findRoles("groupPattern", (String)group.get(i), r);
         findRoles("userPattern", getUserName(), r);
         // An empty list becomes null rather than an empty array, and the trace loop and debug
         // output below allow for that.
         if(r.size() > 0)
            dbRoles = (String[])r.toArray(new String[r.size()]);
         if(serverTrace != null && serverTrace.isEnabled(ServerTrace.TRACE_SECURITY))
            for(int i = 0; dbRoles != null && i < dbRoles.length; i++)
               trace.append("\t<ldap-role>").append(dbRoles[i]).append("</ldap-role>").append(nl);

         if(isDebug()){
            System.err.println("Login.LDAP roles:");
            for(int i = 0; dbRoles != null && i < dbRoles.length; i++)
               System.err.println("\tdbRoles[" + i + "]=" + dbRoles[i]);
         }
         return dbRoles;
      }
      //catch user not found
      catch(NameNotFoundException nnfe){
         FailedLoginException error = new FailedLoginException("User does not exist.");
         if(trace != null){
            trace.append("\t<error>").append(error.toString()).append("</error>").append(nl);
            if(serverTrace != null)
               serverTrace.trace("security-login", trace.toString());
         }
         throw error;
      }
      catch(NamingException ne){
         if(trace != null){
            trace.append("\t<error>").append(ne.toString()).append("</error>").append(nl);
            if(serverTrace != null)
               serverTrace.trace("security-login", trace.toString());
         }
         throw new LoginException(ne.toString());
      }
      catch(FailedLoginException e){
         throw e;
      }
      catch(Exception e){
         e.printStackTrace();
         throw new LoginException(e.toString());
      }
   }

   /**
    * @return user attributes, or null when the user is not authenticated
    */
   private String[] checkUser(String user, String pass, boolean up, StringBuffer trace){
      try{
         String name = StringUtility.replace((String)options.get("userPattern"), "{0}", escapeDnValue(user));
         if(up){ // we read the password from dir server
            // The password attribute is always first in the request, followed by any configured
            // user attributes, so a single read serves both the check and the parameters.
            String[] attrIDs = {(String)options.get("userPassword")};
            if(userAttributes != null){
               attrIDs = new String[ 1 + userAttributes.size()];
               attrIDs[0] = (String)options.get("userPassword");
               for(int i = 0; i<userAttributes.size(); i++)
                  attrIDs[i + 1] = (String)userAttributes.get(i);
            }
            Attributes answer = dirContext.getAttributes(name, attrIDs);
            String gotPass = null;
            ArrayList param = new ArrayList();
            NamingEnumeration ae = answer.getAll();
            while(ae.hasMore()){
               Attribute attr = (Attribute)ae.next();
               String s = attr.getID();
               NamingEnumeration en = attr.getAll();
               while(en.hasMore()){
                  Object o = en.next();
                  if(o instanceof byte[])
                     o = new String((byte[])o);
                  // The password attribute is recognised by its ID and every other value goes into
                  // the parameters; a multi-valued password attribute leaves gotPass set to the
                  // last value read.
                  if(((String)options.get("userPassword")).equals(s))
                     gotPass = (String)o;
                  else if(o != null)
                     param.add(s + "=" + o);
               }
            }
            String userPass = pass;
            // The supplied password is hashed with the configured digest before the comparison, so
            // the stored value must be in exactly the form digest returns; with no digest, the
            // plain texts are compared.
            if(getDigest() != null && getDigest().length() != 0)
               userPass = digest(userPass, getDigest());
            // A missing password attribute leaves gotPass null and therefore fails the login.
            if(gotPass != null && gotPass.equals(userPass)){
               if(isDebug())
                  System.err.println("checkUser.LDAP: user " + user + " is authenticated by validating credentials");
               return (String[])param.toArray(new String[param.size()]);
            }
            else{
               Exception error = new FailedLoginException("Incorrect password.");
               if(trace != null){
                  trace.append("\t<error>").append(error.toString()).append("</error>").append(nl);
                  if(serverTrace != null)
                     serverTrace.trace("security-login", trace.toString());
               }
               if(isDebug())
                  System.err.println("checkUser.LDAP: stored password does not match the credentials for user '" + user + "'");
               return null;
            }
         }
         else{ // we try to bind as user; a failed bind throws
            String userPass = pass;
            if(getDigest() != null && getDigest().length() != 0)
               userPass = digest(userPass, getDigest());
            // Empty credentials are refused before any bind, because an LDAP simple bind with an
            // empty password counts as an unauthenticated bind and could succeed for any name.
            if(userPass == null || userPass.length() == 0){
               if(isDebug())
                  System.err.println("checkUser.LDAP: empty credentials for user '" + user + "'");
               return null;
            }
            // Locks the same monitor as connect while the shared context carries the user's
            // identity, so two logins cannot overwrite each other's principal and credentials on
            // it.
            synchronized(this){
               try{
                  dirContext.addToEnvironment(Context.SECURITY_PRINCIPAL, name);
                  dirContext.addToEnvironment(Context.SECURITY_CREDENTIALS, userPass);
                  // Reading the root DSE makes the provider bind with the new identity; a rejected
                  // bind throws here, skips the attribute read and ends in the outer catch with
                  // null.
                  dirContext.getAttributes("", null);
               }
               finally{
                  // restore the connection identity
                  if(options.get("connectionName") != null)
                     dirContext.addToEnvironment(Context.SECURITY_PRINCIPAL, (String)options.get("connectionName"));
                  else
                     dirContext.removeFromEnvironment(Context.SECURITY_PRINCIPAL);
                  // The finally block puts the service identity back, or removes it when none is
                  // configured, so later searches do not run as the last user checked.
                  if(options.get("connectionPassword") != null)
                     dirContext.addToEnvironment(Context.SECURITY_CREDENTIALS, (String)options.get("connectionPassword"));
                  else
                     dirContext.removeFromEnvironment(Context.SECURITY_CREDENTIALS);
               }
            }
            String[] params = new String[0];
            // A bind returns no attributes, so the configured user attributes are read in a second
            // request, now under the restored service identity.
            if(userAttributes != null){ // we have to retrieve user params as we did not use them before checking password
               String[] attrIDs = new String[ userAttributes.size()];
               for(int i = 0; i < userAttributes.size(); i++)
                  attrIDs[i] = (String)userAttributes.get(i);
               Attributes answer = dirContext.getAttributes(name, attrIDs);
               ArrayList param = new ArrayList();
               NamingEnumeration ae = answer.getAll();
               while(ae.hasMore()){
                  Attribute attribute = (Attribute)ae.next();
                  String s = attribute.getID();
                  NamingEnumeration en = attribute.getAll();
                  while(en.hasMore()){
                     Object value = en.next();
                     if(value instanceof byte[])
                        value = new String((byte[])value);
                     if(value != null)
                        param.add(s + "=" + value);
                  }
               }
               params = (String[])param.toArray(new String[param.size()]);
            }
            if(isDebug())
               System.err.println("checkUser.LDAP: user " + user + " is authenticated by binding as the user");
            return params;
         }
      }
      catch(Exception ex){
         if(debug)
            ex.printStackTrace();
      }
      return null;
   }

   /**
    * Appends to r the roleName values of the entries one level under roleBase that match
    * roleSearch, with the DN from the pattern option named by where ("userPattern" or
    * "groupPattern") in place of {0}. Errors are printed and swallowed, so r keeps whatever was
    * added before the failure.
    */
   private void findRoles(String where, String user, ArrayList r){
      try{
         // The same two-step escaping as in getRolesFromExternal: DN escaping for the pattern,
         // then filter escaping for the roleSearch filter.
         String name = StringUtility.replace((String)options.get(where), "{0}", escapeDnValue(user));
         String filter = StringUtility.replace((String)options.get("roleSearch"), "{0}", escapeFilterValue(name));
         SearchControls controls = new SearchControls();
         controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
         controls.setReturningAttributes(new String[]{(String)options.get("roleName")});
         NamingEnumeration ne = dirContext.search((String)options.get("roleBase"), filter, controls);
         while(ne.hasMore()){
            SearchResult sr = (SearchResult)ne.next();
            Attributes answer = sr.getAttributes();
            NamingEnumeration ae = answer.getAll();
            while(ae.hasMore()){
               Attribute attr = (Attribute)ae.next();
               NamingEnumeration en = attr.getAll();
               while(en.hasMore()){
                  Object o = en.next();
                  if(o instanceof byte[])
                     r.add(new String((byte[])o));
                  else if(o instanceof String)
                     r.add(o);
               }
            }
         }
      }
      catch(Exception ex){
         ex.printStackTrace();
      }
   }

   private static String escapeDnValue(String value){
      // Null passes through unchanged; other values get RFC 4514 DN escaping from Rdn, for example
      // "a,b" becomes "a\,b".
      return value == null ? null : Rdn.escapeValue(value);
   }

   /**
    * Applies RFC 4514-style filter escaping to the five characters special in LDAP search filters.
    * Example: "a*(b)" becomes "a\2a\28b\29".
    */
   private static String escapeFilterValue(String value){
      if(value == null)
         return null;
      StringBuffer sb = new StringBuffer(value.length());
      for(int i = 0; i < value.length(); i++){
         char c = value.charAt(i);
         switch(c){
            // A backslash becomes \5c first, so the backslashes added by DN escaping stay literal
            // in the filter.
            case '\\': sb.append("\\5c"); break;
            case '*': sb.append("\\2a"); break;
            case '(': sb.append("\\28"); break;
            case ')': sb.append("\\29"); break;
            case '\0': sb.append("\\00"); break;
            default: sb.append(c);
         }
      }
      return sb.toString();
   }

   /**
    * discard options with 0 length
    */
   @Override
   public void setOptions(Map m){
      options = m;
      for(int i = 0; i < attributes.length; i++){
         String s = (String)options.get(attributes[i]);
         if(s != null && s.length() == 0)
            options.remove(attributes[i]);
      }
   }

   /**
    * Writes the user, module name and options to the trace; connect calls it only when security
    * tracing is on.
    */
   private void traceCnx(StringBuffer trace){
      if(trace != null){
         trace.append("\t<user>");//FIXME write accented characters as &#...;
         trace.append(getUserName()).append("</user>").append(nl);
         trace.append("\t<module>ldap</module>").append(nl);
         traceOption(trace);
      }
   }

   /**
    * Opens a new context with simple authentication as the configured service account, or with no
    * principal when none is set. The caller owns the result and must close it, as closeContext and
    * the write methods do.
    */
   public DirContext connectLdap() throws Exception{
      Hashtable env = new Hashtable();
      env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
      env.put(Context.PROVIDER_URL, (String)options.get("connectionURL"));
      env.put(Context.SECURITY_AUTHENTICATION, "simple");
      if(options.get("connectionName") != null)
         env.put(Context.SECURITY_PRINCIPAL, options.get("connectionName"));
      if(options.get("connectionPassword") != null)
         env.put(Context.SECURITY_CREDENTIALS, (String)options.get("connectionPassword"));
      return new InitialDirContext(env);
   }

   /**
    * Close errors are ignored, so callers can use this in finally blocks without masking the real
    * exception.
    */
   private static void closeContext(DirContext ctx){
      if(ctx == null)
         return;
      try{
         ctx.close();
      }
      catch(NamingException e){
      }
   }

   /**
    * Probes a DN on a fresh connection by asking for no attributes; any exception, including a
    * connection failure, counts as "does not exist".
    */
   private boolean entryExists(String name){
      DirContext ctx = null;
      try{
         ctx = connectLdap();
         ctx.getAttributes(name, new String[0]);
         return true;
      }
      catch(Exception e){
         return false;
      }
      finally{
         closeContext(ctx);
      }
   }

   @Override
   public Principals getPrincipals(){
      Principals p = new Principals();
      if(options.get("connectionName") == null || options.get("connectionPassword") == null)
         p.setReadOnly(true);
      DirContext ctx = null;
      try{
         ctx = connectLdap();
         // An empty matching set makes each search below return every entry one level under its
         // base.
         Attributes ma = new BasicAttributes(true);
         ArrayList l;
         // Users are listed only when both userName and userBase are set; each entry becomes a
         // User whose password and parameters come from the returned attributes.
         if(options.get("userName") != null && options.get("userBase") != null){
            String[] retAttr;
            if(userAttributes == null){
               retAttr = new String[2];
               retAttr[0] = (String)options.get("userName");
               retAttr[1] = (String)options.get("userPassword");
            }
            else{
               retAttr = new String[2 + userAttributes.size()];
               retAttr[0] = (String)options.get("userName");
               retAttr[1] = (String)options.get("userPassword");
               for(int i = 0; i < userAttributes.size(); i++)
                  retAttr[i + 2] = (String)userAttributes.get(i);
            }
            NamingEnumeration ne = ctx.search((String)options.get("userBase"), ma, retAttr);
            while(ne.hasMore()){
               SearchResult sr = (SearchResult)ne.next();
               Attributes answer = sr.getAttributes();
               User u = new User();
               ArrayList param = new ArrayList();
               NamingEnumeration ae = answer.getAll();
               while(ae.hasMore()){
                  Attribute attr = (Attribute)ae.next();
                  String s = attr.getID();
                  NamingEnumeration en = attr.getAll();
                  while(en.hasMore()){
                     Object o = en.next();
                     if(o instanceof byte[])
                        o = new String((byte[])o);
                     if(((String)options.get("userName")).equals(s))
                        // name attr
                        u.setName((String)o);
                     else if(((String)options.get("userPassword")).equals(s)){
                        //password attr
                        if(o == null)
                           continue;
                        // With a digest configured, the stored value is treated as already hashed
                        // and set as the encrypted password; otherwise it is taken as the clear
                        // password.
                        if(getDigest() != null && getDigest().length() != 0)
                           u.setEncryptedPassword((String)o);
                        else
                           u.setPassword((String)o);
                     }
                     else if(o != null)
                        param.add(s + "=" + o);
                  }
               }
               if(param != null)
                  u.setParameters((String[])param.toArray(new String[param.size()]));
               p.add(u);
            }
         }
         // Groups need groupName, memberName and groupBase; each member value costs one extra read
         // to turn a member DN into uid values.
         if(options.get("groupName") != null &&
            options.get("memberName") != null &&
            options.get("groupBase") != null){
            String[] retAttr = {
               (String)options.get("groupName"),
               (String)options.get("memberName")
            };
            NamingEnumeration ne = ctx.search((String)options.get("groupBase"), ma, retAttr);
            while(ne.hasMore()){
               SearchResult sr = (SearchResult)ne.next();
               Attributes answer = sr.getAttributes();
               Group g = new Group();
               l = new ArrayList();
               NamingEnumeration ae = answer.getAll();
               while(ae.hasMore()){
                  Attribute attr = (Attribute)ae.next();
                  String attribute = attr.getID();
                  NamingEnumeration en = attr.getAll();
                  while(en.hasMore()){
                     Object o = en.next();
                     if(o instanceof byte[])
                        o = new String((byte[])o);
                     // Values of the memberName attribute are member DNs. Each one is read again and its uid
                     // values are taken as the member names. Every other value returned for the
                     // entry is taken as the group name.
                     if(((String)options.get("memberName")).equals(attribute)){
                        String[] attrIDs = {
                           "uid"
                        };
                        // The uid lookup is fixed and does not use the userName option, and each
                        // member DN means one more request on the same connection.
                        Attributes memberAnswer = ctx.getAttributes((String)o, attrIDs);
                        NamingEnumeration memberAll = memberAnswer.getAll();
                        while(memberAll.hasMore()){
                           Attribute memberAttr = (Attribute)memberAll.next();
                           NamingEnumeration memberValues = memberAttr.getAll();
                           while(memberValues.hasMore()){
                              Object memberValue = memberValues.next();
                              if(memberValue instanceof byte[])
                                 memberValue = new String((byte[])memberValue);
                              l.add(memberValue);
                           }
                        }
                     }
                     else
                        g.setName((String)o);
                  }
               }
               if(l.size() > 0)
                  g.setMember((String[])l.toArray(new String[l.size()]));
               p.add(g);
            }
         }
         // Role maps are listed whenever memberName is set; each member is sorted as user or group
         // by its DN and resolved through one more read.
         if(options.get("memberName") != null){
            String[] retAttr = {
               (String)options.get("roleName"),
               (String)options.get("memberName")
            };
            NamingEnumeration ne = ctx.search((String)options.get("roleBase"), ma, retAttr);
            // One array is reused for every member read; its single slot is overwritten before
            // each getAttributes call.
            String[] attrIDs = new String[1];
            while(ne.hasMore()){
               SearchResult sr = (SearchResult)ne.next();
               Attributes answer = sr.getAttributes();
               RoleMap rm = new RoleMap();
               ArrayList ul = new ArrayList();
               ArrayList gl = new ArrayList();
               NamingEnumeration ae = answer.getAll();
               while(ae.hasMore()){
                  Attribute attr = (Attribute)ae.next();
                  String attribute = attr.getID();
                  NamingEnumeration en = attr.getAll();
                  while(en.hasMore()){
                     String s;
                     Object o = en.next();
                     if(o instanceof byte[])
                        s = new String((byte[])o);
                     else
                        s = (String)o;
                     if(((String)options.get("memberName")).equals(attribute)){
                        // a member under userBase is a user, otherwise a group
                        attrIDs[0] = s.indexOf((String)options.get("userBase")) != -1 ? (String)options.get("userName") : (String)options.get("groupName");
                        Attributes memberAnswer = ctx.getAttributes(s, attrIDs);
                        NamingEnumeration memberAll = memberAnswer.getAll();
                        while(memberAll.hasMore()){
                           Attribute memberAttr = (Attribute)memberAll.next();
                           NamingEnumeration memberValues = memberAttr.getAll();
                           while(memberValues.hasMore()){
                              Object memberValue = memberValues.next();
                              if(memberValue instanceof byte[])
                                 memberValue = new String((byte[])memberValue);
                              if(s.indexOf((String)options.get("userBase")) != -1)
                                 ul.add(memberValue);
                              else
                                 gl.add(memberValue);
                           }
                        }
                     }
                     else
                        rm.setRoleName(s);
                  }
               }
               if(ul.size() > 0)
                  rm.setUser((String[])ul.toArray(new String[ul.size()]));
               if(gl.size() > 0)
                  rm.setGroup((String[])gl.toArray(new String[gl.size()]));
               p.add(rm);
            }
         }
      }
      catch(Exception e){
         e.printStackTrace();
      }
      finally{
         closeContext(ctx);
      }
      return p;
   }

   @Override
   public void add(User u){
      System.err.println("addUser " + u);
      Attributes attr = new BasicAttributes(true);
      attr.put(new BasicAttribute((String)options.get("userName"), u.getName()));
      String userPass = u.getEncryptedPassword();
      if(userPass == null){
         userPass = u.getPassword();
         if(getDigest() != null && getDigest().length() != 0)
            userPass = digest(userPass, getDigest());
      }
      attr.put(new BasicAttribute((String)options.get("userPassword"), userPass));
      attr.put(new BasicAttribute("objectclass", (String)options.get("userObjectClass")));
      StringParser sp = new StringParser((String)options.get("userFields"), ",");
      // Each comma-separated userFields name gets the user name as its value, for example "cn,sn"
      // sets cn and sn to the login name.
      while(sp.hasMoreTokens())
         attr.put(new BasicAttribute(sp.nextToken(), u.getName()));
      // The DN joins the option values and name as they are; with userName "uid", name "jo" and
      // userBase "ou=people" it is "uid=jo,ou=people".
      String name = (String)options.get("userName") + "=" + u.getName() + "," + (String)options.get("userBase");
      addObject(name, attr);
   }

   @Override
   public void add(Group g){
      System.err.println("addGroup " + g);
      Attributes attr = new BasicAttributes(true);
      attr.put(new BasicAttribute((String)options.get("groupName"), g.getName()));
      attr.put(new BasicAttribute("objectclass", (String)options.get("groupObjectClass")));
      // Only the first member goes into the initial attributes, because put replaces an attribute
      // that has the same ID; the remaining members are added one value each after the entry
      // exists.
      for(int i = 0; g.getMember() != null && i < g.getMember().length && i < 1; i++){
         String name = (String)options.get("userName") + "=" + g.getMember()[i] + "," + (String)options.get("userBase");
         attr.put(new BasicAttribute((String)options.get("memberName"), name));
      }
      String name = (String)options.get("groupName") + "=" + g.getName() + "," + (String)options.get("groupBase");
      addObject(name, attr);
      // Example: members [a, b, c] put a in the new entry, then add b and c through two
      // ADD_ATTRIBUTE items on the same DN.
      if(g.getMember() != null && g.getMember().length > 1){
         ModificationItem[] mods = new ModificationItem[g.getMember().length - 1];
         for(int i = 1; i < g.getMember().length; i++)
            mods[i - 1] = new ModificationItem(DirContext.ADD_ATTRIBUTE,
                                               new BasicAttribute(
               (String)options.get("memberName"),
               (String)options.get("userName") + "=" + g.getMember()[i] + "," + (String)options.get("userBase")));
         modifyObject(name, mods);
      }
   }

   @Override
   public void add(RoleMap rm){
      System.err.println("addRole " + rm);
      Attributes attr = new BasicAttributes(true);
      attr.put(new BasicAttribute((String)options.get("roleName"), rm.getRoleName()));
      attr.put(new BasicAttribute("objectclass", (String)options.get("roleObjectClass")));
      boolean putMember = false;
      int i;
      for(i = 0; rm.getUser() != null && i < rm.getUser().length && i < 1; i++){
         attr.put(new BasicAttribute((String)options.get("memberName"),
                                     (String)options.get("userName") + "=" + rm.getUser()[i] + "," + (String)options.get("userBase")));
         putMember = true;
      }
      if(!putMember)// user was empty, try groups
         for(i = 0; rm.getGroup() != null && i < rm.getGroup().length && i < 1; i++)
            attr.put(new BasicAttribute((String)options.get("memberName"),
                                        (String)options.get("groupName") + "=" + rm.getGroup()[i] + "," + (String)options.get("groupBase")));
      String name = (String)options.get("roleName") + "=" + rm.getRoleName() + "," + (String)options.get("roleBase");
      addObject(name, attr);
      ArrayList l = new ArrayList();
      if(rm.getUser() != null && rm.getUser().length > 1)
         for(i = 1; i < rm.getUser().length; i++)
            l.add(new ModificationItem(DirContext.ADD_ATTRIBUTE,
                                       new BasicAttribute((String)options.get("memberName"),
                                                          (String)options.get("userName") + "=" + rm.getUser()[i] + "," + (String)options.get("userBase"))));
      // Group numbering starts at 0 when a user filled the initial member, and at 1 when the first
      // group did. Example: users [u1, u2] with groups [g1] give u1 at creation, then u2 and g1;
      // no users with groups [g1, g2] give g1 at creation, then g2.
      if(rm.getGroup() != null)
         for(i = putMember ? 0 : 1; i < rm.getGroup().length; i++)
            l.add(new ModificationItem(DirContext.ADD_ATTRIBUTE,
                                       new BasicAttribute((String)options.get("memberName"),
                                                          (String)options.get("groupName") + "=" + rm.getGroup()[i] + "," + (String)options.get("groupBase"))));
      if(l.size() > 0){
         ModificationItem[] mods = (ModificationItem[])l.toArray(new ModificationItem[l.size()]);
         modifyObject(name, mods);
      }
   }

   /**
    * Binds the new entry with the given attributes on a fresh connection. Failures are printed,
    * not thrown, so callers cannot tell whether the entry was created; modify(Group) checks with
    * entryExists for that reason.
    */
   private void addObject(String name, Attributes attr){
      try{
         if(isDebug()){
            System.err.println("LDAP.addObject " + name);
            NamingEnumeration ae = attr.getAll();
            while(ae.hasMore())
               System.err.println("\t" + ae.next());
         }
         DirContext ctx = connectLdap();
         // The connection is closed only after a successful bind; on an exception the catch runs
         // without closing it.
         ctx.bind(name, ctx, attr);
         ctx.close();
      }
      catch(Exception e){
         e.printStackTrace();
      }
   }

   @Override
   public void modify(User u){
      System.err.println("modifyUser " + u);
      ModificationItem[] mods = new ModificationItem[1];
      String userPass = u.getEncryptedPassword();
      if(userPass == null){
         userPass = u.getPassword();
         if(getDigest() != null && getDigest().length() != 0)
            userPass = digest(userPass, getDigest());
      }
      mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute((String)options.get("userPassword"), userPass));
      String name = (String)options.get("userName") + "=" + u.getName() + "," + (String)options.get("userBase");
      modifyObject(name, mods);
   }

   @Override
   public void modify(Group g, Group o){
      System.err.println("modifyGroup " + g);
      // A changed name cannot be handled by editing members, so the new entry is added in full and
      // the old one deleted once the new one exists.
      if(!g.getName().equals(o.getName())){
         // add prints its own errors instead of throwing, so entryExists is the only way to tell
         // whether the old group can go.
         add(g);
         if(entryExists((String)options.get("groupName") + "=" + g.getName() + "," + (String)options.get("groupBase")))
            delete(o);
         return;
      }
      ArrayList l = new ArrayList();
      // Set difference done with nested loops: members only in the new list are added and members
      // only in the old list are removed, all in one modifyAttributes call. Example: old [a, b]
      // and new [b, c] give add c, remove a.
      for(int i = 0; g.getMember() != null && i < g.getMember().length; i++){
         boolean found = false;
         for(int j = 0; o.getMember() != null && j < o.getMember().length; j++){
            if(g.getMember()[i].equals(o.getMember()[j])){
               found = true;
               break;
            }
         }
         if(!found)
            l.add(new ModificationItem(DirContext.ADD_ATTRIBUTE,
                                       new BasicAttribute((String)options.get("memberName"),
                                                          (String)options.get("userName") + "=" + g.getMember()[i] + "," + (String)options.get("userBase"))));
      }
      for(int i = 0; o.getMember() != null && i < o.getMember().length; i++){
         boolean found = false;
         for(int j = 0; g.getMember() != null && j < g.getMember().length; j++){
            if(o.getMember()[i].equals(g.getMember()[j])){
               found = true;
               break;
            }
         }
         if(!found)
            l.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
                                       new BasicAttribute((String)options.get("memberName"),
                                                          (String)options.get("userName") + "=" + o.getMember()[i] + "," + (String)options.get("userBase"))));
      }
      if(l.size() != 0){
         ModificationItem[] mods = (ModificationItem[])l.toArray(new ModificationItem[l.size()]);
         String name = (String)options.get("groupName") + "=" + g.getName() + "," + (String)options.get("groupBase");
         modifyObject(name, mods);
      }
   }

   @Override
   public void modify(RoleMap rm, RoleMap o){
      if(!rm.getRoleName().equals(o.getRoleName())){
         // Here the old entry is deleted before the new one is added, and nothing checks
         // afterwards whether the add succeeded.
         delete(o);
         add(rm);
         return;
      }
      ArrayList l = new ArrayList();
      // Four passes build the batch: users and groups only in rm become ADD items, and users and
      // groups only in o become REMOVE items, each formatted as a DN under its base.
      for(int i = 0; rm.getUser() != null && i < rm.getUser().length; i++){
         boolean found = false;
         for(int j = 0; o.getUser() != null && j < o.getUser().length; j++){
            if(rm.getUser()[i].equals(o.getUser()[j])){
               found = true;
               break;
            }
         }
         if(!found)
            l.add(new ModificationItem(DirContext.ADD_ATTRIBUTE,
                                       new BasicAttribute((String)options.get("memberName"),
                                                          (String)options.get("userName") + "=" + rm.getUser()[i] + "," + (String)options.get("userBase"))));
      }
      for(int i = 0; rm.getGroup() != null && i < rm.getGroup().length; i++){
         boolean found = false;
         for(int j = 0; o.getGroup() != null && j < o.getGroup().length; j++){
            if(rm.getGroup()[i].equals(o.getGroup()[j])){
               found = true;
               break;
            }
         }
         if(!found)
            l.add(new ModificationItem(DirContext.ADD_ATTRIBUTE,
                                       new BasicAttribute((String)options.get("memberName"),
                                                          (String)options.get("groupName") + "=" + rm.getGroup()[i] + "," + (String)options.get("groupBase"))));
      }
      for(int i = 0; o.getUser() != null && i < o.getUser().length; i++){
         boolean found = false;
         for(int j = 0; rm.getUser() != null && j < rm.getUser().length; j++){
            if(o.getUser()[i].equals(rm.getUser()[j])){
               found = true;
               break;
            }
         }
         if(!found)
            l.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
                                       new BasicAttribute((String)options.get("memberName"),
                                                          (String)options.get("userName") + "=" + o.getUser()[i] + "," + (String)options.get("userBase"))));
      }
      for(int i = 0; o.getGroup() != null && i < o.getGroup().length; i++){
         boolean found = false;
         for(int j = 0; rm.getGroup() != null && j < rm.getGroup().length; j++){
            if(o.getGroup()[i].equals(rm.getGroup()[j])){
               found = true;
               break;
            }
         }
         if(!found)
            l.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
                                       new BasicAttribute((String)options.get("memberName"),
                                                          (String)options.get("groupName") + "=" + o.getGroup()[i] + "," + (String)options.get("groupBase"))));
      }
      // Nothing is sent when the two maps have the same members.
      if(l.size() != 0){
         ModificationItem[] mods = (ModificationItem[])l.toArray(new ModificationItem[l.size()]);
         String name = (String)options.get("roleName") + "=" + rm.getRoleName() + "," + (String)options.get("roleBase");
         modifyObject(name, mods);
      }
   }

   /**
    * Applies all modifications in one request on a fresh connection; errors are printed and
    * swallowed, the same as in addObject.
    */
   private void modifyObject(String name, ModificationItem[] mods){
      if(isDebug()){
         System.err.println("LDAP.modifyObject " + name);
         for(int i = 0; i < mods.length; i++)
            System.err.println("\tmods[" + i + "]=" + mods[i]);
      }
      try{
         DirContext ctx = connectLdap();
         ctx.modifyAttributes(name, mods);
         ctx.close();
      }
      catch(Exception e){
         e.printStackTrace();
      }
   }

   @Override
   public void delete(User u){
      System.err.println("deleteUser " + u);
      String name = (String)options.get("userName") + "=" + u.getName() + "," + (String)options.get("userBase");
      deleteObject(name);
   }

   @Override
   public void delete(Group g){
      System.err.println("deleteGroup " + g);
      String name = (String)options.get("groupName") + "=" + g.getName() + "," + (String)options.get("groupBase");
      deleteObject(name);
   }

   @Override
   public void delete(RoleMap rm){
      System.err.println("deleteRole " + rm);
      String name = (String)options.get("roleName") + "=" + rm.getRoleName() + "," + (String)options.get("roleBase");
      deleteObject(name);
   }

   /**
    * Unbinds the entry on a fresh connection; a missing entry or any other error is printed and
    * not reported to the caller.
    */
   private void deleteObject(String name){
      if(isDebug())
         System.err.println("LDAP.deleteObject " + name);
      try{
         DirContext ctx = connectLdap();
         ctx.unbind(name);
         ctx.close();
      }
      catch(Exception e){
         e.printStackTrace();
      }
   }

   @Override
   public String getName(){
      return "LDAP";
   }

   @Override
   public void configure(Map params) throws IllegalArgumentException{
      options = params;
      if(options.get("userAttributes") != null){
         userAttributes = new ArrayList();
         StringTokenizer st = new StringTokenizer((String)options.get("userAttributes"), ",");
         while(st.hasMoreTokens())
            userAttributes.add(st.nextToken());
      }
   }

   @Override
   public boolean login(String user, String pass){
      Object[] o = (Object[])userMap.get(user);
      // check cached
      if(o != null){
         // Expiry applies only when the timeout is positive. Example: timeout 60000 and an entry
         // stored 61000 ms ago means the entry is dropped and the user is checked against the
         // directory again.
         if(getCacheTimeout() > 0){ // read data
            long ellapsed = System.currentTimeMillis() - ((Long)o[2]).longValue();
            if(ellapsed > getCacheTimeout()){ // too old - forget
               userMap.remove(user);
               o = null;
            }
         }
         // A cached entry only shortcuts a matching password; a different password goes to the
         // directory, and if that check succeeds the cache entry is overwritten.
         if(o != null && o[0].equals(pass))
            return true;
      }
      // not cached or invalid password
      try{
         connect(null);
         // Uses the same rule as getRolesFromExternal for choosing password comparison over
         // binding; an empty string also counts as unset here.
         boolean usePass = options.get("userPassword") != null && ((String)options.get("userPassword")).length() != 0;
         String[] userParameters = checkUser(user, pass, usePass, null);
         if(userParameters == null)
            return false;
         ArrayList r = new ArrayList();
         findRoles("userPattern", user, r);
         String[] dbRoles = null;
         if(r.size() > 0)
            dbRoles = (String[])r.toArray(new String[r.size()]);
         o = new Object[4];
         o[0] = pass;
         o[1] = dbRoles;
         o[2] = new Long(System.currentTimeMillis());
         o[3] = userParameters;
         userMap.put(user, o);
         return true;
      }
      catch(Exception e){
         e.printStackTrace();
      }
      return false;
   }

   @Override
   public String[] getRoles(String user) throws IllegalStateException{
      Object[] o = (Object[])userMap.get(user);
      if(o == null)
         throw new IllegalStateException(user + ": user not defined");
      if(getCacheTimeout() > 0){ // read data
         long ellapsed = System.currentTimeMillis() - ((Long)o[2]).longValue();
         if(ellapsed > getCacheTimeout())  // too old - forget
            userMap.remove(user);
      }
      return (String[])o[1];
   }

   @Override
   public String[] getUsers(String role) throws IllegalStateException{
      // The role must appear among all roles that getRoles() finds; only cached users are then
      // scanned, so users who have not logged in are never listed.
      String[] roles = getRoles();
      boolean found = false;
      for(int i = 0; i < roles.length; i++)
         if(roles[i].equals(role)){
            found = true;
            break;
         }
      if(!found)
         throw new IllegalStateException(user + ": user not defined");
      ArrayList lst = new ArrayList();
      Iterator it = userMap.keySet().iterator();
      while(it.hasNext()){
         String usr = (String)it.next();
         Object[] o = (Object[])userMap.get(usr);
         String[] userRoles = (String[])o[1];
         for(int i = 0; userRoles != null && i < userRoles.length; i++)
            if(role.equals(userRoles[i])){
               lst.add(usr);
               break;
            }
      }
      return (String[])lst.toArray(new String[0]);
   }

   @Override
   public String[] getRoles(){
      try{
         ArrayList roles = new ArrayList();
         String[] users = getUsers();
         for(int i = 0; i < users.length; i++)
            findRoles("userPattern", users[i], roles);
         return (String[])roles.toArray(new String[roles.size()]);
      }
      catch(Exception e){// read from cache
         // Falls back to the cache, adding each element of every cached entry array once.
         ArrayList roles  = new ArrayList();
         Iterator it = userMap.values().iterator();
         while(it.hasNext()){
            Object[] o = (Object[])it.next();
            for(int i = 0; i < o.length; i++)
               if(!roles.contains(o[i]))
                  roles.add(o[i]);
         }
         return (String[])roles.toArray(new String[roles.size()]);
      }
   }

   @Override
   public String[] getUsers(){
      DirContext ctx = null;
      try{
         ArrayList l = new ArrayList();
         ctx = connectLdap();
         Attributes ma = new BasicAttributes(true);
         String[] retAttr = new String[1];
         retAttr[0] = (String)options.get("userName");
         NamingEnumeration ne = ctx.search((String)options.get("userBase"), ma, retAttr);
         while(ne.hasMore()){
            SearchResult sr = (SearchResult)ne.next();
            Attributes answer = sr.getAttributes();
            NamingEnumeration ae = answer.getAll();
            while(ae.hasMore()){
               Attribute attr = (Attribute)ae.next();
               attr.getID();
               NamingEnumeration en = attr.getAll();
               while(en.hasMore()){
                  Object o = en.next();
                  if(o == null)
                     continue;
                  if(o instanceof byte[])
                     o = new String((byte[])o);
                  l.add(o);
               }
            }
         }
         return (String[])l.toArray(new String[l.size()]);
      }
      catch(Exception e){
         String[] users = new String[userMap.size()];
         int i = 0;
         Iterator it = userMap.keySet().iterator();
         while(it.hasNext()){
            users[i] = (String)it.next();
            i++;
         }
         return users;
      }
      finally{
         closeContext(ctx);
      }
   }

   @Override
   public User getUser(String name){
      Object[] o = (Object[])userMap.get(name);
      User user = new User();
      user.setName(name);
      if(o != null){
         user.setPassword((String)o[0]);
         if(o[3] != null)
            user.setParameters((String[])o[3]);
      }
      return user;
   }

   @Override
   public Object uncache(String user){
      // Returns the removed cache entry, or null when the user was not cached, so the next login
      // goes to the directory.
      return userMap.remove(user);
   }

   @Override
   public void cleanup(){
      // Replaces the map with a new empty one instead of clearing it, which drops every cached
      // login at once.
      userMap = new HashMap();
   }
}
