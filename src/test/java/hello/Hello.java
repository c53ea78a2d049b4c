package hello;
/** Remote interface of the application bean that BootTest deploys. */
public interface Hello extends javax.ejb.EJBObject {
  String greet(String name) throws java.rmi.RemoteException;
  /** Creates an interval timer; the number of the bean's timers. */
  int repeat(long interval) throws java.rmi.RemoteException;
}
