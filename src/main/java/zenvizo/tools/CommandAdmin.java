package zenvizo.tools;

import java.rmi.Naming;
import java.util.Iterator;
import java.util.Set;

import javax.management.ObjectName;
import javax.management.j2ee.Management;
import javax.management.j2ee.ManagementHome;

import zenvizo.data.NDEntry;
import zenvizo.data.NDList;
import zenvizo.transaction.TxContext;

/**
 * Management command client: reaches the management bean (MEJB) of a server through its RMI URL,
 * as the given user, and runs an operation on a target. Operation <code>active</code> gives,
 * for target <code>jca</code>, the connections of each JCA connection factory and, for target
 * <code>bean</code>, the instances of each EJB: a list with one entry per managed object
 * (named by its object name) whose value is the list of its attributes asked for.
 */
public class CommandAdmin {

    static final String[] BEAN_TYPES = {"StatelessSessionBean", "StatefulSessionBean", "EntityBean", "MessageDrivenBean"};

    String url;
    String user;
    String password;
    String operation;
    String target;

    public CommandAdmin() {
    }

    public void setURL(String s) {
        url = s;
    }

    public void setUser(String s) {
        user = s;
    }

    public void setPassword(String s) {
        password = s;
    }

    public void setOperation(String s) {
        operation = s;
    }

    public void setTarget(String s) {
        target = s;
    }

    public Object invoke() throws Exception {
        if (!"active".equals(operation)) {
            throw new IllegalArgumentException("operation " + operation);
        }
        String[] types;
        String attribute;
        if ("jca".equals(target)) {
            types = new String[] {"JCAConnectionFactory"};
            attribute = "connections";
        }
        else if ("bean".equals(target)) {
            types = BEAN_TYPES;
            attribute = "instances";
        }
        else {
            throw new IllegalArgumentException("target " + target);
        }
        TxContext ctx = new TxContext();
        ctx.setUser(user);
        ctx.setPassword(password);
        ManagementHome home = (ManagementHome)Naming.lookup(url);
        Management mejb = home.create();
        NDList list = new NDList();
        try {
            for (int i = 0; i < types.length; i++) {
                Set names = mejb.queryNames(new ObjectName("*:j2eeType=" + types[i] + ",*"), null);
                for (Iterator it = names.iterator(); it.hasNext();) {
                    ObjectName on = (ObjectName)it.next();
                    NDList values = new NDList();
                    values.add(new NDEntry(attribute, mejb.getAttribute(on, attribute)));
                    list.add(new NDEntry(on.toString(), values));
                }
            }
        }
        finally {
            try {
                mejb.remove();
            }
            catch (Exception x) {
            }
        }
        return list;
    }
}
