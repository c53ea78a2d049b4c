/*
 * Carries a resource adapter's settings: six class and interface name strings, a transaction
 * support string, a Boolean reauthentication flag, and arrays of config properties, security
 * permissions and authentication mechanisms. It also holds optional inbound and outbound sections.
 * Callers fill it through setters and read it back through getters. clone builds a fresh instance,
 * copying the strings through the setters and cloning each array element and both sections. The
 * Boolean is passed across as the same object.
 */
package zenvizo.server.deploy;

import java.io.Serializable;

public class Resourceadapter implements Serializable {
  
  static final long serialVersionUID = -2723455224485717962L;
  
  /**
   * Each string setter stores a new String built from its argument rather than the argument
   * itself.
   */
  String
    managedconnectionfactoryClass,
    connectionfactoryInterface,
    connectionfactoryImplClass,
    connectionInterface,
    connectionImplClass,
    transactionSupport,
    resourceadapterClass;
    
  /**
   * Arrays and both sections are stored and returned by reference by their setters and getters;
   * only clone copies them.
   */
  ConfigProperty[] configProperty;
  SecurityPermission[] securityPermission;
  AuthenticationMechanism[] authenticationMechanism;
  /**
   * Boxed, so it may be null; clone hands the same Boolean instance to the copy.
   */
  Boolean reauthenticationSupport;
  InboundResourceadapter inboundResourceadapter;
  OutboundResourceadapter outboundResourceadapter;
  
  public void setManagedconnectionfactoryClass(String d) {
    try {
      // On null, new String throws and the catch clears the field, so passing null resets the
      // value.
      this.managedconnectionfactoryClass = new String(d);
    } catch(NullPointerException nex) { this.managedconnectionfactoryClass = null; }
  }
  
  public String getManagedconnectionfactoryClass() { 
    return managedconnectionfactoryClass; 
  }
  
  public void setConnectionfactoryInterface(String d) {
    try {
      this.connectionfactoryInterface = new String(d);
    } catch(NullPointerException nex) { this.connectionfactoryInterface = null; }
  }
  
  public String getConnectionfactoryInterface() { 
    return connectionfactoryInterface;
  }
  
  public void setConnectionfactoryImplClass(String d) {
    try {
      this.connectionfactoryImplClass = new String(d);
    } catch(NullPointerException nex) { this.connectionfactoryImplClass = null; }
  }
  
  public String getConnectionfactoryImplClass() { 
    return connectionfactoryImplClass;
  }
  
  /**
   * Unlike the other string setters, this one swallows a null argument without clearing, so the
   * previous class name stays.
   */
  public void setResourceadapterClass(String d) {
    try {
      this.resourceadapterClass = new String(d);
    } catch(NullPointerException nex) {}
  }
  
  public String getResourceadapterClass() { 
    return resourceadapterClass;
  }
  
  public void setConnectionInterface(String d) {
    try {
      this.connectionInterface = new String(d);
    } catch(NullPointerException nex) { this.connectionInterface = null; }
  }
  
  public String getConnectionInterface() { 
    return connectionInterface;
  }
  
  public void setConnectionImplClass(String d) {
    try {
      this.connectionImplClass = new String(d);
    } catch(NullPointerException nex) { this.connectionImplClass = null; }
  }
  
  public String getConnectionImplClass() { 
    return connectionImplClass;
  }
  
  public void setTransactionSupport(String d) {
    try {
      this.transactionSupport = new String(d);
    } catch(NullPointerException nex) { this.transactionSupport = null; }
  }
  
  public String getTransactionSupport() { 
    return transactionSupport;
  }
  
  public void setConfigProperty(ConfigProperty[] p) {
    this.configProperty = p;
  }
  
  public ConfigProperty[] getConfigProperty() {
    return configProperty;
  }
  
  public void setSecurityPermission(SecurityPermission[] p) {
    this.securityPermission = p;
  }
  
  public SecurityPermission[] getSecurityPermission() {
    return securityPermission;
  }
  
  public void setReauthenticationSupport(Boolean p) {
    this.reauthenticationSupport = p;
  }
  
  public Boolean getReauthenticationSupport() {
    return reauthenticationSupport;
  }
  
  public void setAuthenticationMechanism(AuthenticationMechanism[] mech) {
    this.authenticationMechanism = mech;
  }
  
  public AuthenticationMechanism[] getAuthenticationMechanism() {
    return authenticationMechanism;
  }
  
  public void setInboundResourceadapter(InboundResourceadapter v) {
    this.inboundResourceadapter = v;
  }
  
  public InboundResourceadapter getInboundResourceadapter() {
    return inboundResourceadapter;
  }
  
  public void setOutboundResourceadapter(OutboundResourceadapter v) {
    this.outboundResourceadapter = v;
  }
  
  public OutboundResourceadapter getOutboundResourceadapter() {
    return outboundResourceadapter;
  }
  
  public Object clone() {
    Resourceadapter ra = new Resourceadapter();
    // Setters on the fresh instance turn null strings into null fields, so unset values stay
    // unset.
    ra.setManagedconnectionfactoryClass(
      getManagedconnectionfactoryClass());
    ra.setConnectionfactoryInterface(getConnectionfactoryInterface());
    ra.setConnectionfactoryImplClass(getConnectionfactoryImplClass());
    ra.setConnectionInterface(getConnectionInterface());
    ra.setConnectionImplClass(getConnectionImplClass());
    ra.setTransactionSupport(getTransactionSupport());
    ra.setResourceadapterClass(getResourceadapterClass());
    ra.setReauthenticationSupport(getReauthenticationSupport());
    ConfigProperty[] cp = getConfigProperty();
    if (cp != null) {
      // Each element is cloned into a new array of the same length; for example, three config
      // properties give a new array holding three clones.
      ConfigProperty[] newCp = new ConfigProperty[cp.length];
      for (int i = 0; i < cp.length; i++)
        newCp[i] = (ConfigProperty)cp[i].clone();
      ra.setConfigProperty(newCp);
    }
    SecurityPermission[] sp = getSecurityPermission();
    if (sp != null) {
      SecurityPermission[] newSp = new SecurityPermission[sp.length];
      for (int i = 0; i < sp.length; i++)
        newSp[i] = (SecurityPermission)sp[i].clone();
      ra.setSecurityPermission(newSp);
    }
    AuthenticationMechanism[] am = getAuthenticationMechanism();
    if (am != null) {
      AuthenticationMechanism[] newAm = new AuthenticationMechanism[am.length];
      for (int i = 0; i < am.length; i++)
        newAm[i] = (AuthenticationMechanism)am[i].clone();
      ra.setAuthenticationMechanism(newAm);
    }
    // Sections are cloned only when present; a null section stays null in the copy.
    if (this.outboundResourceadapter != null)
      ra.setOutboundResourceadapter(
        (OutboundResourceadapter)this.outboundResourceadapter.clone());
    if (this.inboundResourceadapter != null)
        ra.setInboundResourceadapter(
          (InboundResourceadapter)this.inboundResourceadapter.clone());    
    return ra;
  }
  
}
