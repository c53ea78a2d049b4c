/*
 * Pairs a service name with a method name and compares instances by both values.
 */
package zenvizo.server.deploy.runtime;

import java.io.Serializable;
import java.util.Objects;

/**
 * Maps a call to a service name and method.
 */
public class CallMapping implements Serializable {

  static final long serialVersionUID=2106214296105912331L;
  
  String serviceName;
  String method;

  public void setServiceName( String d ) {
    // Copies the argument; a null argument throws NullPointerException.
    serviceName = new String( d );
  }
  public String getServiceName( ) {
    return serviceName;
  }
  public void setMethod( String d ) {
    method = d;
  }
  public String getMethod( ) {
    return method;
  }

  public boolean equals( Object o ) {
    if( o == null ) {
      return false;
    }
    if( ! (o instanceof CallMapping) ) {
      return false;
    }
    CallMapping cm = (CallMapping) o;
    // A null field on this side throws inside the try. The exception is caught and the result is
    // reported as not equal.
    try {
      if( ! serviceName.equals( cm.getServiceName() ) ) {
        return false;
      }
      return method.equals( cm.getMethod() );
    } catch( Exception x ) {
      return false;
    }
  }

  public int hashCode( ) {
    // Hashes the same two fields that equals compares, so equal mappings get equal hashes.
    return Objects.hash( serviceName, method );
  }
}
