/*
 * Mail Authenticator that returns one fixed PasswordAuthentication, built at construction, for
 * every authentication request.
 */
package zenvizo.server.resource;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

class LockAuthenticator extends Authenticator {
    
    PasswordAuthentication passwordAuthentication =
        new PasswordAuthentication("zenvizo",
                                   "PASSWORD_PLACEHOLDER");
    
    public PasswordAuthentication getPasswordAuthentication() {
      return passwordAuthentication;
    }
    
  }
