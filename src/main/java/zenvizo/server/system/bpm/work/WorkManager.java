/*
 * Remote EJB contract for user and role lookup. It offers two ways to authenticate, by name and
 * password or by token, plus queries for roles, users and the users of each role.
 */
package zenvizo.server.system.bpm.work;

import java.rmi.RemoteException;
import java.security.cert.CertificateExpiredException;
import java.util.Map;

import javax.ejb.EJBObject;

public interface WorkManager extends EJBObject {

   public String authenticate(String user, String password) throws RemoteException, SecurityException;

   public String authenticate(String token) throws RemoteException, CertificateExpiredException;

   public String[] getRoles(String user) throws RemoteException;

   public String[] getUsers(String role) throws RemoteException;

   public String[] getRoles() throws RemoteException;

   public String[] getUsers() throws RemoteException;

   public Map getUsersByRole() throws RemoteException;

}
