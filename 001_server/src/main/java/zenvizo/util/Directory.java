package zenvizo.util;

import java.util.HashMap;
import java.util.Iterator;

import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;
import javax.naming.NotContextException;

/**
 * A detached copy of a naming tree: each entry holds a bound value or a sub-Directory, so the
 * tree can be rebuilt into a real Context later.
 */
public class Directory {

	String name;
	HashMap content = new HashMap();

	/** The root is named "". */
	public Directory(String name) {
		this.name = name;
	}

	/** The subdirectory of that name, created when there is none yet. */
	public Directory createSubdirectory(String n) {
		Object o = content.get(n);
		if (o instanceof Directory)
			return (Directory) o;
		Directory sub = new Directory(n);
		content.put(n, sub);
		return sub;
	}

	/**
	 * Binds value under a name; a name "a/b/c" binds c in the subdirectories a and b, created as
	 * needed. Empty components are skipped.
	 * @throws NotContextException when a component is bound to a value, not a directory
	 * @throws NameAlreadyBoundException when the last component is a directory
	 */
	public void bind(String n, Object value) throws NamingException {
		String[] comp = n.split("/");
		Directory dir = this;
		String last = null;
		for (int i = 0; i < comp.length; i++) {
			if (comp[i].length() == 0)
				continue;
			if (last != null) {
				Object o = dir.content.get(last);
				if (o != null && !(o instanceof Directory))
					throw new NotContextException(last + " in " + n);
				dir = dir.createSubdirectory(last);
			}
			last = comp[i];
		}
		if (last == null)
			throw new NamingException("empty name: " + n);
		if (dir.content.get(last) instanceof Directory)
			throw new NameAlreadyBoundException(n);
		dir.content.put(last, value);
	}

	/** Iterator of Map.Entry: name, then the value or a Directory for a subtree. */
	public Iterator listBindings() {
		return content.entrySet().iterator();
	}
}
