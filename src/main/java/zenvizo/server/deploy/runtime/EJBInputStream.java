/*
 * Deserializes objects from a stream and resolves each class through the class loader passed in
 * rather than the default lookup, so classes visible only to that loader can be read.
 */
package zenvizo.server.deploy.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class EJBInputStream extends ObjectInputStream {

    ClassLoader classLoader;

    public EJBInputStream(InputStream in , ClassLoader cl) throws IOException {
        super(in);
	classLoader = cl;
    }

    /**
     * Loads the class by name without initializing it; if the loader cannot find it, this throws
     * ClassNotFoundException.
     */
    protected Class resolveClass(ObjectStreamClass v)
         	    throws IOException, ClassNotFoundException {
        String cName = v.getName();
	return Class.forName(cName, false, classLoader);
    }

}
