package zenvizo.server.deploy;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

import zenvizo.util.Cipher;

/**
 * This class implements &lt;config-property&gt; element sematics
 * Therefore it is also used for &lt;resourceadapter&gt;
 * "The config-property-type contains the fully qualified Java type of the 
 * configuration property."
 */
public class ConfigProperty extends Description 
{
    static final long serialVersionUID =-2637895651101588067L;

// ejb-ra
    String configPropertyName;   // non null
    String configPropertyType;
    Object configPropertyValue;
/**
 * Stocke le nom de la propriété de configudation.</p>
 *
 * @param value le nom de la  propriété de configuration.
 */
    public void setConfigPropertyName(String value) {
        try { configPropertyName = new String(value); }
        catch (NullPointerException nex) {}
    }
/**
 * Récupère la propriété de configuration.</p>
 * @return the configuration property name stored .
 */
    public String getConfigPropertyName() {
        return configPropertyName;
    }
/**
 * Stocke le type de la  propriété de configuration.</p>
 * @param value le type de la propriété.
 */
    public void setConfigPropertyType(String value) {
        try { configPropertyType = new String(value); }
        catch (NullPointerException nex) {}
        // Re-applies a value that was set before the type, so the value is converted whatever
        // order the setters run in.
        if (configPropertyValue != null)
            setConfigPropertyValue(configPropertyValue);
    }
/**
 * Fournis le type de la propriété de configuration.</p>
 *
 * @return le type de la propriété de configuration.
 */
    public String getConfigPropertyType() {
        return configPropertyType;
    }
/**
 * Stocke la valeur de la propriété de configuration.</p>
 *
 * @param value la valeur de la propriété.
 */
    public void setConfigPropertyValue(Object value) {
      // Converts the text to the declared type. A non-String value makes the cast fail and, like
      // an unset type, is stored unchanged by the outer catch.
      try {
        String val = (String)value;
        if (configPropertyType.equals("java.lang.String"))
            configPropertyValue = new String(val);
        else
        if (configPropertyType.equals("java.lang.Integer") || configPropertyType.equals("int"))
        try
        {
            // An unparsable integer becomes 0. An unparsable long, float, double, byte or short is
            // kept as the raw text through the outer catch.
            configPropertyValue = new Integer(val);
        }
        catch (Exception e)
        {
            configPropertyValue = new Integer(0);
        }
        else
        if (configPropertyType.equals("java.lang.Boolean") || configPropertyType.equals("boolean"))
        {
            // The text null gives no value, so configure skips the property.
            if (val == null || "null".equals(val))
                configPropertyValue = null;
            else
                configPropertyValue = new Boolean(val);
        }
        else
        if (configPropertyType.equals("java.lang.Long") || configPropertyType.equals("long"))
            configPropertyValue = new Long(val);
        else
        if (configPropertyType.equals("java.lang.Float") || configPropertyType.equals("float"))
          configPropertyValue = new Float(val);
        else
        if (configPropertyType.equals("java.lang.Double") || configPropertyType.equals("double"))
          configPropertyValue = new Double(val);
        else
        if (configPropertyType.equals("java.lang.Byte") || configPropertyType.equals("byte"))
          configPropertyValue = new Byte(val);
        else
        if (configPropertyType.equals("java.lang.Short") || configPropertyType.equals("short"))
          configPropertyValue = new Short(val);
        else
          configPropertyValue = val;
      } catch (Exception ex) {
        configPropertyValue = value;
      }
    }
/**
 * Récupère la valeur de la propriété de configuration.</p>
 *
 * @return the configuration property textual value.
 */
    public Object getConfigPropertyValue() {
        return configPropertyValue;
    }
/**
 * Injecte (effectue l'injection de) les propriétés de configuration dans
 * l'objet spécifié.</p>
 *
 * @param obj    l'object dont les propriétés doivent être injectées.
 * @param cp     l'ensemble des propriétés de configuration à injecter dans
 *               l'objet.
 * @exception Exception si une methode n'a pas été trouvée etc...
 */
    public static void configure(Object obj, ConfigProperty[] cp)
    throws Exception
    {
        configure(obj, cp, false);
    }
/**
 * Injecte (effectue l'injection de) les propriétés de configuration dans
 * l'objet spécifié.</p>
 *
 * @param obj    l'object dont les propriétés doivent être injectées.
 * @param cp     l'ensemble des propriétés de configuration à injecter dans
 *               l'objet.
 * @param quiet  si on ignore les propriétés sans méthode d'écriture.
 * @exception Exception si une methode n'a pas été trouvée etc...
 */
    public static void configure(Object obj, ConfigProperty[] cp, 
                                      boolean quiet)
    throws Exception
    {
        if (cp == null) return;
        // getDeclaredMethod finds setConfigProperty only when it is declared on the object's own
        // class, not when it is inherited.
        Class objClass = obj.getClass();
        BeanInfo bi= Introspector.getBeanInfo(objClass);
        PropertyDescriptor pd[]= bi.getPropertyDescriptors();
        Method setCP = null;
        try
        {        // Recherche setConfigProperty si implementee
           Class ct[] = new Class[1];
           ct[0] = ConfigProperty.class;
           setCP = obj.getClass().getDeclaredMethod("setConfigProperty", ct);
        }
        catch(Exception e) {}

        for (int i=0; (cp != null) && (i< cp.length); i++)
        {
            String pname = cp[i].getConfigPropertyName();
            Method wr = null;
            for (int j=0; j<pd.length; j++)
            {
                if (pd[j].getName().equals(pname))
                {
                    wr = pd[j].getWriteMethod();
                    break;
                }
            }
            // When there is no bean write method but setConfigProperty exists, the invoke below
            // throws and the value goes to setConfigProperty instead.
            if (wr == null && setCP == null)
            {
                if (!quiet)
                {
                    throw new NoSuchMethodException(objClass.getName() 
                                             + " write " + pname);
                }
            }
            else
            {
                Object[] pa          = new Object[1];
                Object   value       = cp[i].getConfigPropertyValue();
                // A String password is passed through Cipher.decrypt. The result, without its WL
                // prefix, is used only when it starts with WL; otherwise the stored text is kept.
                if ("password".equals(pname)
                    && java.lang.String.class.getName().equals(cp[i].getConfigPropertyType())
                    && value != null)
                {
                    try
                    {
                        String p = Cipher.decrypt("WL",(String)value);
                        if (p.startsWith("WL"))
                            value = p.substring(2);
                    }
                    catch (UnsupportedOperationException uoe)
                    {
                    }
                }
                pa[0] = value;
                // Null values are never injected, so the target keeps its own default.
                if (pa[0] != null)
                {
                    // valeur masquée dans les traces pour les mots de passe
                    Object shownValue = "password".equals(pname) ? "****" : cp[i].getConfigPropertyValue();
                    try
                    {
                        wr.invoke(obj, pa);
                    }
                    catch(Exception e)
                    {
                        // Without setConfigProperty, the first failure is logged and rethrown.
                        // With it, the whole ConfigProperty is offered as a second attempt.
                        if (setCP == null)
                        {
                            System.err.println("Error in ConfigProperty.configure("
                                + obj.getClass().getName() + " ("
                                + cp[i].getConfigPropertyName() + " ("
                                + cp[i].getConfigPropertyType() + ")=["
                                + shownValue + "])");
                            throw e;
                        }
                        try
                        {              // Essai uniquement si implementation
                            pa[0] = cp[i];
                            setCP.invoke(obj, pa);
                        }
                        catch (Exception ee)
                        {
                            System.err.println(
                                "Error in ConfigProperty.configure setConfigProperty ("
                                + obj.getClass().getName() + " ("
                                + cp[i].getConfigPropertyName() + " ("
                                + cp[i].getConfigPropertyType() + ")=["
                                + shownValue + "])");
                            throw ee;
                        }
                    }
                }
            }
        }
    }
/** 
 * Récupère l'objet ConfigProperty correspondant au nom de propriété spécifié
 * @param aName le nom de la  propriété de configuration recherchée.
 * @param cp     l'ensemble des propriétés de configuration.
 * @return l'objet ConfigProperty ou null si absent.
 */
  public static ConfigProperty get(String aName, ConfigProperty[] cp)
  {
    // aName must not be null. With duplicate names, the first entry wins.
    if (cp == null) return null;
    for (int i=0; i<cp.length; i++)
    {
      String pname = cp[i].getConfigPropertyName();
      if (aName.equals(pname))
      {
        return cp[i];
      }
    }
    return null;
  }
/** 
 * Fournis la valeur de la propriété de configuration portant le nom spécifié
 * @param aName le nom de la  propriété de configuration recherchée.
 * @param cp     l'ensemble des propriétés de configuration.
 * @return la valeur de la propriété trouvée.
 */
  public static Object getValue(String aName, ConfigProperty[] cp)
  {
    if (cp == null) return null;
    for (int i=0; i<cp.length; i++)
    {
      String pname = cp[i].getConfigPropertyName();
      if (aName.equals(pname))
      {
        Object value = cp[i].getConfigPropertyValue();
        // Same password decryption as in configure.
        if ("password".equals(pname)
            && java.lang.String.class.getName().equals(cp[i].getConfigPropertyType())
            && value != null)
        {
          try
          {
            String p = Cipher.decrypt("WL",(String)value);
            if (p.startsWith("WL"))
              value = p.substring(2);
          }
          catch (UnsupportedOperationException uoe)
          {
          }
        }
        return value;
      }
    }
    return null;
  }
/** 
 * Fournis la valeur de la propriété de configuration portant le nom spécifié ne pas retourné
 * si la valeur est une chaine de longueur 0 ou null.
 * @param aName le nom de la  propriété de configuration recherchée.
 * @param cp     l'ensemble des propriétés de configuration.
 * @return la valeur de la propriété trouvée.
 */
  public static Object getUsefulValue(String aName, ConfigProperty[] cp)
  {
    Object val = getValue(aName,cp);
    // Turns an empty string into null, so callers can treat blank and absent alike.
    if (val != null && val instanceof String && ((String)val).length() == 0)
      return null;
    return val;
  }
    /**
     * Name and type are set before the value so that the value is converted. A non-String value
     * fails the cast, so the copy shares the same object.
     */
    public Object clone() {
        ConfigProperty cp= new ConfigProperty();
        cp.setConfigPropertyName(getConfigPropertyName());
        cp.setConfigPropertyType(getConfigPropertyType());
        cp.setDescription(getDescription());
        if (getConfigPropertyValue() != null)
          cp.setConfigPropertyValue(getConfigPropertyValue());
        return cp;
      }
    /**
     * A null array gives null. Every element must be non-null.
     */
    public static ConfigProperty[] arrayClone(ConfigProperty[] array) {
        ConfigProperty[] cp= null;
        if (array != null) {
            cp= new ConfigProperty[array.length];
            for (int i= 0; i < cp.length; i ++)
            cp[i]= (ConfigProperty) array[i].clone();
        }
        return cp;
      }
}
