/*
 * Holds one service reference as four strings: its name, jndi name, optional locator class and
 * endpoint url. Each setter stores a new String copy, or null when given null. clone rebuilds an
 * instance through those setters. The static toString turns an array of references into name=jndi
 * pairs ordered by StringCompare. serviceLocatorClass is transient, so it is lost when an instance
 * is serialized.
 */
package zenvizo.server.deploy.runtime;

import java.io.Serializable;
import java.util.Iterator;
import java.util.TreeMap;

/** 
 * The RtServiceRef maps a service reference name to a jndi name, with an
 * optional service locator class and endpoint url.
 */
public class RtServiceRef implements Serializable {
    static final long serialVersionUID = -7100632147576538376L;

    /** The name of the reference. */
    String serviceRefName;
    String jndiName;

    /** The service location class used to look up the service (optional). */
    public transient String serviceLocatorClass;

    /** The endpoint url for this service. **/
	String endpointUrl;

    public void setServiceRefName(String n) {
        // new String(null) throws NullPointerException, so the catch turns a null argument into a
        // null field rather than an error.
        try { serviceRefName = new String(n);
        } catch (NullPointerException x) {
            serviceRefName = null; }
    }
    public String getServiceRefName() { return serviceRefName; }

    public void setJndiName(String n) {
        try { jndiName = new String(n);
        } catch (NullPointerException x) {
            jndiName = null; }
    }
    public String getJndiName() { return jndiName; }

    public void setServiceLocatorClass(String n) {
        try { serviceLocatorClass = new String(n);
        } catch (NullPointerException x) {
            serviceLocatorClass = null; }
    }
    public String getServiceLocatorClass() { return serviceLocatorClass; }

    public void setEndpointUrl(String n) {
        try { endpointUrl = new String(n);
        } catch (NullPointerException x) {
            endpointUrl = null; }
    }
    public String getEndpointUrl() { return endpointUrl; }

    /** Clone this instance and return. */
    public Object clone() {
        RtServiceRef rtSrvRef;
        rtSrvRef = new RtServiceRef();
        // Each copy is guarded on its own, so a failure on one field still lets the rest be
        // copied.
        try { rtSrvRef.setServiceRefName(getServiceRefName()); } catch (Exception ex) {}
        try { rtSrvRef.setJndiName(getJndiName()); } catch (Exception ex) {}
        try { rtSrvRef.setServiceLocatorClass(getServiceLocatorClass()); } catch (Exception ex) {}
        try { rtSrvRef.setEndpointUrl(getEndpointUrl()); } catch (Exception ex) {}
        return rtSrvRef;
    }

    public static String toString(RtServiceRef[] ee) {
        if (ee == null || ee.length == 0) return "";
        // Keyed by service ref name, so duplicate names keep only the last jndi name in the array.
        TreeMap prop = new TreeMap(new StringCompare());
        int i;
        for (i = 0; i < ee.length; i++) {
            // Every element must be non-null, or the getter call throws here.
            prop.put(ee[i].getServiceRefName(), ee[i].getJndiName());
        }
        StringBuffer sb = new StringBuffer();
        Iterator it = prop.keySet().iterator();
        while (it.hasNext()) {
            String name = (String)it.next();
            sb.append(name); sb.append('=');
            // Every pair ends with a comma, so refs a->x and b->y give "a=x,b=y," when
            // StringCompare puts a first; a null jndi name is written as null.
            sb.append((String)prop.get(name)); sb.append(',');
        }
        return sb.toString();
    }
}
