/*
 * Contract for splitting a replaceable message into tokens.
 */
package zenvizo.server.system.data;

public interface MessageTokenizer
{
   public void setMessage(Object msg);
   public boolean hasMoreTokens();
   public Object nextToken();
}
