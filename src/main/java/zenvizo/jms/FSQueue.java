/*
 * Names a broker queue by a plain string; equality and hash code go by that name and the exact
 * class, so two instances with the same name count as one queue.
 */
package zenvizo.jms;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Queue;

/**
 * A queue of the file broker, known by its broker name.
 */
public class FSQueue implements Queue, Serializable {

    static final long serialVersionUID = -2999226376484427549L;

    String name;

    public FSQueue(String name) {
        this.name = name;
    }

    public String getQueueName() throws JMSException {
        return name;
    }

    public boolean equals(Object o) {
        // The exact-class test keeps a subclass instance from equalling an FSQueue of the same
        // name.
        return o != null && o.getClass() == getClass() && String.valueOf(name).equals(String.valueOf(((FSQueue)o).name));
    }

    public int hashCode() {
        return String.valueOf(name).hashCode();
    }

    public String toString() {
        return name;
    }
}
