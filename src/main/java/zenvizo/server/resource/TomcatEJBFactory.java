package zenvizo.server.resource;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * JNDI object factory that turns a Tomcat EjbRef carrying zenvizo.* addresses into the object
 * looked up through the ZENVIZO client context.
 */
public class TomcatEJBFactory
        implements ObjectFactory {

    /**
     * Resolves a Tomcat EjbRef to the remote home interface it points at.
     *
     * @param obj Object Tomcat EjbRef
     * @param name Name
     * @param nameCtx Context
     * @param environment Hashtable
     * @throws Exception
     * @return Object the remote home interface
     */
    @Override
    public Object getObjectInstance(Object obj,             // EjbRef
                                    Name name, // TODO - do we need this?
                                    Context nameCtx, // TODO - do we need this?
                                    Hashtable environment)
            throws Exception {
        String jndi;

        Object home = null;
        //
        // First, check that Tomcat is asking us to do a look up
        // for an EJB
        //
        Class                   ejbRefClass = null;
        ClassLoader             classLoader = null;
        // Loading EjbRef through obj's own class loader means this class never refers to Tomcat
        // classes directly; a null obj fails here with a NullPointerException.
        classLoader = obj.getClass().getClassLoader();
        ejbRefClass =
                classLoader.loadClass("org.apache.naming.EjbRef");

        //
        // If so then obj will be an EjbRef. To determine
        // if it is we can use Class.isAssignableFrom()
        //
        if (ejbRefClass.isAssignableFrom(obj.getClass())) {
            RefAddr refAddr = null;          // name-value pair
            String addrType = null;

            //
            // Create properties object that will
            // be passed to the destination JNDI provider
            //
            Properties env = new Properties();
            //
            // Set this up such that ZENVIZO handles the JNDI lookup on
            // the client side.
            //
            env.put("java.naming.factory.initial", "zenvizo.client.ClientInitialContextFactory");

            //
            // Retrieve the relevant properties needed to find
            // the object
            //
            // We know we put them all in the EjbRef, thus, we can get them
            // by retrieving the ones that start with "zenvizo."
            //
            jndi = null;                 // "ejb-link" value

            // This cast holds only while EjbRef is a Reference subtype; anything else throws
            // ClassCastException.
            Reference ref = (Reference) obj;
            Enumeration addresses = ref.getAll(); // contains list of RefAddrs

            while (addresses.hasMoreElements()) {
                refAddr = (RefAddr) addresses.nextElement();
                addrType = refAddr.getType();

                // Other address types, and unrecognised zenvizo.* types, are ignored; if a type
                // repeats, the last value wins.
                if (addrType.startsWith("zenvizo.")) { // got one we recognise
                    // An address with null content throws here.
                    String value = refAddr.getContent().toString();

                    if (addrType.equals("zenvizo.ejb-link")) {
                        jndi = value;
                    } else if (addrType.equals("zenvizo.naming.provider.url")) {
                        env.put("java.naming.provider.url", value);
                    } else if (addrType.equals("zenvizo.naming.security.principal")) {
                        env.put("java.naming.security.principal", value);
                    } else if (addrType.equals("zenvizo.naming.security.credentials")) {
                        env.put("java.naming.security.credentials", value);
                    } // if
                } // if
            } // while

            //
            // Now do JNDI lookup on the ejb-link
            //
            InitialContext ic = new InitialContext(env);
            // jndi is still null here if no zenvizo.ejb-link address was present.
            home = ic.lookup(jndi);      // remote home interface
        } // if

        // Null tells the naming manager that this factory could not produce the object.
        return home;
    } // getObjectInstance()
    
} // TomcatEJBFactory
