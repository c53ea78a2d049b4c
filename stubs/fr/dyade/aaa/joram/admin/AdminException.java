/*
 * Stand-in for the class of the same name of the Joram JMS server's administration API, which no
 * package registry serves. Only what zenvizo.server.resource.JoramAdmin uses.
 */
package fr.dyade.aaa.joram.admin;

/**
 * A refused administration request.
 */
public class AdminException extends Exception {

    static final long serialVersionUID = 1L;

    public AdminException(String msg) {
        super(msg);
    }
}
