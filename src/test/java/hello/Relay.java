package hello;
/** Remote interface of the bean that calls the web service HelloPort through its service-ref. */
public interface Relay extends javax.ejb.EJBObject {
  String greet(String name) throws java.rmi.RemoteException;
}
