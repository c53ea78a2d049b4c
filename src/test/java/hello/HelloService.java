package hello;
/** Service endpoint interface of the bean Hello, published as the web service HelloPort. */
public interface HelloService extends java.rmi.Remote {
  String greet(String name) throws java.rmi.RemoteException;
}
