/*
 * Contract for stepping through the items of a replaceable message.
 */
package zenvizo.server.system.data;

public interface MessageIterator
{
   public void setMessage(Object msg);
   public boolean hasNext();
   public Object next();
}
