package hello;
/** Stateless session bean of the application that BootTest deploys. */
public class HelloBean implements javax.ejb.SessionBean {
  javax.ejb.SessionContext context;
  public void ejbCreate() {}
  public String greet(String name) {
    try {
      // called as the web service HelloPort: the greeting its handler GreetingHandler set
      Object greeting = context.getMessageContext().getProperty("hello.greeting");
      if (greeting != null) return greeting + " " + name;
    } catch (IllegalStateException x) {
    }
    return "Hello " + name;
  }
  public void setSessionContext(javax.ejb.SessionContext c) { context = c; }
  public void ejbRemove() {}
  public void ejbActivate() {}
  public void ejbPassivate() {}
}
