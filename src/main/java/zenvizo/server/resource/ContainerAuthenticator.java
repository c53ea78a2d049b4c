/*
 * Supplies a fixed JavaMail user name and password. The pair given to the constructor is wrapped
 * once and returned by every getPasswordAuthentication() call, whatever host or protocol asks.
 */
package zenvizo.server.resource;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * ContainerAuthenticator
 *
 */
public class ContainerAuthenticator extends Authenticator {

    PasswordAuthentication passwordAuthentication;

    /**
     * ContainerAuthenticator
     * @param u user
     * @param p password
     */
    public ContainerAuthenticator(String u, String p) {
        passwordAuthentication = new PasswordAuthentication(u, p);
    }

    /**
     * getPasswordAuthentication
     * @return PasswordAuthentication
     */
    public PasswordAuthentication getPasswordAuthentication() {
        return passwordAuthentication;
    }

}
