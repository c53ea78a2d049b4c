/*
 * Naming Reference that carries, besides the standard class name, address and factory, the
 * deployment's local bean entry and a class loader given at construction.
 */
package zenvizo.server.resource;

import javax.naming.RefAddr;
import javax.naming.Reference;

import zenvizo.server.deploy.EjbLocalRef;
import zenvizo.util.LogRecord;

public class LocalEjbReference extends Reference {

  protected EjbLocalRef ejbRef;
  ClassLoader classLoader;
  Class home;
  Class remote;
  boolean session;

  public LocalEjbReference(String className, RefAddr addr,
          String factory, String factoryLocation,
          EjbLocalRef ref, ClassLoader cl) {
    super(className, addr, factory, factoryLocation);
    ejbRef = ref;
    classLoader = cl;
  }
  
  public EjbLocalRef getEjbLocalRef() {
    return ejbRef;
  }
  
  void checkBean(Object obj)
  throws Exception {
  }
  private String getLocalized(String key) {
    return LogRecord.getServerString(key);
  }
  
}
