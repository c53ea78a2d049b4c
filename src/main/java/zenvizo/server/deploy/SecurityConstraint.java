/*
 * Groups an array of web resource collections with one auth constraint. Both setters keep the
 * caller's objects by reference, and the getters hand those same objects back.
 */
package zenvizo.server.deploy;

import java.io.Serializable;

public class SecurityConstraint implements Serializable {
  
  WebResourceCollection[] webResourceCollection;
  AuthConstraint authConstraint;
  
  public void setWebResourceCollection(WebResourceCollection[] wc) {
    this.webResourceCollection = wc;
  }
  
  public WebResourceCollection[] getWebResourceCollection() {
    return this.webResourceCollection;
  }
  
  public void setAuthConstraint(AuthConstraint ac) {
    this.authConstraint = ac;
  }
  
  public AuthConstraint getAuthConstraint() {
    return this.authConstraint;
  }
  
}
