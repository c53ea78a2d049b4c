/*
 * A topic's identity is its name: equals, hashCode and toString all use it.
 */
package zenvizo.jms;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Topic;

/**
 * A topic of the file broker, known by its broker name.
 */
public class FSTopic implements Topic, Serializable {

    static final long serialVersionUID = 4669911627331104938L;

    String name;

    public FSTopic(String name) {
        this.name = name;
    }

    public String getTopicName() throws JMSException {
        return name;
    }

    public boolean equals(Object o) {
        // Requires the exact same class, so a temporary topic never equals a plain topic of the
        // same name; String.valueOf lets a null name be compared.
        return o != null && o.getClass() == getClass() && String.valueOf(name).equals(String.valueOf(((FSTopic)o).name));
    }

    public int hashCode() {
        return String.valueOf(name).hashCode();
    }

    public String toString() {
        return name;
    }
}
