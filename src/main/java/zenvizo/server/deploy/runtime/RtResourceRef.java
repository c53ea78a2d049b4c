/*
 * Holds one resource reference: its reference name, its JNDI name, an optional principal and an
 * optional mail configuration. The static toString builds a canonical string of an array, keyed
 * and sorted by reference name, so arrays can be compared by text.
 */
package zenvizo.server.deploy.runtime;

import java.io.Serializable;
import java.util.Iterator;
import java.util.TreeMap;

public class RtResourceRef implements Serializable {
    static final long serialVersionUID = 8486837462881016660L;

    String resRefName;
    String jndiName;
    ResourcePrincipal resourcePrincipal;
    MailConfig mailConfig;

    /**
     * A null argument is stored as null. new String(null) throws, and the catch handles it.
     */
    public void setResRefName(String n) {
        try {
            resRefName = new String(n);
        } catch(NullPointerException x) {
            resRefName = null;
        }
    }

    public String getResRefName() {
        return resRefName;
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

    public void setMailConfig(MailConfig rp) {
        mailConfig = rp;
    }

    public MailConfig getMailConfig() {
        return mailConfig;
    }

    /**
     * Each value is "target:principal:mail". The target is the JNDI name, or the reference name
     * when there is no JNDI name, and missing parts stay empty. Example: resRefName "r1", no
     * jndiName, no principal or mail gives "r1=r1::,". Entries are sorted by StringCompare on the
     * reference name, a repeated name keeps the last entry, and a null or empty array gives "".
     */
    public static String toString(RtResourceRef[]ee) {
        if(ee == null || ee.length == 0) return "";
        TreeMap prop = new TreeMap(new StringCompare());
        for(int i=0; i<ee.length; i++) {
            String name = ee[i].getJndiName();
            if(name == null) name = ee[i].getResRefName();
            StringBuffer sb = new StringBuffer(name);
            sb.append(':');
            if(ee[i].getResourcePrincipal() != null) {
                sb.append(ee[i].getResourcePrincipal().toString());
            }
            sb.append(':');
            if(ee[i].getMailConfig() != null) {
                sb.append(ee[i].getMailConfig().toString());
            }
            prop.put(ee[i].getResRefName(), sb.toString());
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
