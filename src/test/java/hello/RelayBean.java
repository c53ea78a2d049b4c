package hello;
/**
 * Stateless session bean whose service-ref service/Hello names the client classes generated from
 * the WSDL of HelloPort (unknown when this is compiled, hence the reflection).
 */
public class RelayBean implements javax.ejb.SessionBean {
  public void ejbCreate() {}
  public String greet(String name) throws Exception {
    Object service = new javax.naming.InitialContext().lookup("java:comp/env/service/Hello");
    Object port = service.getClass().getMethod("getHelloPort").invoke(service);
    // the server's Axis port proxy, which passes the stub settings on
    ((zenvizo.server.resource.AxisStub) port).setTimeout(60000);
    return (String) port.getClass().getMethod("greet", String.class).invoke(port, name);
  }
  public void setSessionContext(javax.ejb.SessionContext c) {}
  public void ejbRemove() {}
  public void ejbActivate() {}
  public void ejbPassivate() {}
}
