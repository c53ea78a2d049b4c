package hello;
/**
 * JAX-RPC handler of the web service HelloPort: puts its init-param greeting on the message
 * context of each request, where HelloBean finds it.
 */
public class GreetingHandler extends javax.xml.rpc.handler.GenericHandler {
  String greeting;
  public void init(javax.xml.rpc.handler.HandlerInfo info) { greeting = (String) info.getHandlerConfig().get("greeting"); }
  public boolean handleRequest(javax.xml.rpc.handler.MessageContext mc) {
    mc.setProperty("hello.greeting", greeting);
    return true;
  }
  public javax.xml.namespace.QName[] getHeaders() { return new javax.xml.namespace.QName[0]; }
}
