package zenvizo.util;

/**
 * A detached copy of a naming tree: each entry holds a bound value or a sub-Directory (of this
 * class), so the tree can be rebuilt into a real Context later. A name "a/b/c" binds c in the
 * subdirectories a and b, created as needed.
 */
public class Directory extends zenvizo.server.resource.Directory {

	/** The root is named "". */
	public Directory(String name) {
		super(name);
	}

	/** A new, empty subdirectory of that name, replacing any entry of the name. */
	public Directory createSubdirectory(String n) {
		Directory sub = new Directory(n);
		bind(n, sub);
		return sub;
	}
}
