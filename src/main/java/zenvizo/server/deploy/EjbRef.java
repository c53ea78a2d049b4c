/*
 * Holds a remote EJB reference: home and remote interface names, reference name, link and type.
 * String setters keep a copy and ignore null; the type must be "Session" or "Entity", otherwise
 * IllegalArgumentException names the rejected value.
 */
package zenvizo.server.deploy;

/**
 * EJB reference
 */
public class EjbRef extends Description
{
  static final long serialVersionUID = 5161383371888319909L;
  public static final String[] types = new String[]{"Session", "Entity"};
  String home;
  String remote;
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
    // The stored value is the constant from types rather than the argument object.
    for (int i = 0; i < types.length; i++) {
      if (types[i].equals (value)) {
        ejbRefType = types[i];
        return;
      }
    }
    throw new IllegalArgumentException ("Invalid ejb ref type:" + value + ".");
  }

  public String getEjbRefType ()
  {
    return ejbRefType;
  }

  public void setHome (String value)
  {
    try {
      home = new String (value); }
    catch (NullPointerException ex) {}
  }

  public String getHome ()
  {
    return home;
  }

  public void setRemote (String value)
  {
    try {
      remote = new String (value); }
    catch (NullPointerException ex) {}
  }

  public String getRemote ()
  {
    return remote;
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

  @Override
  public Object clone ()
  {
    EjbRef er = new EjbRef ();
    er.setDescription (getDescription ());
    er.setEjbRefName (getEjbRefName ());
    er.setHome (getHome ());
    er.setRemote (getRemote ());
    er.setEjbLink (getEjbLink ());
    // Type is copied last; a reference without a type makes setEjbRefType throw
    // IllegalArgumentException, so clone fails.
    er.setEjbRefType (getEjbRefType ());
    return er;
  }

  @Override
  public boolean equals (Object o)
  {
    // Two references are equal when home, remote, ejbLink and ejbRefType match, with null equal
    // only to null; ejbRefName and description are not compared.
    if (o != null && o instanceof EjbRef) {
      if (o == this)
        return true;
      EjbRef comp = (EjbRef) o;
      if (home == null ? comp.getHome () != null : !home.equals (comp.getHome ()))
        return false;
      if (remote == null ? comp.getRemote () != null : !remote.equals (comp.getRemote ()))
        return false;
      if (ejbLink == null ? comp.getEjbLink () != null : !ejbLink.equals (comp.getEjbLink ()))
        return false;
      if (ejbRefType == null ? comp.getEjbRefType () != null : !ejbRefType.equals (comp.getEjbRefType ()))
        return false;
      return true;
    }
    return false;
  }
}
