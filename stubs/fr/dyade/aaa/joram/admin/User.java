/*
 * Stand-in for the class of the same name of the Joram JMS server's administration API, which no
 * package registry serves. Only what zenvizo.server.resource.JoramAdmin uses.
 */
package fr.dyade.aaa.joram.admin;

import java.io.Serializable;

/**
 * A user of the administered server.
 */
public class User implements Serializable {

    static final long serialVersionUID = 1L;

    final String name;
    final String password;

    User(String name, String password) {
        this.name = name;
        this.password = password;
    }

    public String toString() {
        return "User[" + name + "]";
    }
}
