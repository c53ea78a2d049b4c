package hello;
/** Home of the CMP entity bean of the test application. */
public interface ItemHome extends javax.ejb.EJBHome {
  Item create(String id, int qty) throws javax.ejb.CreateException, java.rmi.RemoteException;
  Item findByPrimaryKey(String id) throws javax.ejb.FinderException, java.rmi.RemoteException;
}
