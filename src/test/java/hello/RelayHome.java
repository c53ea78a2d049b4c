package hello;
/** Home of the bean that calls the web service HelloPort through its service-ref. */
public interface RelayHome extends javax.ejb.EJBHome {
  Relay create() throws javax.ejb.CreateException, java.rmi.RemoteException;
}
