/*
 * Base for login modules that take roles from an external provider; it adds a shared login cache
 * and a synchronisation routine on top of AbstractModule. login(boolean) looks up the caller in a
 * static cache keyed by the module's option string, then by user name and password; on a miss it
 * asks the subclass for external roles and caches them with a timestamp. The roles are mapped onto
 * the application's role names, bound to the subject, and checked against the called method's
 * signature to grant or deny execution, and a denial based on cached roles evicts the entry and
 * retries once from the provider. setPrincipals diffs a desired set of users, groups and roles
 * against getPrincipals and calls the subclass's add, modify and delete methods.
 */
package zenvizo.server.security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import zenvizo.server.Container;
import zenvizo.server.deploy.runtime.Group;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.RoleMap;
import zenvizo.server.deploy.runtime.User;
import zenvizo.server.log.ServerTrace;

import org.apache.catalina.realm.RealmBase;

/**
 Implements common external provider methods.
 @see javax.security.auth.spi.LoginModule
 **/
public abstract class ExternalModule extends AbstractModule implements ManageableModule, GenericUsage {
  /**
   * Shared by every instance: module key from toString, mapped to user name, then to password,
   * then to {Long login time in ms, String[] external roles}. Modules with the same options
   * therefore share one user cache.
   */
  static HashMap cachedModules = new HashMap();
  String nl = System.getProperty("line.separator");
  /**
   * True only after login(boolean) reached its end; commit adds the credential only then.
   */
  boolean ok;
  /**
   * Built lazily by toString and then reused as the cache key.
   */
  String moduleId;
  String controlFlag;

  /**
   * Subclasses fetch the user's provider roles, append trace lines to the given buffer, and throw
   * LoginException to refuse the login.
   */
  abstract String [] getRolesFromExternal(StringBuffer trace) throws LoginException;
  public abstract void setOptions(Map newOpts);
  abstract boolean isDebug();
  /**
   * Milliseconds an entry stays valid; 0 turns cache lookups off, though results are still stored.
   */
  abstract int getCacheTimeout();
  /**
   * Algorithm name used by setPrincipals to digest plain passwords; null or empty means no digest.
   */
  abstract String getDigest();

  public abstract void add(User user);
  public abstract void modify(User user);
  public abstract void delete(User user);

  public abstract void add(Group group);
  public abstract void modify(Group newGroup, Group oldGroup);
  public abstract void delete(Group group);

  public abstract void add(RoleMap role);
  public abstract void modify(RoleMap newRole, RoleMap oldRole);
  public abstract void delete(RoleMap role);

  public abstract boolean login() throws LoginException;

  public boolean login(boolean seekInCache) throws LoginException {
    String [] dbRoles=null;
    StringBuffer trace = new StringBuffer();
    boolean foundUser = false;
    HashMap cachedUsers;

    // synchronize default cache by moduleId and userName
    // - create empty user cache
    // - seek in the cache in case of relogin
    synchronized ( cachedModules ) {
      // The outer lock only covers finding or creating this module's user map; foundUser records
      // whether the user has any entry, not whether the password matches.
      cachedUsers = (HashMap) cachedModules.get( this.toString() );
      if (isDebug()) {
        System.err.println("Login: seekInCache="+seekInCache+" to="+getCacheTimeout());
        System.err.println("Login: cachedUsers="+cachedUsers);
        if (cachedUsers!=null) {
          System.err.println("Login: cachedUsers.get("+getUserName()+")="+cachedUsers.get(getUserName()));
        }
      }
      if (cachedUsers==null) {
        cachedUsers = new HashMap();
        cachedModules.put(this.toString(), cachedUsers);
      }
      else if (cachedUsers.get(getUserName())!=null) foundUser=true;
    }

    ok = false;

    boolean cached=false;
    // synchronize user cache by password
    //  - seek in cache if previously found
    if ( seekInCache && getCacheTimeout()!=0 && foundUser ) {

      HashMap pwd;
      synchronized (cachedUsers) {
        pwd = (HashMap) cachedUsers.get(getUserName());
      }
      // A different password misses the cache and falls back to a provider login, which replaces
      // the user's entry with one holding only the new password.
      if (pwd==null || pwd.get(getPassword())==null) {
        if (isDebug()) {
          System.err.println("Login: user "+getUserName()+" not found in cache with given password");
        }
        return login(false); // wherefrom a new entry will be cached
      }

      Object [] o = (Object[]) pwd.get(getPassword());
      long ellapsed = System.currentTimeMillis() - ((Long)o[0]).longValue();
      // Example: with timeout 60000, an entry stored 90000 ms ago is too old, so the user's entry
      // is removed and the provider is asked again; at 30000 ms the cached roles are used.
      if ( ellapsed > getCacheTimeout() ) {
        if (isDebug()) {
          System.err.println("Login: user "+getUserName()+" has reached cache timeout");
        }
        synchronized (cachedUsers) {
          cachedUsers.remove(getUserName());
        }
        return login(false); // wherefrom a new entry will be cached
      }
      else {
        if (isDebug()) {
          System.err.println("Login: user "+getUserName()+" is authenticated by cache");
        }

        cached = true;
        dbRoles = (String[]) o[1];
        if ( serverTrace.isEnabled(ServerTrace.TRACE_SECURITY) ) {
          trace.append("\t<user>");
          trace.append(getUserName()).append("</user>").append(nl);
          trace.append("\t<module>cache</module>").append(nl);
          for (int i=0; dbRoles!=null && i<dbRoles.length; i++) {
            trace.append("\t<cache-role>").append(dbRoles[i]).append("</cache-role>").append(nl);
          }
        }
      }
    }

    else {
      try {
        long t=System.currentTimeMillis();
        // A LoginException from the provider propagates without anything being cached.
        dbRoles = getRolesFromExternal(trace);
        if (isDebug()) {
          System.err.println("Login.external: got roles in "+(System.currentTimeMillis()-t)+" ms.");
        }
        synchronized(cachedUsers) {
          Object [] o = new Object[2];
          o[0] = new Long(System.currentTimeMillis());
          o[1] = dbRoles;
          HashMap pwd = new HashMap();
          pwd.put(getPassword(), o);
          cachedUsers.put(getUserName(), pwd);
        }
      }
      catch (LoginException e) {
        throw e;
      }
    }

    // A role map entry with a non-empty unique role matches an external role equal to that unique
    // role, otherwise one equal to its role name; either way the application role name is
    // collected once. Example: external roles {admins} and an entry named manager with unique role
    // admins yield manager.
    ArrayList r = new ArrayList();
    RoleMap [] roleMap = context.getRtServerObject().rtJar.getEnterpriseApplication().getRoleMap();
    for (int i=0; i<roleMap.length; i++) {

      if (roleMap[i].getUniqueRole()!=null && roleMap[i].getUniqueRole().length()!=0) {
        for (int j=0; dbRoles!=null && j<dbRoles.length ; j++) {
          if (dbRoles[j].equals(roleMap[i].getUniqueRole())) {
            r.add(roleMap[i].getRoleName());
            break;
          }
        }
      }
      else {
        for (int j=0; dbRoles!=null && j<dbRoles.length ; j++) {
          if (dbRoles[j].equals(roleMap[i].getRoleName())) {
            r.add(roleMap[i].getRoleName());
            break;
          }
        }
      }

    }
    // Stays null when nothing matched, so no roles are bound to the subject.
    String [] roles = null;
    if (r.size()>0) {
      roles = (String []) r.toArray(new String[r.size()]);
    }

    if ( serverTrace.isEnabled(ServerTrace.TRACE_SECURITY) ) {
      for (int i=0; roles!=null && i<roles.length; i++) {
        trace.append("\t<role>").append(roles[i]).append("</role>").append(nl);
      }
    }

    // The User principal must be on the subject before roles are bound to it and permission is
    // checked.
    addUser();
    String method = Container.getSignature(context);
    if (roles != null) {
      context.getRtServerObject().rtJar.getEnterpriseApplication().addRolesBySubject( getSubject(), roles);
    }
    boolean ret = context.getRtServerObject().checkPermission( method, getSubject() );
    if ( serverTrace.isEnabled(ServerTrace.TRACE_SECURITY) ) {
      trace.append("\t<method>").append(method).append("</method>").append(nl);
      trace.append("\t<check-permission>").append(ret).append("</check-permission>").append(nl);
    }
    if ( ret ) {
      grantExecution();
    }
    else {
      denyExecution();
      // Only roles taken from the cache trigger a retry; login(false) never sets cached, so the
      // retry happens at most once and its result stands.
      if (cached) {
        // retry in case of outdated cache
        if (isDebug()) {
          System.err.println("Login: user "+getUserName()+" has no execution permission");
        }
        synchronized (cachedUsers) {
          cachedUsers.remove(getUserName());
        }
        return login(false);
      }
    }

    // Trace output is emitted only when something was appended, by the cache path, the subclass or
    // the role and permission steps.
    if (trace.length()!=0) { trace( trace.toString() ); }

    // Set even when execution was denied; the denial is carried by the context permission, not by
    // the return value.
    ok = true;
    return ok;
  }

  public boolean logout() throws LoginException {
    removePasswordCredential();
    return true;
  }

  public boolean commit() throws LoginException {
    if (ok==false) return false;
    // commit returns true whether or not addPasswordCredential found a principal matching the user
    // name.
    addPasswordCredential();
    return true;
  }

  /**
   * Only records the failure on the context; principals and credentials are left as they are.
   */
  public boolean abort() throws LoginException {
    context.setAuthorizationError( new FailedLoginException("aborted") );
    return true;
  }

  /**
   Main request to synchronize an external provider with the default one.
   Adds, modifies or deletes users, groups and/or roles.
   @see zenvizo.server.security.GenericUsage
   @see zenvizo.server.security.ManageableModule
   */
  public void setPrincipals(Principals p) {
    // A read-only principal set is skipped entirely, with a message only in debug mode.
    if (p.getReadOnly()) {
      if (isDebug()) {
        System.err.println("Module "+p.getName()+" is read-only, update not available.");
      }
      return;
    }

    // The provider's current contents form the baseline; entries are matched by user name, group
    // name and role name.
    Principals old = getPrincipals();

    User ou;
    if (p.getUser()!=null) {
      for (int i=0; i<p.getUser().length;i++) {
        if ( (ou=old.getUser(p.getUser()[i].getName()))==null) {
          add(p.getUser()[i]);
        }
        else {

          // plain passwords are digested before comparison
          String oldPass = ou.getEncryptedPassword();
          // An existing user is modified only when the compared passwords differ; the encrypted
          // form is preferred, and a plain one is digested first so both sides are compared in the
          // same form. A new entry with no password never triggers modify.
          if (oldPass==null) {
            oldPass=ou.getPassword();
            if (oldPass!=null && getDigest()!=null && getDigest().length()!=0) {
              oldPass = digest(oldPass, getDigest());
            }
          }
          String newPass = p.getUser()[i].getEncryptedPassword();
          if (newPass==null) {
            newPass=p.getUser()[i].getPassword();
            if (newPass!=null && getDigest()!=null && getDigest().length()!=0) {
              newPass = digest(newPass, getDigest());
            }
          }
          if (newPass!=null && !newPass.equals(oldPass)) {
            modify(p.getUser()[i]);
          }
        }
      }
    }

    // Users held by the provider but absent from p are deleted; groups and roles then go through
    // the same add, modify and delete pass.
    if (old.getUser()!=null) {
      for (int i=0; i<old.getUser().length;i++) {
        if ( (ou=p.getUser(old.getUser()[i].getName()))==null) {
          delete(old.getUser()[i]);
        }
      }
    }

    Group og;
    if (p.getGroup()!=null) {
      for (int i=0; i<p.getGroup().length;i++) {
        if ( (og=old.getGroup(p.getGroup()[i].getName()))==null) {
          add(p.getGroup()[i]);
        }
        else if (!og.equals(p.getGroup()[i])) {
          // Groups present on both sides are compared with equals, and modify receives the new
          // group first and the old one second.
          modify(p.getGroup()[i], og);
        }
      }
    }

    if (old.getGroup()!=null) {
      for (int i=0; i<old.getGroup().length;i++) {
        if ( (og=p.getGroup(old.getGroup()[i].getName()))==null) {
          delete(old.getGroup()[i]);
        }
      }
    }

    RoleMap o2;
    RoleMap orm;
    if (p.getRole()!=null) {
      for (int i=0; i<p.getRole().length;i++) {
        if ( (orm=old.getRole(p.getRole()[i].getRoleName()))==null) {
          add(p.getRole()[i]);
        }
        else if (!orm.equals(o2 = p.getRole(orm.getRoleName())) ) {
          // The new role is fetched again by the old role's name and passed first, with the old
          // role second.
          modify(o2, orm);
        }
      }
    }
    if (old.getRole()!=null) {
      for (int i=0; i<old.getRole().length;i++) {
        if ( (orm=p.getRole(old.getRole()[i].getRoleName()))==null) {
          delete(old.getRole()[i]);
        }
      }
    }

  }

  /**
   * Digests the value with the given algorithm using ISO-8859-1 bytes; any failure returns the
   * input unchanged, so the comparison then uses the plain value.
   */
  String digest(String value, String algorithm) {
    try {
      return RealmBase.Digest(value, algorithm, "ISO-8859-1");
    }
    catch (Exception e) {}
    return value;
  }

  /**
   * Appends every option as an element named after its key, in the options map's iteration order.
   */
  void traceOption(StringBuffer sb) {
    Iterator it = options.keySet().iterator();
    while (it.hasNext()) {
      String k = (String) it.next();
      sb.append("\t<").append(k).append(">").append(options.get(k)).append("</").append(k).append(">").append(nl);
    }
  }

  /**
   * The id is built once from the options as key=value pairs separated by spaces, and that first
   * result is returned on every later call.
   */
  public String toString() {
    if (moduleId!=null) return moduleId;
    StringBuffer sb = new StringBuffer();
    Iterator it = options.keySet().iterator();
    while (it.hasNext()) {
      String k = (String) it.next();
      sb.append(k).append("=").append(options.get(k)).append(" ");
    }
    moduleId = sb.toString();
    return moduleId;
  }

  /**
   * Only stores the flag for getControlFlag to return.
   */
  public void setControlFlag(String flag) {
    controlFlag=flag;
  }
  public String getControlFlag() { return controlFlag; }

}
