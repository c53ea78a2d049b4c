/*
 * Assigns one transaction attribute to a set of EJB methods and answers, for a bean name and
 * method signature, whether that attribute applies. The attribute is always one of the txTypes
 * constants and starts as "NotSupported".
 */
package zenvizo.server.deploy;

/**
 * Container transactions - deployment descriptor class
 */
public class ContainerTransaction extends Description
{
  static final long serialVersionUID = 6206257081865876450L;
  public static final String[] txTypes = new String[]{"NotSupported", "Supports", "Required", "RequiresNew", "Mandatory", "Never"};
  EjbMethod[] method;
  String transAttribute = txTypes[0];

  public void setTransAttribute (String value)
  {
    // Stores the matching constant, not the argument; an unknown name or null throws
    // IllegalArgumentException carrying the value.
    for (int i = 0; i < txTypes.length; i++) {
      if (txTypes[i].equals (value)) {
        transAttribute = txTypes[i];
        return;
      }
    }
    throw new IllegalArgumentException (value);
  }

  public String getTransAttribute ()
  {
    return transAttribute;
  }

  public void setMethod (EjbMethod[] value)
  {
    method = value;
  }

  public EjbMethod[] getMethod ()
  {
    return method;
  }

  /**
   * Determines transaction attribute for a method
   * @param ejb EJB name
   * @param mt method signature
   * @return transaction attribute or null if no attribute
   */
  public String getTransAttribute (String ejb, String mt)
  {
    // With no methods listed, "NotSupported" is returned for any bean; with methods listed but
    // none matching, null tells the caller this entry does not apply.
    if (method == null) {
      return txTypes[0];
    }
    for (int j = 0; j < method.length; j++) {
      if (ejb.equals (method[j].getEjbName ()) && method[j].implies (mt)) {
        return transAttribute;
      }
    }
    return null;
  }

  /**
   * clones the object
   * @return cloned object
   */
  @Override
  public Object clone ()
  {
    ContainerTransaction ct = new ContainerTransaction ();
    ct.setDescription (getDescription ());
    ct.setTransAttribute (getTransAttribute ());
    if (method != null) {
      int n = method.length;
      EjbMethod[] m = new EjbMethod[n];
      for (int i = 0; i < n; i++) {
        if (method[i] != null)
          m[i] = (EjbMethod) method[i].clone ();
        else
          m[i] = null;
      }
      ct.setMethod (m);
    }
    return ct;
  }
}
