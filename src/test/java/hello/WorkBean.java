package hello;
/** Stateless session bean with bean-managed transactions: run begins one and commits it. */
public class WorkBean implements javax.ejb.SessionBean {
  javax.ejb.SessionContext context;
  public void ejbCreate() {}
  /** The status of the transaction it began. */
  public int run() throws Exception {
    javax.transaction.UserTransaction ut = context.getUserTransaction();
    ut.begin();
    int status = ut.getStatus();
    ut.commit();
    return status;
  }
  public void setSessionContext(javax.ejb.SessionContext c) { context = c; }
  public void ejbRemove() {}
  public void ejbActivate() {}
  public void ejbPassivate() {}
}
