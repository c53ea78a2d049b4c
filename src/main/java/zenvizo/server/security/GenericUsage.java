/*
 * Contract for a pluggable user store: configure it with a parameter map, then check passwords,
 * list roles and users, look up one user, and release state through cleanup and uncache.
 */
package zenvizo.server.security;

import java.util.Map;

import zenvizo.server.deploy.runtime.User;

public interface GenericUsage {
    public String getName();

    public void configure(Map params) throws IllegalArgumentException;

    public boolean login(String user, String pass);

    public String[] getRoles(String user) throws IllegalStateException;

    public String[] getUsers(String role) throws IllegalStateException;

    public User getUser(String name) throws IllegalStateException;

    public String[] getRoles();

    public String[] getUsers();

    public void cleanup();

    public Object uncache(String user);
}
