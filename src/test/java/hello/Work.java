package hello;
/** Remote interface of the bean-managed transaction bean of the test application. */
public interface Work extends javax.ejb.EJBObject {
  int run() throws java.rmi.RemoteException;
}
