/*
 * Holds one JMS provider's deployment settings: its admin class, named connection factories,
 * destinations, config properties and auto-enable flag, plus transient runtime state that is not
 * serialized. Name lookups scan the factory and destination arrays in order. The
 * setConnectionFactory and setDestination methods merge runtime objects into one shared map.
 * equals compares name, auto-enable, admin class, property text and both arrays element by
 * element. clone deep-copies both arrays through their own clone methods.
 */
package zenvizo.server.deploy.runtime;

import java.util.HashMap;
import java.util.Map;

import zenvizo.server.deploy.ConfigProperty;

/**
 *Generic JMS support.
*/

public class Jms extends NamedDescription {

static final long serialVersionUID = -6885571939157575034L;  
 
String name;
String adminClass;
JmsConnectionFactory[] jmsConnectionFactory;
JmsDestination[] jmsDestination;
ConfigProperty[] configProperty;
boolean autoEnable=true;

/**
 * Transient, so after deserialization it can be null; setConnectionFactory and setDestination
 * recreate it before merging.
 */
public transient HashMap administeredObjects = new HashMap();
public transient String propString;
public transient boolean error;

public void setName(String d) {
  try { 
    // new String(null) throws NullPointerException, which is turned into IllegalArgumentException,
    // so a null name is rejected.
    name = new String(d);
  }
  catch(NullPointerException x) {
    throw new IllegalArgumentException("Name must not be null");
  }
}
public synchronized String getName() {
  // With no explicit name, the simple part of the admin class is used and stored, for example
  // a.b.Provider gives Provider. adminClass must then be set, because it is dereferenced here.
  if(name==null) {
    int idx = adminClass.lastIndexOf(".");
    if(idx != -1)
       name = adminClass.substring(idx+1);
    else
      name = adminClass;
  }
  return name; 
}

public void setAdminClass(String d) {
  try {
    adminClass = new String(d);
  } catch(NullPointerException x) {
    throw new IllegalArgumentException("adminClass must not be null");
  }
}
public String getAdminClass() { return adminClass; }
 
public void setJmsConnectionFactory(JmsConnectionFactory[] p) {
  jmsConnectionFactory = p;
}
public JmsConnectionFactory[] getJmsConnectionFactory() {
  return jmsConnectionFactory;
}
public JmsConnectionFactory getJmsConnectionFactory(String name) {
  if(jmsConnectionFactory != null) {
    // Returns the first factory whose name equals the argument, or null when the array is null or
    // nothing matches; the argument must be non-null since equals is called on it.
    for(int i=0; i<jmsConnectionFactory.length; i++) {
      if(name.equals(jmsConnectionFactory[i].getName())) {
	return jmsConnectionFactory[i];
      }
    }
  }
  return null;
}
public void setJmsDestination(JmsDestination[] p) {
  jmsDestination = p;
}
public JmsDestination[] getJmsDestination() {
  return jmsDestination;
}
public JmsDestination getJmsDestination(String name) {
  if(jmsDestination != null) {
    for(int i=0; i<jmsDestination.length; i++) {
      if(name.equals(jmsDestination[i].getName())) {
	return jmsDestination[i];
      }
    }
  }
  return null;
}
public void setConfigProperty(ConfigProperty[] p) {
  configProperty = p;
}
public ConfigProperty[] getConfigProperty() {
  return configProperty;
}
public void setAutoEnable(boolean how) { autoEnable = how; }
public boolean getAutoEnable() { return autoEnable; }

public void setConnectionFactory(Map cf) {
  if(administeredObjects == null)
    administeredObjects = new HashMap();
  // Entries are merged into one map shared with setDestination, so a key already present, from
  // either source, is replaced by the new value.
  administeredObjects.putAll(cf);
}

public void setDestination(Map dest) {
  if(administeredObjects == null)
    administeredObjects = new HashMap();
  administeredObjects.putAll(dest);
}
public Map getAdministeredObjects() {
  return administeredObjects;
}

public boolean equals(Object o) {
  if(o == null) return false;
  if(o instanceof Jms) {
    Jms jms = (Jms) o;
    // Order matters in the array comparisons below: the same elements in a different order make
    // the objects unequal, and a null array equals only a null array.
    if(!jms.getName().equals(getName()))
      return false;
    if(jms.getAutoEnable() != getAutoEnable())
      return false;
    if(!jms.getAdminClass().equals(getAdminClass()))
      return false;
    // Property text comes from getPropString, which yields an empty string when no properties are
    // set.
    if(!jms.getPropString().equals(getPropString()))
      return false;
    JmsConnectionFactory[] cf = jms.getJmsConnectionFactory();
    if(cf == null && this.jmsConnectionFactory != null)
      return false;
    if(cf != null && this.jmsConnectionFactory == null)
      return false;
    if(cf != null && this.jmsConnectionFactory != null) {
      if(cf.length != this.jmsConnectionFactory.length)
	return false;
      for(int i=0; i<cf.length; i++) {
	if(!cf[i].equals(this.jmsConnectionFactory[i]))
	  return false;
      }
    }
    JmsDestination[] dest = jms.getJmsDestination();
    if(dest == null && this.jmsDestination != null)
      return false;
    if(dest != null && this.jmsDestination == null)
      return false;
    if(dest != null && this.jmsDestination != null) {
      if(dest.length != this.jmsDestination.length)
	return false;
      for(int i=0; i<dest.length; i++) {
	if(!dest[i].equals(this.jmsDestination[i]))
	  return false;
      }
    }
    return true;
  }
  return false;
}

String getPropString() {
  // The property text is built once by PropertyComparator and then reused from propString.
  if(this.configProperty != null && propString == null) {
    propString = PropertyComparator.toString(configProperty);
  }
  if(this.configProperty == null) {
    return "";
  }
  return propString;
}
public void setError(boolean e) { error = e; }
public boolean getError() { return error; }

/**
 * Transient state is not copied: the copy starts with an empty administeredObjects map and error
 * false. Calling getName stores a derived name in the copy as an explicit one.
 */
public Object clone() { 
  Jms jms = new Jms();
  jms.setName(getName());
  jms.setAdminClass(getAdminClass());
  jms.setAutoEnable(getAutoEnable());
  if(jmsConnectionFactory != null) {
    JmsConnectionFactory[] jcf =
    new JmsConnectionFactory[jmsConnectionFactory.length];
    for(int i=0; i<jcf.length; i++) {
      jcf[i] = (JmsConnectionFactory) jmsConnectionFactory[i].clone();
    }
    jms.setJmsConnectionFactory(jcf);
  }
  if(jmsDestination != null) {
    JmsDestination[] jd = 
    new JmsDestination[jmsDestination.length];
    for(int i=0; i<jd.length; i++) {
      jd[i] =
      (JmsDestination) jmsDestination[i].clone();
    }
    jms.setJmsDestination(jd);
  }
  jms.setConfigProperty(ConfigProperty.arrayClone(getConfigProperty()));
  return jms;
}
}
