/*
 * Builds a LocalDeployment for in-process callers. The LocalHome base supplies a new object, which
 * is cast to LocalDeployment_LOCAL and initialized through ejbCreate before it is returned.
 */
package zenvizo.server.system.deploy;

import javax.ejb.CreateException;
import javax.ejb.EJBException;

import zenvizo.server.LocalHome;

public class LocalDeploymentHome_LOCAL extends LocalHome implements LocalDeploymentHome {       
  public  LocalDeployment create() throws CreateException {
    LocalDeployment_LOCAL localDeployment_LOCAL = null ;
    
    try{
      localDeployment_LOCAL = (LocalDeployment_LOCAL )this.createEJBObject() ;
      localDeployment_LOCAL.ejbCreate( ) ;
    }catch ( Exception e ) {
             // CreateException and EJBException pass through unchanged. Anything else, including a
             // ClassCastException from the cast above, is wrapped in an EJBException.
             if ( e instanceof javax.ejb.CreateException ) 
                 throw ( javax.ejb.CreateException ) e ;
             else if ( e instanceof EJBException  ) 
                 throw ( EJBException ) e ;
             else 
                 throw new javax.ejb.EJBException( e ) ;
    } 
    return localDeployment_LOCAL ; 
  }

}
