package zenvizo.server;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;

public class MessageContextHandler extends BasicHandler
{
   private static ThreadLocal messageContext = new ThreadLocal();
   
   public void invoke(MessageContext context)
      throws AxisFault
   {
      JaxrpcMessageContext mc = new JaxrpcMessageContext(context);
      // Stores the wrapped Axis context for the current thread only. Other threads see their own
      // value.
      messageContext.set(mc);
   }
   
   /** 
    * Called before the service.
    * @return Message context interface (JAX-RPC)
    */
   public static javax.xml.rpc.handler.MessageContext getMessageContext()
   {
      // Returns null if invoke() has not run on this thread since the last update.
      Object mc = messageContext.get();
      return (javax.xml.rpc.handler.MessageContext) mc;
   }
   
   /** 
    * Updates and unset the message context after service execution.
    * The caller service has obtained the context with <code>getMessageContext</code>.
    * @param context JAX-RPC message context.
    */
   public static void updateMessageContext(JaxrpcMessageContext context)
   {
      // invoke() must have run on this thread first, since the initial context supplies the Axis
      // context.
      JaxrpcMessageContext initial = (JaxrpcMessageContext)messageContext.get();
      
      // Update the axis context with the request service message context
      context.updateMessageContext(initial.getAxisMessageContext());
      
      // Unset for future service call
      messageContext.set(null);
   }
      
}
