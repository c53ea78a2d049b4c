/*
 * Describes an EJB jar: its enterprise beans, client jar name and a transient specification
 * version that starts as 2.0. Installing beans through setEnterpriseBeans links every session,
 * entity and message-driven bean back to this jar via setJar, while unlink releases session and
 * entity beans and drops the class loader. Lookups search the bean arrays by EJB name.
 * forceSpecVersion lets each bean adapt first, then moves icon data between the 2.0 and 2.1
 * layouts.
 */
package zenvizo.server.deploy;

/**
 * EJB deployment descriptor class (standard part or container)
 */
public class EjbJar extends Jar
{
  static final long serialVersionUID = -7707178163369184666L;
  EnterpriseBeans enterpriseBeans;
  public transient String specificationVersion = "2.0";
  String ejbClientJar;

  public void setEnterpriseBeans (EnterpriseBeans eb)
  {
    // setJar reads the beans at once, so the argument must be non-null.
    enterpriseBeans = eb;
    setJar ();
  }
  
  public EnterpriseBeans getEnterpriseBeans ()
  {
    return enterpriseBeans;
  }
  
  public void setSpecificationVersion (String v)
  {
    specificationVersion = v;
  }
  
  public String getSpecificationVersion ()
  {
    return specificationVersion;
  }
  
  public void setEjbClientJar (String v)
  {
    ejbClientJar = v;
  }
  
  public String getEjbClientJar ()
  {
    return ejbClientJar;
  }
  
  public Bean getEjb (String name)
  {
    // Session beans are searched before entity beans and the first name match wins; message-driven
    // beans are found only through getMessageDriven. enterpriseBeans must already be set.
    Session[] sb = enterpriseBeans.getSession ();
    if (sb != null) {
      for (int i = 0; i < sb.length; i++) {
        if (sb[i].getEjbName ().equals (name))
          return sb[i];
      }
    }
    Entity[] eb = enterpriseBeans.getEntity ();
    if (eb != null) {
      for (int i = 0; i < eb.length; i++) {
        if (eb[i].getEjbName ().equals (name))
          return eb[i];
      }
    }
    return null;
  }
  
  public MessageDriven getMessageDriven (String name)
  {
    MessageDriven[] md = enterpriseBeans.getMessageDriven ();
    if (md != null) {
      for (int i = 0; i < md.length; i++) {
        if (md[i].getEjbName ().equals (name))
          return md[i];
      }
    }
    return null;
  }

  //-- application part
  public void setJar ()
  {
    Session[] sb = enterpriseBeans.getSession ();
    if (sb != null) {
      for (int i = 0; i < sb.length; i++) {
        sb[i].setJar (this);
      }
    }
    Entity[] eb = enterpriseBeans.getEntity ();
    if (eb != null) {
      for (int i = 0; i < eb.length; i++) {
        eb[i].setJar (this);
      }
    }
    MessageDriven[] md = enterpriseBeans.getMessageDriven ();
    if (md != null) {
      for (int i = 0; i < md.length; i++) {
        md[i].setJar (this);
      }
    }
  }

  public void unlink ()
  {
    // Only session and entity beans are unlinked; message-driven beans are not visited.
    Session[] sb = enterpriseBeans.getSession ();
    if (sb != null) {
      for (int i = 0; i < sb.length; i++) {
        (sb[i]).unlink ();
      }
    }
    Entity[] eb = enterpriseBeans.getEntity ();
    if (eb != null) {
      for (int i = 0; i < eb.length; i++) {
        (eb[i]).unlink ();
      }
    }
    classLoader = null;
  }

  //--other
  @Override
  public Object clone ()
  {
    EjbJar jar = new EjbJar ();
    jar.setDescription (getDescription ());
    if (getIcon () != null)
      jar.setIcon ((Icon) getIcon ().clone ());
    jar.setDisplayName (getDisplayName ());
    jar.setSmallIcon (getSmallIcon ());
    jar.setLargeIcon (getLargeIcon ());
    // The clone receives the same class loader object.
    jar.setClassLoader (getClassLoader ());
    jar.setEjbClientJar (getEjbClientJar ());
    if (getAssemblyDescriptor () != null)
      jar.setAssemblyDescriptor ((AssemblyDescriptor) getAssemblyDescriptor ().clone ());
    if (getEnterpriseBeans () != null)
    jar.setEnterpriseBeans ((EnterpriseBeans) getEnterpriseBeans ().clone ());
    return jar;
  }
  
  /**
   * Forces specification version, to force differences in the deployment descriptor
   * @param v specification version
   * @return true if deployment descriptors are changed
   */
  public boolean forceSpecVersion (String v)
  {
    boolean changed = false;
    // Beans receive the jar's old version before the jar's own version changes below, so each sees
    // both the from and to levels.
    if (enterpriseBeans.getSession () != null) {
      Session[] ses = enterpriseBeans.getSession ();
      for (int i = 0; i < ses.length; i++) {
        if (ses[i].forceSpecVersion (specificationVersion, v))
          changed = true;
      }
    }
    if (enterpriseBeans.getEntity () != null) {
      Entity[] ses = enterpriseBeans.getEntity ();
      for (int i = 0; i < ses.length; i++) {
        if (ses[i].forceSpecVersion (specificationVersion, v))
          changed = true;
      }
    }
    if (enterpriseBeans.getMessageDriven () != null) {
      MessageDriven[] ses = enterpriseBeans.getMessageDriven ();
      for (int i = 0; i < ses.length; i++) {
        if (ses[i].forceSpecVersion (specificationVersion, v))
          changed = true;
      }
    }
    if ("2.1".equals (v) && !"2.1".equals (specificationVersion)) { //version change
      if ("2.0".equals (specificationVersion)) {
        // At 2.0 the icons are two separate fields, at 2.1 they sit in one Icon; the version moves
        // to 2.1 even when there is no icon to move.
        if (smallIcon != null || largeIcon != null) {
          icon = new Icon ();
          icon.setSmallIcon (smallIcon);
          icon.setLargeIcon (largeIcon);
          smallIcon = null;
          largeIcon = null;
          changed = true;
        }
        specificationVersion = v;
      }
    }
    else if ("2.0".equals (v) && !"2.0".equals (specificationVersion)) { //version change
      if ("2.1".equals (specificationVersion)) {
        if (icon != null) {
          smallIcon = icon.getSmallIcon ();
          largeIcon = icon.getLargeIcon ();
          icon = null;
          changed = true;
        }
        // Going back to 2.0 clears message destinations, and changed becomes true whenever an
        // assembly descriptor exists, even one holding none.
        if (assemblyDescriptor != null) {
          assemblyDescriptor.setMessageDestination (null);
          changed = true;
        }
        specificationVersion = v;
      }
    }
    return changed;
  }
}
