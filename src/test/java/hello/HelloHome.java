package hello;
/** Home of the application bean that BootTest deploys. */
public interface HelloHome extends javax.ejb.EJBHome {
  Hello create() throws javax.ejb.CreateException, java.rmi.RemoteException;
}
