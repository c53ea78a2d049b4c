/*
 * Describes one JMS connection factory entry by name, type and config properties; setType only
 * accepts the fixed supportedTypes list. equals compares the cached toString text
 * type:name:properties, which is rebuilt after the name, type or properties setter runs.
 * autoEnable is not part of that text, so it does not affect equality.
 */
package zenvizo.server.deploy.runtime;

import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.Description;

public class JmsConnectionFactory extends Description {

static final long serialVersionUID = 8544483895488782126L;

/**
 * The only values setType accepts; matching is exact and case-sensitive.
 */
public static final String[] supportedTypes = {
        "javax.jms.ConnectionFactory",
	"javax.jms.XAConnectionFactory",
	"javax.jms.QueueConnectionFactory",
	"javax.jms.XAQueueConnectionFactory",
	"javax.jms.TopicConnectionFactory",
	"javax.jms.XATopicConnectionFactory",
	};

String name;
String type;
ConfigProperty[] configProperty;
 
public transient String toStringResult, propString;
public JmsConnectionFactory() { }

boolean autoEnable=true;

public void setName(String d) {
  try { 
    name = new String(d);
    toStringResult = null;
  }
  catch(NullPointerException x) {
    throw new IllegalArgumentException("Name must not be null");
  }
}
public String getName() { return name; }

public void setType(String d) {
  // A null or unlisted value matches nothing and raises IllegalArgumentException carrying the
  // value.
  for(int i=0; i<supportedTypes.length; i++) {
    if(supportedTypes[i].equals(d)) {
      type = supportedTypes[i];
      toStringResult = null;
      return;
    }
  }
  throw new IllegalArgumentException("Unsupported type : " + d);
}
public String getType() { return type; }
 
public void setConfigProperty(ConfigProperty[] p) {
  configProperty = p;
  // Both caches are cleared so the next toString picks up the new property text.
  propString = null;
  toStringResult = null;
}
public ConfigProperty[] getConfigProperty() {
  return configProperty;
}

public boolean equals(Object o) {
  if(o == null) return false;
  if(o instanceof JmsConnectionFactory) {
    JmsConnectionFactory cf = (JmsConnectionFactory) o;
    // Equality is decided entirely by the toString text, so autoEnable is ignored.
    return cf.toString().equals(toString());
  }
  return false;
}

public void setAutoEnable(boolean how) { autoEnable = how; }
public boolean getAutoEnable() { return autoEnable; }

String getPropString() {
  if(this.configProperty != null && propString == null) {
    propString = PropertyComparator.toString(configProperty);
  }
  if(this.configProperty == null) {
    return "";
  }
  return propString;
}
/**
 * Built once and cached until a setter changes a field. For example,
 * javax.jms.QueueConnectionFactory:qcf: followed by the property text.
 */
public String toString() {
  if(toStringResult == null) {
    // String.valueOf makes a null type print as "null" instead of throwing.
    StringBuffer sb = new StringBuffer(String.valueOf(type));
    sb.append(':').append(name).append(':').append(getPropString());
    toStringResult = sb.toString();
  }
  return toStringResult;
}

public Object clone() {
  JmsConnectionFactory jcf= new JmsConnectionFactory();
  jcf.setName(getName());
  // setType and setName re-validate, so cloning requires a name and a supported type to be set;
  // otherwise IllegalArgumentException is raised.
  jcf.setType(getType());
  jcf.setAutoEnable(getAutoEnable());
  jcf.setConfigProperty(ConfigProperty.arrayClone(getConfigProperty()));
  return jcf;
}
}
