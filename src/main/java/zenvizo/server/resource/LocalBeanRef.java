/*
 * Builds a naming Reference for a local enterprise bean reference and binds it into a context. The
 * reference names the local home interface as its class and carries one address whose type is the
 * given url and whose content is the ref name. It also names JNDIObjectFactory as the factory and
 * keeps the deployment entry and class loader.
 */
package zenvizo.server.resource;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

import zenvizo.server.NameBind;
import zenvizo.server.deploy.EjbLocalRef;

public class LocalBeanRef implements Referenceable {

  Reference reference;
  String jndi;

  
  public LocalBeanRef(String url, EjbLocalRef ref,
          ClassLoader cl)
  throws NamingException {
    jndi = ref.getEjbRefName();
    StringRefAddr rad = new StringRefAddr(url, jndi);
    String objFact = JNDIObjectFactory.class.getName();
    reference = new LocalEjbReference(ref.getLocalHome(),//interface classname
                                      rad,// addr for resolve jndi
                                      objFact, // object factory for resolve
                                      null,
                                      ref, cl);
  }
  
  public Reference getReference() 
  throws NamingException {
    return reference;
  }
  
  /**
   * Binds under the ref name parsed into a naming path, with this Referenceable as the bound
   * object.
   */
  public void bind(Context ctx)
  throws NamingException {
      NameBind.addBinding(ctx, Environment.parse(jndi), this);
  }
  
}
