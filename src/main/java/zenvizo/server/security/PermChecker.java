/*
 * Checks whether a user holds given permissions on a named resource.
 */
package zenvizo.server.security;

public interface PermChecker {
    public boolean isUserInRole(String user, String resource, String permission);

    public boolean isUserInRole(String user, String resource, String[] permission);
}
