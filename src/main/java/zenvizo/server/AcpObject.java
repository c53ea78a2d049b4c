package zenvizo.server;

import javax.ejb.EJBContext;

public interface AcpObject
{
   /**
    * AcpService finds execute(Conversation) on the container target by reflection.
    */
   public void execute(Conversation conversation)
      throws ExecutionException;

   /**
    * Sets a reference to the enterprise bean's EJBContext object.
    */
   public void setEJBContext(EJBContext context)
      throws ExecutionException;

}
