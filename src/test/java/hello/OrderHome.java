package hello;
/** Home of the process bean of process Order. */
public interface OrderHome extends javax.ejb.EJBHome {
  Order create() throws javax.ejb.CreateException, java.rmi.RemoteException;
}
