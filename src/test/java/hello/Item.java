package hello;
/** Remote interface of the CMP entity bean of the test application. */
public interface Item extends javax.ejb.EJBObject {
  int getQty() throws java.rmi.RemoteException;
  void setQty(int qty) throws java.rmi.RemoteException;
  byte[] getTag() throws java.rmi.RemoteException;
  void setTag(byte[] tag) throws java.rmi.RemoteException;
  void expire(long delay) throws java.rmi.RemoteException;
}
