/*
 * Local home whose create yields a LocalZenvizoManagement or throws CreateException.
 */
package zenvizo.server.system.management;

public interface LocalZenvizoManagementHome extends javax.ejb.EJBLocalHome {
     public LocalZenvizoManagement create() throws javax.ejb.CreateException;
 
}
