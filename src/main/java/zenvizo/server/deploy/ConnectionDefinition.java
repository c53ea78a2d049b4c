package zenvizo.server.deploy;

import java.io.Serializable;

/**
 * This class implements &lt;connection&gt; element semantic
 */
public class ConnectionDefinition implements Serializable 
{
  static final long serialVersionUID =-6838035406251042484L;
  String managedconnectionfactoryClass;  // required
  String connectionfactoryInterface;
  String connectionfactoryImplClass;
  String connectionInterface;
  String connectionImplClass;
  ConfigProperty[] configProperty;

  public ConnectionDefinition() {
      super();
  }
/**
 * Stocke le nom de la classe du gestionnaire de connection.</p>
 *
 * @param value le nom de la classe du gestionnaire de connection.
 */
    public void setManagedconnectionfactoryClass(String value) {
        // A null value makes new String throw. The catch leaves the field unchanged, so a fresh
        // object keeps null.
        try { managedconnectionfactoryClass = new String(value); }
        catch (NullPointerException nex) {}
    }
/**
 * Récupère le nom de la classe du gestionnaire de connection.</p>
 * @return le nom de la classe du gestionnaire de connection.
 */
    public String getManagedconnectionfactoryClass() {
        return managedconnectionfactoryClass;
    }
/**
 * Stocke le nom de la classe de l'interface 'connectonFactory' du gestionnaire de connection.</p>
 *
 * @param value le nom de l'interface 'connectionFactory'.
 */
    public void setConnectionfactoryInterface(String value) {
        try { connectionfactoryInterface = new String(value); }
        catch (NullPointerException nex) {}
    }
/**
 * Récupère le nom de la classe de l'interface 'connectionFactory'.</p>
 *
 * @return le nom de la classe de l'interface 'connectionFactory'.
 */
    public String getConnectionfactoryInterface() {
        return connectionfactoryInterface;
    }
/**
 * Stocke le nom de la classe d'implémentation de l'interface 'connectonFactory' du gestionnaire de connection.</p>
 *
 * @param value le nom d'une classe de l'implémentation d'interface 'connectionFactory'.
 */
    public void setConnectionfactoryImplClass(String value) {
        try { connectionfactoryImplClass = new String(value); }
        catch (NullPointerException nex) {}
    }
/**
 * Récupère le nom de la classe d'implémentation de l'interface 'connectionFactory'.</p>
 *
 * @return le nom de la classe d'implémentation de l'interface 'connectionFactory'.
 */
    public String getConnectionfactoryImplClass() {
        return connectionfactoryImplClass;
    }
/**
 * Stocke le nom de la classe de l'interface 'connecton' du gestionnaire de connection.</p>
 *
 * @param value le nom de l'interface 'connection'.
 */
    public void setConnectionInterface(String value) {
        try { connectionInterface = new String(value); }
        catch (NullPointerException nex) {}
    }
/**
 * Récupère le nom de la classe de l'interface 'connection'.</p>
 *
 * @return le nom de la classe de l'interface 'connection'.
 */
    public String getConnectionInterface() {
        return connectionInterface;
    }
/**
 * Stocke le nom de la classe d'implémentation de l'interface 'connecton' du gestionnaire de connection.</p>
 *
 * @param value le nom d'une classe de l'implémentation d'interface 'connection'.
 */
    public void setConnectionImplClass(String value) {
        try { connectionImplClass = new String(value); }
        catch (NullPointerException nex) {}
    }
/**
 * Récupère le nom de la classe d'implémentation de l'interface 'connection'.</p>
 *
 * @return le nom de la classe d'implémentation de l'interface 'connection'.
 */
    public String getConnectionImplClass() {
        return connectionImplClass;
    }
/**
 * Charge le tableau de propriétés de configuration désignées pour servir en tant
 * que propriétés du gestionnaire.</p>
 *
 * @param value le tableau de propriétés de configuration.
 */
    public void setConfigProperty(ConfigProperty[] value) {
        // Stores the array reference itself, so later changes to the caller's array show here.
        configProperty = value;
    }
/**
 * Fournis le tableau de propriétés de configuration désignées pour servir en tant
 * que propriétés du gestionnaire.</p>
 *
 * @return le tableau de propriétés de configuration.
 */
    public ConfigProperty[] getConfigProperty() {
        return configProperty;
    }
    /**
     * Copies field by field. The config properties are cloned one by one into a new array, so the
     * copy can be changed without touching this definition. A null array stays null, and every
     * element must be non-null.
     */
    public Object clone() {
      ConnectionDefinition ra= new ConnectionDefinition();
      ra.setManagedconnectionfactoryClass(getManagedconnectionfactoryClass());
      ra.setConnectionfactoryInterface(getConnectionfactoryInterface());
      ra.setConnectionfactoryImplClass(getConnectionfactoryImplClass());
      ra.setConnectionInterface(getConnectionInterface());
      ra.setConnectionImplClass(getConnectionImplClass());
      ConfigProperty[] cp= getConfigProperty();
      if (cp != null) {
          ConfigProperty[] newCp= new ConfigProperty[cp.length];
          for (int i= 0; i < cp.length; i ++)
          newCp[i]= (ConfigProperty) cp[i].clone();
          ra.setConfigProperty(newCp);
      }
      return ra;
    }
}
