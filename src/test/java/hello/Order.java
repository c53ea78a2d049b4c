package hello;
/** Remote interface of the process bean of process Order, which the BPM work console calls. */
public interface Order extends javax.ejb.EJBObject {
  boolean setSuspend(String sessid, boolean suspend, long until) throws java.rmi.RemoteException;
  boolean changeState(String sessid, int state) throws java.rmi.RemoteException;
}
