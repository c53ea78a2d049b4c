/*
 * Creates Explorer objects for remote callers. The JrmpHome base supplies the object, ejbCreate
 * initializes it, and export is called on it, in that order.
 */
package zenvizo.server.system.explorer;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;

import zenvizo.server.JrmpHome;
import zenvizo.server.ObjectHandle;

public  class ExplorerHome_JRMP extends JrmpHome implements ExplorerHome, ObjectHandle {

	public Explorer create() throws CreateException,RemoteException {
  	  Explorer_JRMP zenvizoExplorer_JRMP = null ;
  	  
  	  try{
  	    zenvizoExplorer_JRMP = (Explorer_JRMP )this.createEJBObject() ;  	    
  	    zenvizoExplorer_JRMP.ejbCreate( ) ;
  	    // export runs only after ejbCreate returns normally, so an object whose creation failed
  	    // never reaches export.
  	    export(zenvizoExplorer_JRMP) ;
  	    
  	  }catch ( Exception e ) {
               // CreateException, RemoteException and EJBException keep their type. Anything else
               // becomes an EJBException, which keeps create within its declared exceptions.
               if ( e instanceof javax.ejb.CreateException   ) 
                   throw ( javax.ejb.CreateException ) e ;
               else if ( e instanceof RemoteException    ) 
                   throw ( RemoteException ) e ;
               else if ( e instanceof EJBException    ) 
                   throw ( EJBException ) e ;
               else 
                   	throw new javax.ejb.EJBException( e ) ;
        } 
        return zenvizoExplorer_JRMP ; 
  	}
  
}
