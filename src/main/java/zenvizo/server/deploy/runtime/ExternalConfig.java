/*
 * Describes an externally supplied component: its implementation name, named configuration
 * properties, start-up options and an ordering index. Instances sort by index, which defaults to
 * Integer.MAX_VALUE, so entries with no index set come after every indexed one. Property reads and
 * writes scan the configProperty array by name.
 */
package zenvizo.server.deploy.runtime;

import java.io.Serializable;

import zenvizo.server.deploy.ConfigProperty;

public class ExternalConfig implements Serializable, Comparable {

    static final long serialVersionUID = 4936761502037233552L;

    String implementation;
    ConfigProperty configProperty[];
    boolean autoEnable;
    int index = Integer.MAX_VALUE;
    int pause;
    boolean noThread;
    boolean afterStart;
    String checker;
    String classPath;

    public void setImplementation(String val) { this.implementation = val; }
    public String getImplementation() { return implementation; }

    public void setAutoEnable(boolean val) { this.autoEnable = val; }
    public boolean getAutoEnable() { return autoEnable; }

    public void setAfterStart(boolean val) { this.afterStart = val; }
    public boolean getAfterStart() { return afterStart; }

    public void setIndex(int val) { this.index = val; }
    public int getIndex() { return index; }

    public void setPause(int val) { this.pause = val; }
    public int getPause() { return pause; }

    public void setNoThread(boolean val) { this.noThread = val; }
    public boolean getNoThread() { return noThread; }

    public void setChecker(String val) { checker = val; }
    public String getChecker() { return checker; }

    public void setClassPath(String val) { classPath = val; }
    public String getClassPath() { return classPath; }

    public void setConfigProperty(ConfigProperty val[]) {
      configProperty = val;
    }

    public ConfigProperty[] getConfigProperty() { return configProperty; }

    /**
     * Returns the value of the first property whose name equals val. It returns null when val is
     * null, the array is null or no name matches.
     */
    public Object getConfigPropertyValue(String val) {
        if (val == null) return null;
        for (int i=0; configProperty != null && i<configProperty.length; i++) {
            if (val.equals(configProperty[i].getConfigPropertyName()))
	      return configProperty[i].getConfigPropertyValue();
        }
	return null;
    }

    /**
     * Updates only the first matching property; an unknown name is ignored and no new property is
     * added.
     */
    public void setConfigPropertyValue(String name, String val) {
        if (name == null) return;
        for (int i=0; configProperty != null && i<configProperty.length; i++) {
            if (name.equals(configProperty[i].getConfigPropertyName())) {
	      configProperty[i].setConfigPropertyValue(val);
	      return;
            }
        }
    }

    public String toString() { return implementation; }

    /**
     * Orders by index ascending, and equal indexes give 0 whatever the implementation. This
     * instance ranks after any object that is not an ExternalConfig. Example: index 3 against 7
     * gives -1.
     */
    public int compareTo(Object o) {
        if (o == null) throw new NullPointerException();
	if (! (o instanceof ExternalConfig)) return +1;
	if (index == ((ExternalConfig) o).getIndex()) return 0;
	if (index < ((ExternalConfig) o).getIndex()) return -1;
	return +1;
    }

}
