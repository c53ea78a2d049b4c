/*
 * Builds a LocalZenvizoManagement_LOCAL with createEJBObject, runs its ejbCreate and returns it.
 * CreateException and EJBException pass through unchanged.
 */
package zenvizo.server.system.management;

import zenvizo.server.LocalHome;

public class LocalZenvizoManagementHome_LOCAL extends LocalHome implements LocalZenvizoManagementHome {

    public LocalZenvizoManagement create()
        throws javax.ejb.CreateException  { 
			
        try {
            LocalZenvizoManagement_LOCAL bean = (LocalZenvizoManagement_LOCAL)createEJBObject();
            bean.ejbCreate();
            return bean;
        } catch (javax.ejb.CreateException e) {
            throw e;
        } catch (javax.ejb.EJBException e) {
            throw e;
        } catch (Exception e) {
            throw new javax.ejb.EJBException(e);
        }
    }  


}
