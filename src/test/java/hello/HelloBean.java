package hello;
/** Stateless session bean of the application that BootTest deploys. */
public class HelloBean implements javax.ejb.SessionBean {
  public void ejbCreate() {}
  public String greet(String name) { return "Hello " + name; }
  public void setSessionContext(javax.ejb.SessionContext c) {}
  public void ejbRemove() {}
  public void ejbActivate() {}
  public void ejbPassivate() {}
}
