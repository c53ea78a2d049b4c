package hello;
/** Home of the bean-managed transaction bean of the test application. */
public interface WorkHome extends javax.ejb.EJBHome {
  Work create() throws javax.ejb.CreateException, java.rmi.RemoteException;
}
