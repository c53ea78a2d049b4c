package zenvizo.server.security;

import java.security.Principal;

/**
 * Authentication mechanism to be instantiated and directed by security modules.
 */
public interface Authentication {

  /**
   * Return a Principal for this user if the user name an password matches its
   * deffinitions. Null is returned if the provider does not know this user.
   */
  public Principal authenticate(String user, char[] pass);

  /**
   * Return the list of users found in this authentication provider, or null.
   * This operation is optional since some providers (as JNDI for instance)
   * cannot be selected.
   */
  public String [] getUsers();

  /**
   * Add this user to the provider.
   */
  public void addUser ( String user, char[] pass, String[] groups );

  /**
   * Remove this user from the provider.
   */
  public void removeUser(String user, char []pass);

  /**
   * Modify this user on the provider.
   */
  public void modifyUser(String user, char [] pass, char []newPass, String [] groups);

  /**
   * Return the list of groups found in this authentication provider, or null.
   * This operation is optional since some providers (as JNDI for instance)
   * cannot be selected.
   */
  public String [] getGroups();

  /**
   * Return the list of users found in this authentication provider for this group.
   */
  public String [] getUsers(String group);

  /**
   * Add this group to the provider.
   */
  public void addGroup(String group, String [] users);

  /**
   * Remove this group from the provider.
   */
  public void removeGroup(String group);

  /**
   * Update the list of users in this group on the provider.
   */
  public void modifyGroup(String group, String [] users);

}
