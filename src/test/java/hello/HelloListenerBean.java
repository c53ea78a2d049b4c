package hello;
/** Message-driven bean of the test application, on the file broker's topic1. */
public class HelloListenerBean implements javax.ejb.MessageDrivenBean, javax.jms.MessageListener {
  public void ejbCreate() {}
  public void onMessage(javax.jms.Message m) {}
  public void setMessageDrivenContext(javax.ejb.MessageDrivenContext c) {}
  public void ejbRemove() {}
}
