/*
 * Static helpers over a JNDI Context: binding an object at a multi-part name while creating any
 * missing subcontexts, unbinding such a name, emptying a context tree, and rendering bindings as
 * indented text. String names are split with the context's own name parser. The recursive helpers
 * then take one component per step and move into the next subcontext, skipping empty components.
 */
package zenvizo.server;

import java.util.Enumeration;
import java.util.List;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class NameBind
{
    private static String nl = System.getProperty("line.separator");

    /**
     * The result that tells whether an existing binding was replaced is dropped here.
     */
    public static void addBinding(Context ctx, String path, Object mcf)
        throws NamingException
    {
        NameParser parser = ctx.getNameParser("");
        addBinding(ctx, parser.parse(path).getAll(), mcf);
    }
    
    /**
     * Returns true only when bind failed and rebind replaced the binding. For components "jdbc"
     * and "ds", subcontext "jdbc" is looked up or created and "ds" is bound inside it.
     */
    public static boolean addBinding(Context ctx,
      Enumeration path, Object mcf)
        throws NamingException
    {
        String comp = null;
        boolean ret = false;

        // There must be at least one non-empty component; nextElement throws once the enumeration
        // runs out.
        do {
            comp = (String)path.nextElement();
        }
        while(comp.length() == 0);
                        
        // Any exception from bind, such as a name already bound, falls back to rebind, and the
        // context of the last step is closed afterwards.
        if(!path.hasMoreElements()) {
            try {
                ctx.bind(comp, mcf);    
            }
            catch(Exception x) {
                ctx.rebind(comp, mcf);
                ret = true;
            }
            ctx.close();
        }
        else {
            try {
                // A NamingException from lookup, including a missing name, leads to creating the
                // subcontext.
                ctx = (Context)ctx.lookup(comp);
            }
            catch(NamingException nex) {
                ctx = ctx.createSubcontext(comp);
            }
            
            // Each intermediate subcontext is closed in the finally once the deeper steps return
            // or throw.
            try {
                ret = addBinding(ctx, path, mcf);
            }
            finally {
                ctx.close();
            }
        }

        return ret;
    }
    
    /**
     * Parsing errors are ignored, so this never throws and a bad name removes nothing.
     */
    public static void removeBinding(Context ctx, String path)
    {
        try {
            NameParser parser = ctx.getNameParser("");
            removeBinding(ctx, parser.parse(path).getAll());
        }
        catch(NamingException nx) {
        }
    }
    
    private static void removeBinding(Context ctx, Enumeration path)
    {
        String comp = null;
        comp = (String)path.nextElement();
        while(comp.length() == 0 && path.hasMoreElements()) {
            comp = (String)path.nextElement();
        }
        // As in addBinding, empty components are skipped; a path of only empty components
        // removes nothing.
        if(comp.length() == 0) {
            return;
        }

        // A failing unbind is ignored, so removing a name that is not bound has no effect.
        if(!path.hasMoreElements()) {
            try {
                ctx.unbind(comp);
            }
            catch(Exception  x) {
            }
            try {
                ctx.close();
            }
            catch(Exception x) {
            }
        }
        else {
            try {
                ctx = (Context)ctx.lookup(comp);
            }
            catch(NamingException nex) {
                // A missing intermediate context ends the removal without changes.
                return;
            }

            removeBinding(ctx, path);
        }
    }

    /**
     * Depth first: each subcontext is emptied before it is destroyed, and plain bindings are
     * unbound.
     */
    public static void clear(Context ctx)
        throws NamingException
    {
        NamingEnumeration e = ctx.listBindings("");
        while(e.hasMore()) {
            Binding bd = (Binding)e.next();
            Object obj = bd.getObject();
            if(obj instanceof Context) {
                clear((Context)obj);
                ctx.destroySubcontext(bd.getName());
                continue;
            }
            ctx.unbind(bd.getName());
        }
    }

    /**
     * Naming errors are printed, and whatever text was built before the error is returned.
     */
    public static String toString(Context ctx)
    {
        StringBuffer b = new StringBuffer();
        try {
            listBindings(ctx, b, "\t", null);
        }
        catch(NamingException nex) {
            nex.printStackTrace();
            System.err.println(nex.toString(true));
        }

        return b.toString();
    }

    /**
     * processed is shared across calls; objects already in it are left out and newly listed ones
     * are added, so one object is listed only once.
     */
    public static String toString(Context ctx, List processed)
    {
        StringBuffer b = new StringBuffer();
        try {
            listBindings(ctx, b, "\t", processed);
        }
        catch(NamingException nex) {
            nex.printStackTrace();
            System.err.println(nex.toString(true));
        }

        return b.toString();
    }
    
    /**
     * path starts as "\t" and grows by each context name plus "/", so binding "ds" under "jdbc"
     * prints as "\tjdbc/ds", a tab, then the value or its class name.
     */
    private static void listBindings(Context ctx, StringBuffer sb, String path, List processed)
        throws NamingException
    {
        boolean something = false;
        // Contexts of this class are skipped completely, without even a path line.
        if("org.apache.naming.resources.FileDirContext".equals(ctx.getClass().getName())) {
            return;
        }
        NamingEnumeration e = ctx.listBindings("");
        while(e.hasMore()) {
            Binding bd = null;
            // A binding that fails to load is reported on standard error and the loop moves on.
            try {
                bd = (Binding)e.next();
            }
            catch(Throwable x) {
                System.err.println("NameBind.listBindings : " + x.toString());
                continue;
            }
            Object obj = bd.getObject();
            if(obj instanceof Context) {
                something = true;
                listBindings((Context)obj, sb, path + bd.getName() + "/", processed);
                continue;
            }
            
            // The processed check runs before the .jsp filter, so a skipped .jsp object is still
            // recorded as processed.
            if(processed != null) {
                if(processed.contains(obj)) {
                    continue;
                }
                processed.add(obj);
            }
            // Leave jsp files out of the list of bindings
            if(bd.getName().endsWith(".jsp")) {
                continue;
            }
                
            something = true;
            sb.append(path).append(bd.getName());
            // A null object is printed as its name alone, and a String is printed as its value.
            if(obj != null) {
                sb.append('\t');
                if(obj instanceof String) {
                    sb.append(obj);
                }
                else {
                    sb.append(obj.getClass().getName());
                }
            }
            sb.append(nl);
        }
        
        // An empty context, or one whose entries were all skipped, still gets a line holding just
        // its path.
        if(!something) {
            sb.append(path).append(nl);
        }
    }
}
