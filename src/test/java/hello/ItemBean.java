/*
 * CMP entity bean used by the tests: ejbCreate stores the key and quantity, the finder hands the
 * key back, and expire schedules a one-shot timer whose timeout sets qty to 0.
 */
package hello;
/** CMP entity bean of the test application: its public fields are the row of table ITEMS. */
public class ItemBean implements javax.ejb.EntityBean, javax.ejb.TimedObject {
  javax.ejb.EntityContext context;
  public String id;
  public int qty;
  public byte[] tag;
  /**
   * Returns null because under CMP the container, not the bean, builds the primary key from the
   * persistent id field.
   */
  public String ejbCreate(String id, int qty) { this.id = id; this.qty = qty; return null; }
  public void ejbPostCreate(String id, int qty) {}
  public String ejbFindByPrimaryKey(String id) { return id; }
  public int getQty() { return qty; }
  public void setQty(int qty) { this.qty = qty; }
  public byte[] getTag() { return tag; }
  public void setTag(byte[] tag) { this.tag = tag; }
  public void expire(long delay) { context.getTimerService().createTimer(delay, null); }
  public void ejbTimeout(javax.ejb.Timer timer) { qty = 0; }
  public void setEntityContext(javax.ejb.EntityContext c) { context = c; }
  public void unsetEntityContext() {}
  public void ejbActivate() {}
  public void ejbPassivate() {}
  public void ejbLoad() {}
  public void ejbStore() {}
  public void ejbRemove() {}
}
