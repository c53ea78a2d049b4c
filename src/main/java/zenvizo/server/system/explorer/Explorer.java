/*
 * Declares five remote operations, each taking only String parameters. One returns a File array,
 * one returns a String array built from a host name and a date, and three return a single String
 * from a url plus further settings.
 */
package zenvizo.server.system.explorer;

import java.io.File;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.resource.ResourceException;

public interface Explorer extends EJBObject {
  	
  	public File[] ListeRepertoireFile(String url,String chaine,String format,String calcul, String colonneMul, String colonne) throws RemoteException,javax.resource.ResourceException  ;

  	public String ContenuFichierAvecSans(String url,String file,String ligneDepart,String ligneFin, String colonneMul, String Delimiteur, String densite) throws RemoteException,javax.resource.ResourceException  ;
	
  	public String ContenuFichier(String url) throws RemoteException,javax.resource.ResourceException  ;
	
  	public String[] ListeQueueDestination(String hostName, String currentDate) throws RemoteException,javax.resource.ResourceException  ;
	
  	public String NombreLignesDuFichier(String url) throws RemoteException,javax.resource.ResourceException  ;
}
