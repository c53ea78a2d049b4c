/*
 * Names one EJB method, or all methods through the name "*", and tests whether a called method
 * falls under it. A signature of interface, name and optional parameter list is built lazily and
 * cached in a transient field, and implies compares a caller's signature with it. The setters do
 * not clear that cache, so it reflects the fields as they were at first build.
 */
package zenvizo.server.deploy;

/**
 * Method of EJB bean
 */
public class EjbMethod extends Description
{
  static final long serialVersionUID = -704470162477047102L;
  public static final int HOME = 0;
  public static final int REMOTE = 1;
  public static final String[] mi = new String[]{"Home", "Remote"};
  String ejbName;
  String methodIntf;
  String methodName;
  MethodParams methodParams;
  public transient String signature;

  public void setEjbName (String value)
  {
    try {
      ejbName = new String (value); }
    catch (NullPointerException ex) {}
  }

  public String getEjbName ()
  {
    return ejbName;
  }

  public void setMethodIntf (String value)
  {
    // null or an empty string leaves the interface unset; other values outside "Home" and "Remote"
    // throw.
    if (value != null && !value.equals ("")) {
      for (int i = 0; i < mi.length; i++) {
          if (mi[i].equals (value)) {
            methodIntf = mi[i];
            return;
          }
      }
      throw new IllegalArgumentException ();
    }
  }

  public String getMethodIntf ()
  {
    return methodIntf;
  }

  public void setMethodName (String value)
  {
    try {
      methodName = new String (value); }
    catch (NullPointerException ex) {}
  }

  public String getMethodName ()
  {
    return methodName;
  }

  public void setMethodParams (MethodParams value)
  {
    methodParams = value;
  }

  public MethodParams getMethodParams ()
  {
    return methodParams;
  }

  /**
   * Determines if this method implies the &quot;mt&quot; method
   * @param mt method
   * @return true if the mt method merges this method, false otherwise
   */
  public boolean implies (String mt)
  {
    // A "*" name matches every method of the set interface, or of any interface when none is set.
    if ("*".equals (methodName) && (methodIntf == null || mt.startsWith (methodIntf)))
      return true;
    if (mt.equals ("*"))
      return false;
    synchronized (this) {
      if (signature == null) {
        createSignature ();
      }
    }

    int mlen = mt.length ();
    int slen = signature.length ();
    int i;
    int limlen = (slen > mlen ? mlen : slen);
    for (i = 0; i < limlen; i++) {
      if (mt.charAt (i) != signature.charAt (i))
        break;
    }
    // The signature must be a full prefix of mt, and mt must end there or continue with '('.
    // Example: "Remote.get" matches "Remote.get" and "Remote.get(int)" but not "Remote.getAll".
    if (slen == i && (mlen == i || mt.charAt (i) == '('))
      return true;
    return false;
  }

  private void createSignature ()
  {
    String mtintf = null;
    // An unset interface is defaulted to "Remote" in the field as well; a "remove" declared on
    // Home is signed as Remote.
    if (methodIntf == null) {
      methodIntf = mi[REMOTE];
      mtintf = mi[REMOTE];
    }
    else if (methodName.equals ("remove") && methodIntf.equals (mi[HOME]))
      mtintf = mi[REMOTE];
    else
      mtintf = methodIntf;
    StringBuffer sb = new StringBuffer (mtintf);
    sb.append ('.').append (methodName);
    // Without params no parentheses are added, so every overload matches; params holding a null
    // list give "()". Example: Home, create, [int, String] gives "Home.create(int,String)".
    if (methodParams != null) {
      String[] mp = methodParams.getMethodParam ();
      sb.append ('(');
      if (mp != null) {
        for (int i = 0; i < mp.length; i++) {
          if (i != 0)
            sb.append (',');
          sb.append (mp[i]);
        }
      }
      sb.append (')');
    }
    signature = sb.toString ();
  }
  
  /**
   * Method interface dependent string: method interface, method name and parameters
   * @return signature string
   */
  public String getSignature ()
  {
    if (signature == null) {
      createSignature ();
    }
    return signature;
  }

  /**
   * creates a clone
   * @return cloned object
   */
  @Override
  public Object clone ()
  {
    EjbMethod method = new EjbMethod ();
    method.setDescription (getDescription ());
    method.setEjbName (getEjbName ());
    method.setMethodIntf (getMethodIntf ());
    method.setMethodName (getMethodName ());
    if (getMethodParams () != null) {
      method.setMethodParams ((MethodParams) getMethodParams ().clone ());
    }
    return method;
  }

  /**
   * Overloads rather than overrides equals(Object), so it runs only when the argument's static
   * type is EjbMethod.
   */
  public boolean equals (EjbMethod method)
  {
    if (method == null)
      return false;
    boolean b = method.getEjbName ().equals (getEjbName ());
    if (b) {
      b = method.getMethodIntf ().equals (getMethodIntf ());
      if (b) {
        b = method.getMethodName ().equals (getMethodName ());
        if (b)
          b = method.getMethodParams ().equals (getMethodParams ());
      }
    }
    return b;
  }
}
