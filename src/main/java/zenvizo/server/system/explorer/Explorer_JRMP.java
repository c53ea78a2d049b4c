/*
 * Explorer implementation with no file logic of its own. Each method packs its arguments, in
 * parameter order, into an Object array, names itself with a signature string, hands both to the
 * inherited execute, and casts what comes back. ejbCreate takes the same path with no arguments
 * and is called by ExplorerHome_JRMP before export. Every method filters exceptions the same way:
 * declared types and EJBException pass through, and anything else is wrapped in EJBException.
 */
package zenvizo.server.system.explorer;

import java.io.File;
import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.resource.ResourceException;

import zenvizo.server.JrmpExecution;

	public class Explorer_JRMP extends JrmpExecution implements Explorer {
		
	 public File[] ListeRepertoireFile(String url, String chaine, String format, String calcul, String colonneMul, String colonne)throws RemoteException,javax.resource.ResourceException  {
	 	// The signature spells out the method name and fully qualified parameter types. Since
	 	// execute receives nothing else about the call, the signature and the array order must
	 	// change together with the parameter list.
	 	String forSignature = "ListeRepertoireFile(java.lang.String,java.lang.String,java.lang.String,java.lang.String,java.lang.String,java.lang.String)" ;
	 	// Six slots, one per parameter, in declaration order: url goes to index 0 and colonne to
	 	// index 5.
	 	Object forTransaction[] = new Object[6];
	 	forTransaction[0] = url;	 			 		 	
	 	forTransaction[1] = chaine;
	 	forTransaction[2] = format;
	 	forTransaction[3] = calcul;
	 	forTransaction[4] = colonneMul;
	 	forTransaction[5] = colonne;
	 		  	  
	 	Object result = null ;  	
	 	
	 	try{
	     	// The File[] cast sits inside the try, so a result of another type raises a
	     	// ClassCastException that is caught below and wrapped in EJBException.
	     	result = (File[])execute(forSignature, forTransaction);
	 	}catch(Exception e) {
             // RemoteException and ResourceException are declared, and EJBException is unchecked,
             // so all three are kept. Anything else is wrapped so the method stays within its
             // throws clause.
             if ( e instanceof RemoteException  ) 
                 throw ( RemoteException ) e ;
                else if ( e instanceof javax.resource.ResourceException  ) 
                 throw ( javax.resource.ResourceException ) e ;
             else if ( e instanceof EJBException  ) 
                 throw ( EJBException ) e ;
             else 
                 throw new javax.ejb.EJBException( e ) ;
	 	}
	 	
	 	return (File[])result ; 
	 }
    
	 public String ContenuFichierAvecSans(String url, String file, String ligneDepart, String ligneFin, String colonneMul, String Delimiteur, String densite)throws RemoteException,javax.resource.ResourceException  {
		 	String forSignature = "ContenuFichierAvecSans(java.lang.String,java.lang.String,java.lang.String,java.lang.String,java.lang.String,java.lang.String,java.lang.String)" ;
		 	// Seven slots, with url at index 0 through densite at index 6.
		 	Object forTransaction[] = new Object[7];
		 	forTransaction[0] = url;	 			 		 	
		 	forTransaction[1] = file;
		 	forTransaction[2] = ligneDepart;
		 	forTransaction[3] = ligneFin;
		 	forTransaction[4] = colonneMul;
		 	forTransaction[5] = Delimiteur;
		 	forTransaction[6] = densite;
		 		  	  
		 	Object result = null ;  	
		 	
		 	try{
		     	result = execute(forSignature, forTransaction);
		 	}catch(Exception e) {
	            if ( e instanceof RemoteException  ) 
	                throw ( RemoteException ) e ;
	               else if ( e instanceof javax.resource.ResourceException  ) 
	                throw ( javax.resource.ResourceException ) e ;
	            else if ( e instanceof EJBException  ) 
	                throw ( EJBException ) e ;
	            else 
	                throw new javax.ejb.EJBException( e ) ;
		 	}
		 	
		 	// Here the cast is outside the try, so a non-String result escapes as a bare
		 	// ClassCastException rather than an EJBException.
		 	return (String)result ; 
	}
	
	public String ContenuFichier(String url)throws RemoteException,javax.resource.ResourceException  {
		String forSignature = "ContenuFichier(java.lang.String)" ;
	 	Object forTransaction[] = new Object[1];
	 	forTransaction[0] = url;	 			 		 	
	 		  	  
	 	Object result = null ;  	
	 	
	 	try{
	     	result = execute(forSignature, forTransaction);
	 	}catch(Exception e) {
             if ( e instanceof RemoteException  ) 
                 throw ( RemoteException ) e ;
                else if ( e instanceof javax.resource.ResourceException  ) 
                 throw ( javax.resource.ResourceException ) e ;
             else if ( e instanceof EJBException  ) 
                 throw ( EJBException ) e ;
             else 
                 throw new javax.ejb.EJBException( e ) ;
	 	}
	 	
	 	return (String)result ; 
	 }
	
	public String[] ListeQueueDestination(String hostName, String currentDate) throws RemoteException,javax.resource.ResourceException  {
		 	String forSignature = "ListeQueueDestination(java.lang.String,java.lang.String)" ;
		 	Object forTransaction[] = new Object[2];
		 	forTransaction[0] = hostName;	 			 		 	
		 	forTransaction[1] = currentDate;		 		  	  
		 	Object result = null ;  	
		 	
		 	try{
		     	// As in ListeRepertoireFile, the String[] cast is inside the try, so a mismatched
		     	// result ends up wrapped in EJBException.
		     	result = (String[])execute(forSignature, forTransaction);
		 	}catch(Exception e) {
	            if ( e instanceof RemoteException  ) 
	                 throw ( RemoteException ) e ;
	               else if ( e instanceof javax.resource.ResourceException  ) 
	                 throw ( javax.resource.ResourceException ) e ;
	            else if ( e instanceof EJBException  ) 
	                 throw ( EJBException ) e ;
	            else 
	                 throw new javax.ejb.EJBException( e ) ;
		 	}
		 	
		 	return (String[])result ; 
		 }
	 
	public String NombreLignesDuFichier(String url)throws RemoteException,javax.resource.ResourceException  {
		String forSignature = "NombreLignesDuFichier(java.lang.String)" ;
	 	Object forTransaction[] = new Object[1];
	 	forTransaction[0] = url;	 			 		 	
	 		  	  
	 	Object result = null ;  	
	 	
	 	try{
	     	result = execute(forSignature, forTransaction);
	 	}catch(Exception e) {
             if ( e instanceof RemoteException  ) 
                 throw ( RemoteException ) e ;
                else if ( e instanceof javax.resource.ResourceException  ) 
                	throw ( javax.resource.ResourceException ) e ;
             else if ( e instanceof EJBException  ) 
                 throw ( EJBException ) e ;
             else 
                 throw new javax.ejb.EJBException( e ) ;
	 	}
	 	
	 	// The cast outside the try lets a mismatched result type escape unwrapped, unlike the
	 	// array-returning methods.
	 	return (String)result ; 
	 }

	public Explorer ejbCreate() throws CreateException,RemoteException {
		String forSignature = "ejbCreate()" ;

		Object result = null ;

		try{
			// There are no arguments, so the argument slot receives a null array rather than an
			// empty one.
			result = execute(forSignature,(Object[]) null);			
		}catch(Exception e) {
            // CreateException is checked first, so creation failures keep their type up to
            // ExplorerHome_JRMP.create, which rethrows them unchanged.
            if ( e instanceof javax.ejb.CreateException  ) 
                throw ( javax.ejb.CreateException ) e ;
            else if ( e instanceof RemoteException  ) 
                throw ( RemoteException ) e ;
            else if ( e instanceof EJBException  ) 
                throw ( EJBException ) e ;
            else 
                throw new javax.ejb.EJBException( e ) ;
		}	 			
		// The result is cast to Explorer, but ExplorerHome_JRMP.create ignores it and returns the
		// object it created instead.
		return (Explorer)result ;
	}
	
}
