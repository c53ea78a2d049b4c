package hello;
/** Stateless session bean of the application that BootTest deploys. */
public class HelloBean implements javax.ejb.SessionBean, javax.ejb.TimedObject {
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
  public int repeat(long interval) {
    context.getTimerService().createTimer(interval, interval, null);
    return context.getTimerService().getTimers().size();
  }
  public void ejbTimeout(javax.ejb.Timer timer) {}
  public void setSessionContext(javax.ejb.SessionContext c) { context = c; }
  public void ejbRemove() {}
  public void ejbActivate() {}
  public void ejbPassivate() {}
}
