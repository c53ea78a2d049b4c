/*
 * Holds a resource adapter deployment descriptor: descriptive strings, icon, license and the
 * Resourceadapter it describes. String setters store a copy and leave the field unchanged on null,
 * because new String(null) throws a NullPointerException that is caught. Two version fields exist:
 * specVersion, checked against 1.0 and 1.5 and serialized, and the transient specificationVersion,
 * stored as given. forceSpecVersion moves 1.0-style settings into the 1.5 layout, and scanContent
 * builds a name-to-timestamp map of a deployment directory that callers can keep through
 * setContent.
 */
package zenvizo.server.deploy;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

public class Connector extends Description
{
  static final long serialVersionUID = 8667415926508297476L;
  /**
   * Being transient, this is not restored by deserialization; field initializers do not run then,
   * so a deserialized Connector has it null.
   */
  public transient String specificationVersion = "1.0";
  String specVersion = "1.0";
  String displayName;
  Icon icon;
  String vendorName;
  String eisType;
  String version;
  License license;
  Resourceadapter resourceadapter;
  String resourceadapterVersion;
  public transient HashMap content;

  public void setDisplayName (String value)
  {
    try {
      displayName = new String (value); }
    catch (NullPointerException ex) {}
  }

  public String getDisplayName ()
  {
    return displayName;
  }

  public void setIcon (Icon value)
  {
    icon = value;
  }

  public Icon getIcon ()
  {
    return icon;
  }

  public void setVendorName (String value)
  {
    try {
      vendorName = new String (value); }
    catch (NullPointerException ex) {}
  }

  public String getVendorName ()
  {
    return vendorName;
  }

  /**
   * Only "1.0" and "1.5" are accepted; anything else throws IllegalArgumentException before the
   * field is touched. A null argument makes value.equals throw NullPointerException, which is
   * caught, so null is ignored.
   */
  public void setSpecVersion (String value)
  {
    try {
      if (!value.equals ("1.0") && !value.equals ("1.5"))
        throw new IllegalArgumentException ("Unsupported version:" + value);
      specVersion = new String (value);
    }
    catch (NullPointerException ex) {}
  }

  public String getSpecVersion ()
  {
    return specVersion;
  }

  public void setSpecificationVersion (String value)
  {
    try {
      specificationVersion = new String (value);
    }
    catch (NullPointerException ex) {}
  }

  public String getSpecificationVersion ()
  {
    return specificationVersion;
  }

  public void setEisType (String value)
  {
    try {
      eisType = new String (value); }
    catch (NullPointerException ex) {}
  }

  /**
   * @return type of EIS for this resource adapter, derived from the managed connection factory class name if not set
   */
  public String getEisType ()
  {
    // The EIS type is derived lazily from the managed connection factory class and cached in the
    // field. While resourceadapter is unset, eisType stays null.
    if (eisType == null && resourceadapter != null) {
      eisType = resourceadapter.getManagedconnectionfactoryClass ();
      try {
        // Keeps only the simple class name, so "a.b.CciFactory" becomes "CciFactory". With no dot,
        // or a dot at index 0, the whole name stays. A null class name throws here and is caught,
        // leaving eisType null so the next call tries again.
        int point = eisType.lastIndexOf ('.');
        if (point > 0)
          eisType = eisType.substring (point + 1);
      }
      catch (NullPointerException ex) {}
    }
    return eisType;
  }

  public void setVersion (String value)
  {
    try {
      version = new String (value); }
    catch (NullPointerException ex) {}
  }

  public String getVersion ()
  {
    return version;
  }

  public void setResourceadapterVersion (String value)
  {
    try {
      resourceadapterVersion = new String (value); }
    catch (NullPointerException ex) {}
  }

  public String getResourceadapterVersion ()
  {
    return resourceadapterVersion;
  }

  public void setLicense (License value)
  {
    license = value;
  }

  public License getLicense ()
  {
    return license;
  }

  public void setResourceadapter (Resourceadapter value)
  {
    resourceadapter = value;
  }
  
  public Resourceadapter getResourceadapter ()
  {
    return resourceadapter;
  }

  @Override
  public Object clone ()
  {
    // Copies through the public setters, so specVersion is validated again and the resource
    // adapter is deep-cloned while the icon object is shared. License, resourceadapterVersion,
    // specificationVersion and content are not copied. getEisType may fill in this object's own
    // eisType as a side effect.
    Connector conn = new Connector ();
    copyDescription (conn);
    conn.setDisplayName (getDisplayName ());
    conn.setIcon (getIcon ());
    conn.setVendorName (getVendorName ());
    conn.setSpecVersion (getSpecVersion ());
    conn.setEisType (getEisType ());
    conn.setVersion (getVersion ());
    if (getResourceadapter () != null)
      conn.setResourceadapter ((Resourceadapter) getResourceadapter ().clone ());
    return conn;
  }

  /**
   * @return true if the deployment descriptors are not different, false if otherwise
   */
  @Override
  public boolean equals (Object c)
  {
    // Only the resource adapters are compared. A connector without one equals only a Connector without one.
    if (c != null && c instanceof Connector) {
      if (resourceadapter == null)
        return ((Connector) c).getResourceadapter () == null;
      return resourceadapter.equals (((Connector) c).getResourceadapter ());
    }
    return false;
  }

  public HashMap scanContent (String path)
  {
    // Lists only the immediate entries of the directory. If it cannot be listed, listFiles returns
    // null and the map comes back empty.
    HashMap cont = new HashMap ();
    StringBuffer workName = new StringBuffer ();
    // A relative path is resolved against zenvizoBase. A path already starting with it is used as
    // given.
    if (DeployDescriptor.zenvizoBase != null) {
      // With zenvizoBase "/srv" and path "apps/ra", base becomes "/srv", the separator, then
      // "apps/ra"; a path "/srv/apps/ra" is used unchanged.
      if (!path.startsWith (DeployDescriptor.zenvizoBase)) { //if path is not absolute
        workName.append (DeployDescriptor.zenvizoBase);
        workName.append (File.separatorChar);
      }
    }
    workName.append (path);
    String base = workName.toString ();
    File eadir = new File (base);
    File[] cp = eadir.listFiles ();
    if (cp != null) {
      for (int i = 0; i < cp.length; i++) {
        String name = cp[i].getName ();
        // Inside META-INF only ra.xml and zenvizo-ra.xml are recorded, keyed by their bare file
        // names.
        if (name.equals ("META-INF") || name.equals ("meta-inf")) {
          File[] dd = cp[i].listFiles ();
          for (int j = 0; j < dd.length; j++) {
            String dname = dd[j].getName ();
            if (dname.equals ("ra.xml") || dname.equals ("zenvizo-ra.xml"))
              cont.put (dname, new Long (dd[j].lastModified ()));
          }
        }
        else
          cont.put (name, new Long (DeployDescriptor.lastModified (cp[i].getAbsolutePath ())));
      }
    }

    //remove .jar file when unzipped
    Iterator it = cont.keySet ().iterator ();
    // Iterator.remove is needed because removing from the map directly during key iteration would
    // throw ConcurrentModificationException. Example: with keys "x.jar" and "x", "x.jar" is
    // dropped; a lone "y.jar" stays.
    while (it.hasNext ()) {
      String name = (String) it.next ();
      if (name.endsWith (".jar")) {
        base = name.substring (0, name.length () - 4);
        if (cont.get (base) != null)
          it.remove ();
      }
    }
    return cont;
  }

  public void setContent (HashMap cont)
  {
    content = cont;
  }

  public HashMap getContent ()
  {
    return content;
  }

  /**
   * Forces RA version
   * @param v version
   * @return true if deployment descriptors are changed
   */
  public boolean forceSpecVersion (String v)
  {
    // Converts only when v is "1.5", version is not "1.5" and specVersion is "1.0";
    // resourceadapter must be non-null then. Each setting is moved, not copied: it is set on the
    // new OutboundResourceadapter or its single ConnectionDefinition and then cleared on the
    // resource adapter.
    boolean changed = false;
    if ("1.5".equals (v) && !"1.5".equals (version)) {
      if ("1.0".equals (specVersion)) {
        changed = true;
        OutboundResourceadapter ora = new OutboundResourceadapter ();
        resourceadapter.setOutboundResourceadapter (ora);
        ora.setTransactionSupport (resourceadapter.getTransactionSupport ());
        resourceadapter.setTransactionSupport (null);
        ora.setAuthenticationMechanism (resourceadapter.getAuthenticationMechanism ());
        resourceadapter.setAuthenticationMechanism (null);
        ora.setReauthenticationSupport (resourceadapter.getReauthenticationSupport ());
        resourceadapter.setReauthenticationSupport (null);
        ConnectionDefinition[] defs = {new ConnectionDefinition ()};
        ora.setConnectionDefinition (defs);
        defs[0].setManagedconnectionfactoryClass (resourceadapter.getManagedconnectionfactoryClass ());
        resourceadapter.setManagedconnectionfactoryClass (null);
        defs[0].setConnectionfactoryInterface (resourceadapter.getConnectionfactoryInterface ());
        resourceadapter.setConnectionfactoryInterface (null);
        defs[0].setConnectionfactoryImplClass (resourceadapter.getConnectionfactoryImplClass ());
        resourceadapter.setConnectionfactoryImplClass (null);
        defs[0].setConnectionInterface (resourceadapter.getConnectionInterface ());
        resourceadapter.setConnectionInterface (null);
        defs[0].setConnectionImplClass (resourceadapter.getConnectionImplClass ());
        resourceadapter.setConnectionImplClass (null);
        defs[0].setConfigProperty (resourceadapter.getConfigProperty ());
        resourceadapter.setConfigProperty (null);
        // version, not specVersion, records the change, and the first test reads it, so a second
        // call with "1.5" does nothing.
        version = v;
      }
    }
    else if ("1.0".equals (v) && !"1.0".equals (specVersion)) {
      if ("1.5".equals (version))
        specificationVersion = v;
    }
    return changed;
  }
}
