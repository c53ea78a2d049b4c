/*
 * Deserializes objects with a given class loader in place of the default lookup, so classes that
 * only that loader can see can be read back; LogUtilEJB uses it on logged byte arrays.
 */
package zenvizo.server.system.log;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

//-----------------------------------------------------------------------------
//                         class EjbObjectInputStream
//-----------------------------------------------------------------------------

class EjbObjectInputStream extends ObjectInputStream
{
    // classloader used to resolve the deserialized classes
    ClassLoader classLoader;

    /**
     * ctor
     */
    public EjbObjectInputStream(
        InputStream in,
        ClassLoader cl
        )
    throws IOException
    {
        super(in);
        this.classLoader = cl;
    }

    /**
     * Loads each class named in the stream through classLoader without running its static
     * initializers; a class the loader cannot find surfaces as ClassNotFoundException from
     * readObject.
     */
    protected Class resolveClass(ObjectStreamClass v)
    throws
        IOException,
        ClassNotFoundException
    {
        return Class.forName(v.getName(), false, classLoader);
    }
}

//-----------------------------------------------------------------------------
