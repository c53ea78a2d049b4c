/*
 * Holds one name/value pair and applies arrays of such pairs to any object as JavaBeans
 * properties. configure introspects the target's class once, then takes the pairs in array order.
 * For each it finds the property descriptor with the same name, converts the string value through
 * JavaLang.javaLangVal against that write method, and invokes the setter. getValue looks a name up
 * in such an array, and clone copies a pair together with its description.
 */
package zenvizo.server.deploy;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

import zenvizo.convert.JavaLang;

public class ActivationConfigProperty extends Description
{
    static final long serialVersionUID = 6283951839550183322L;
    String activationConfigPropertyName;
    String activationConfigPropertyValue;

    public void setActivationConfigPropertyName(String d) {
        try {
            // A null argument throws inside the try and is swallowed, so the old name stays rather
            // than being cleared.
            activationConfigPropertyName = new String(d);
        } catch (NullPointerException nex) {
            // do nothing
        }
    }
    public String getActivationConfigPropertyName() {
        return activationConfigPropertyName;
    }

    public void setActivationConfigPropertyValue(String d) {
        // Unlike the name setter, null here does clear the value.
        if (d != null) {
            activationConfigPropertyValue = new String(d);
        } else {
            activationConfigPropertyValue = null;
        }
    }
    public String getActivationConfigPropertyValue() {
        return activationConfigPropertyValue;
    }

    public static void configure(Object obj, ActivationConfigProperty[] cp)
    throws Exception {
        configure(obj, cp, false);
    }

    public static void configure(Object obj, ActivationConfigProperty[] cp,
                                 boolean quiet)
    throws Exception {
        // A null property array configures nothing.
        if (cp == null) return;
        Class objClass = obj.getClass();
        BeanInfo bi = Introspector.getBeanInfo(objClass);
        PropertyDescriptor[] pd = bi.getPropertyDescriptors();
        for (int i = 0; i < cp.length; i++) {
            String pname = cp[i].getActivationConfigPropertyName();
            Method wr = null;
            for (int j = 0; j < pd.length; j++) {
                if (pd[j].getName().equals(pname)) {
                    wr = pd[j].getWriteMethod();
                    break;
                }
            }
            // With no writable property of that name, quiet mode skips the pair and otherwise the
            // call fails; pairs applied earlier stay written.
            if (wr == null) {
                if (!quiet)
                throw new NoSuchMethodException(objClass.getName()+" write "+
                                                pname);
            } else {
                Object[] pa = new Object[1];
                pa[0] = JavaLang.javaLangVal(cp[i].getActivationConfigPropertyValue(), wr);
                // A null converted value skips the setter, leaving the property as it was.
                if (pa[0] == null) continue;
                try {
                    wr.invoke(obj, pa);
                } catch (Exception e) {
                    System.err.println("Error in "+
                                       "ConfigProperty.configure("+
                                       obj.getClass().getName()+
                                       " ("+cp[i].getActivationConfigPropertyName()+
                                       ")=["+cp[i].getActivationConfigPropertyValue()+"]"+
                                       ")");
                    // The message goes to standard error and the same exception is rethrown, so
                    // the remaining pairs are not applied.
                    throw e;
                }
            }
        }
    }

    public static Object getValue(String name, ActivationConfigProperty[] cp) {
        for (int i = 0; i < cp.length; i++) {
            String pname = cp[i].getActivationConfigPropertyName();
            // The first pair with a matching name wins; no match returns null.
            if (name.equals(pname)) {
                return cp[i].getActivationConfigPropertyValue();
            }
        }
        return null;
    }

    public Object clone() {
        ActivationConfigProperty cp = new ActivationConfigProperty();
        cp.setActivationConfigPropertyName(getActivationConfigPropertyName());
        cp.setDescription(getDescription());
        if (getActivationConfigPropertyValue() != null) {
            cp.setActivationConfigPropertyValue(getActivationConfigPropertyValue());
        }
        return cp;
    }

}
