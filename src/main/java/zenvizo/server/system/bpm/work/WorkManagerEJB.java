package zenvizo.server.system.bpm.work;

import java.security.cert.CertificateExpiredException;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import zenvizo.server.Manager;
import zenvizo.server.security.ZenvizoSecurityAccess;

/**
 * Bean BpmWorkManager: login, roles and users of the BPM work console, answered by the server's
 * security facade (the login modules of the server configuration).
 */
public class WorkManagerEJB implements SessionBean {

   SessionContext sessionContext;

   ZenvizoSecurityAccess security;

   public void ejbCreate() throws CreateException {
      security = Manager.getInstance().getZenvizoSecurityAccess();
   }

   /**
    * Returns a token of the user and password; a refused login throws SecurityException with the
    * user name.
    */
   public String authenticate(String user, String password) throws SecurityException {
      if(!security.login(user, password))
            throw new SecurityException(user);
      return AuthToken.getToken(user, password);
   }

   /**
    * Logs in again with the user and password of a token that is not expired, and returns a new
    * token.
    */
   public String authenticate(String token) throws CertificateExpiredException {
      AuthToken at = new AuthToken(token);
      at.checkExpired();
      return authenticate(at.getUser(), at.getPassword());
   }

   public String[] getRoles(String user) {
      return security.getRoles(user);
   }

   public String[] getUsers(String role) {
      return security.getUsers(role);
   }

   public String[] getRoles() {
      return security.getRoles();
   }

   public String[] getUsers() {
      return security.getUsers();
   }

   /**
    * Each role of getRoles() with its users.
    */
   public Map getUsersByRole() {
      HashMap map = new HashMap();
      String[] roles = getRoles();
      for(int i=0; i<roles.length; i++)
         map.put(roles[i], getUsers(roles[i]));
      return map;
   }

   public void ejbActivate() {
   }

   public void ejbPassivate() {
   }

   public void ejbRemove() {
   }

   public void setSessionContext(SessionContext sc) {
      sessionContext = sc;
   }

}
