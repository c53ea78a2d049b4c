package hello;
/** Stateless session bean of process Order: it accepts each suspension and change of state. */
public class OrderBean implements javax.ejb.SessionBean {
  public void ejbCreate() {}
  public boolean setSuspend(String sessid, boolean suspend, long until) { return true; }
  public boolean changeState(String sessid, int state) { return true; }
  public void setSessionContext(javax.ejb.SessionContext c) {}
  public void ejbRemove() {}
  public void ejbActivate() {}
  public void ejbPassivate() {}
}
