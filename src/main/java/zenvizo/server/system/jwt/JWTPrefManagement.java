/*
 * Remote contract for saving and reading a preference list keyed by user name and connection name.
 */
package zenvizo.server.system.jwt;

import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.ejb.EJBObject;

public interface JWTPrefManagement extends EJBObject {

       void write(String userName,String cnx,ArrayList prefs) throws RemoteException;

       ArrayList read(String userName,String cnx) throws WrongArgumentException, RemoteException ;
}
