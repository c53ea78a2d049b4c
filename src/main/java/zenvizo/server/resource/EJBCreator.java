/*
 * Looks up a remote EJB home from a URL, chosen by the URL's scheme.
 */
package zenvizo.server.resource;

import java.rmi.Naming;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

import zenvizo.util.URLParser;

public class EJBCreator {

    /**
     * An "rmi:" URL goes to the RMI registry as given. An "iiop:" URL is split into an access
     * point, used as the provider URL of a CosNaming context, and a file part that is looked up
     * there. Any other scheme returns null.
     */
    public Object lookup(String url) throws Exception {
        Object home = null;
        if(url.startsWith("rmi:")) {
            home = Naming.lookup(url); 
        } else if(url.startsWith("iiop:")) {
            // CosNaming lookup of an iiop: URL
            Hashtable prop = new Hashtable();
            prop.put("java.naming.factory.initial", "org.glassfish.jndi.cosnaming.CNCtxFactory");
            URLParser pars = new URLParser(url);                        
            prop.put("java.naming.provider.url", pars.getAccessPoint());                        
            Context cosCtx = new InitialContext(prop);
            home = cosCtx.lookup(pars.getFile());
            return home;
        }
        return home;
    }

}
