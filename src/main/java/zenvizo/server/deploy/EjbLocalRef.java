/*
 * Holds a local EJB reference: local home and local interface names, reference name, link and
 * type. String setters keep a copy and ignore null, while setEjbRefType accepts only "Session" or
 * "Entity" and throws IllegalArgumentException for anything else, null included.
 */
package zenvizo.server.deploy;

/**
 * Local EJB reference, used for EJB deployment descriptors
 */
public class EjbLocalRef extends Description
{
  static final long serialVersionUID = -1148091713961664839L;
  public static final String[] types = new String[]{"Session", "Entity"};
  String localHome;
  String local;
  String ejbRefName;
  String ejbRefType;
  String ejbLink;

  public void setEjbRefName (String value)
  {
    try {
      ejbRefName = new String (value); }
    catch (NullPointerException ex) {}
  }

  public String getEjbRefName ()
  {
    return ejbRefName;
  }

  public void setEjbRefType (String value)
  {
    // The stored value is the constant from types, not the argument object.
    for (int i = 0; i < types.length; i++) {
      if (types[i].equals (value)) {
        ejbRefType = types[i];
        return;
      }
    }
    throw new IllegalArgumentException ();
  }

  public String getEjbRefType ()
  {
    return ejbRefType;
  }

  public void setLocalHome (String value)
  {
    try {
      localHome = new String (value); }
    catch (NullPointerException ex) {}
  }

  public String getLocalHome ()
  {
    return localHome;
  }

  public void setLocal (String value)
  {
    try {
      local = new String (value); }
    catch (NullPointerException ex) {}
  }

  public String getLocal ()
  {
    return local;
  }

  public void setEjbLink (String value)
  {
    try {
      ejbLink = new String (value); }
    catch (NullPointerException ex) {}
  }

  public String getEjbLink ()
  {
    return ejbLink;
  }

  //-- other
  @Override
  public Object clone ()
  {
    // Copies field by field through the setters; if the type was never set, setEjbRefType receives
    // null and clone throws IllegalArgumentException.
    EjbLocalRef er = new EjbLocalRef ();
    er.setDescription (getDescription ());
    er.setLocalHome (getLocalHome ());
    er.setLocal (getLocal ());
    er.setEjbRefName (getEjbRefName ());
    er.setEjbRefType (getEjbRefType ());
    er.setEjbLink (getEjbLink ());
    return er;
  }
}
