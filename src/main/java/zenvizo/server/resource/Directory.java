package zenvizo.server.resource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * A tree of names. Each entry holds either a bound object or a nested Directory, keyed by its
 * name.
 */
public class Directory {

    String name;
    HashMap content;

    public Directory(String n) {
        name = new String(n);
        content = new HashMap();
    }

    // Arborescence
    public Directory createSubdirectory(String n) {
        Directory sub = new Directory(n);
        // Replaces any entry already under n, including an existing subdirectory and everything
        // below it.
        content.put(n, sub);
        return sub;
    }

    /**
     * bind an object under a slash-separated path, creating missing subdirectories
     */
    static void addBinding(Directory dir, String path, Object mcf) {
        StringTokenizer st = new StringTokenizer(path, "/");
        bind(dir, st, mcf);
    }

    static void bind(Directory dir, StringTokenizer path, Object mcf) {
        String comp = null;
        // A path with no components, such as "/", makes nextToken throw NoSuchElementException.
        do {
            comp = path.nextToken();
        } while(comp.length() == 0);
        if(!path.hasMoreElements()) {
            dir.bind(comp, mcf);
            return;
        }
        // If an intermediate component is already bound to something other than a Directory, this
        // cast throws ClassCastException.
        Directory sub = (Directory) dir.lookup(comp);
        if(sub == null) {
            sub = dir.createSubdirectory(comp);
        }
        bind(sub, path, mcf);
    }

    /**
     * bind a path to a MCF
     * @param name the path in the form a/b/c/d
     * @param o the MCF
     */
    public void bind(String name, Object o) {
        // A plain name goes into this level. "a/b/c" creates a and b as needed and binds c inside
        // b.
        if(name.indexOf('/') == -1) {
            content.put(name, o);
        } else {
            bind(this, new StringTokenizer(name, "/"), o);
        }
    }

    /**
     * lookup the MCF bound to a path in the form a/b/c/d
     * @param path the path
     * @return Object the MCF
     */
    public Object lookup(String path) {
        // An empty path returns this directory itself.
        if ( path.length() == 0 ) return this;
        if(path.indexOf('/') == -1) {
            return content.get(path);
        }
        return lookup(this, new StringTokenizer(path, "/"));
    }
    
    private Object lookup(Directory dir, StringTokenizer path) {
        String comp = path.nextToken();
        Object o = dir.content.get(comp);
        if(!path.hasMoreElements()) {
            return o;
        }
        // A missing or non-directory intermediate component throws IllegalArgumentException naming
        // that component.
        if(!(o instanceof Directory)) {
            throw new IllegalArgumentException(comp);
        }
        return lookup((Directory) o, path);
    }

    /**
     * Lists only this level. Values may be nested Directory nodes.
     */
    public Iterator listBindings() {
        return content.entrySet().iterator();
    }
}
