/*
 * Holds one resource collection of a security constraint: a name plus the URL patterns and HTTP
 * methods it covers, stored and returned by reference through plain accessors.
 */
package zenvizo.server.deploy;

/**
 * Element in the SecurityConstraint class.
 */
public class WebResourceCollection extends Description {
  static final long serialVersionUID=-1325029469705981982L;
  String webResourceName;
  
  String[] urlPattern;
  String[] httpMethod;
  
  public void setWebResourceName(String v) {
    webResourceName = v;
  }
  public String getWebResourceName( ) {
    return webResourceName;
  }

  public void setUrlPattern(String[] v) {
    urlPattern = v;
  }
  public String[] getUrlPattern( ) {
    return urlPattern;
  }

  public void setHttpMethod(String[] v) {
    httpMethod = v;
  }
  public String[] getHttpMethod( ) {
    return httpMethod;
  }
}
