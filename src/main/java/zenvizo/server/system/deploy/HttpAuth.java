package zenvizo.server.system.deploy;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Supplies a fixed user name and password for HTTP authentication.
 */
public class HttpAuth extends Authenticator {
   String user;
   char[] pass;
   /**
    * pass must not be null. The password is kept as a char array.
    */
   public HttpAuth(String user, String pass) {
      this.user = user;
      this.pass = pass.toCharArray();
   }
   /**
    * Every authentication request gets the same credentials, whatever host or realm asks.
    */
   protected PasswordAuthentication getPasswordAuthentication() {
      return new PasswordAuthentication(user, pass);
   }
}
