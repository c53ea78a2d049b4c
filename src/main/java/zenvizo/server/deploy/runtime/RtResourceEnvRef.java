/*
 * Holds one resource environment reference as a pair of names, the reference name and its JNDI
 * name, plus an optional principal. The static toString turns an array of them into one sorted
 * "name=jndi," string, so two arrays with the same pairs give the same text whatever their order.
 */
package zenvizo.server.deploy.runtime;

import java.io.Serializable;
import java.util.Iterator;
import java.util.TreeMap;

public class RtResourceEnvRef implements Serializable {
    static final long serialVersionUID = -198721071528068151L;
    String resourceEnvRefName;
    String jndiName;
    ResourcePrincipal resourcePrincipal;

    /**
     * A null argument makes the String copy constructor throw, and the catch stores null in its
     * place.
     */
    public void setResourceEnvRefName(String n) {
        try {
            resourceEnvRefName = new String(n);
        } catch(NullPointerException x) {
            resourceEnvRefName = null;
        }
    }

    public String getResourceEnvRefName() {
        return resourceEnvRefName;
    }

    public void setJndiName(String n) {
        try {
            jndiName = new String(n);
        } catch(NullPointerException x) {
            jndiName = null;
        }
    }

    public String getJndiName() {
        return jndiName;
    }

    public void setResourcePrincipal(ResourcePrincipal rp) {
        resourcePrincipal = rp;
    }

    public ResourcePrincipal getResourcePrincipal() {
        return resourcePrincipal;
    }

    /**
     * Entries are keyed by reference name through StringCompare, so the output follows that order.
     * When two entries share a name, the later one wins. Example: refs b->j2 and a->j1 give
     * "a=j1,b=j2,". Every pair ends with a comma, and an empty or null array gives "".
     */
    public static String toString(RtResourceEnvRef[]ee) {
        if(ee == null || ee.length == 0) return "";
        TreeMap prop = new TreeMap(new StringCompare());
        for(int i=0; i<ee.length; i++) {
            prop.put(ee[i].getResourceEnvRefName(), ee[i].getJndiName());
        }

        StringBuffer sb = new StringBuffer();
        for(Iterator it=prop.keySet().iterator(); it.hasNext();) {
            String name = (String)it.next();
            sb.append(name);
            sb.append('=');
            sb.append((String)prop.get(name));
            sb.append(',');
        }

        return sb.toString();
    }
}
