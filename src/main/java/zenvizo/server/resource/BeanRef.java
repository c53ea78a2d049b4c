/*
 * Makes an EJB reference bindable in a JNDI context. The constructor builds an EjbReference with
 * one address that maps the given url type to the ref name, with JNDIObjectFactory as factory;
 * getReference() returns it, and bind() stores this object under the parsed ref name.
 */
package zenvizo.server.resource;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

import zenvizo.server.NameBind;
import zenvizo.server.deploy.EjbRef;

public class BeanRef implements Referenceable {

    Reference reference;
    String jndi;
    
    public BeanRef(String url, EjbRef ref, ClassLoader cl)
        throws NamingException {
        jndi = ref.getEjbRefName(); 
        StringRefAddr rad = new StringRefAddr(url, jndi);
        String objFact = JNDIObjectFactory.class.getName();
        reference = new EjbReference(ref.getHome(), rad, objFact, null, ref, cl);
    }

    public Reference getReference() throws NamingException {
        return reference;
    }

    public void bind(Context ctx) throws NamingException {
        NameBind.addBinding(ctx, Environment.parse(jndi), this);
    }

}
