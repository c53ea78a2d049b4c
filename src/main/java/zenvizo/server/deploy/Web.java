/*
 * Pairs a web module URI with its context root. The setters copy strings and ignore null. equals,
 * hashCode and clone treat two objects with the same pair as interchangeable, so a clone equals
 * its source.
 */
package zenvizo.server.deploy;

import java.io.Serializable;

public class Web implements Serializable{
	static final long serialVersionUID = -6281116695716111175L;
	
    String webUri;
    String contextRoot;

    public void setWebUri(String webUri) {
        try {
            this.webUri = new String(webUri);
        } catch(NullPointerException nex) {}
    }

    public String getWebUri() {
        return webUri;
    }
	
    public void setContextRoot(String contextRoot) {
        try {
            this.contextRoot = new String(contextRoot);
        } catch(NullPointerException nex) {}
    }

    public String getContextRoot() {
        return contextRoot;
    }
	
 	public Object clone() {
 		Web web = new Web();
 		web.setWebUri(this.getWebUri());
 		web.setContextRoot(this.getContextRoot());
 		return web;
 	}
 	
 	/**
 	 * Each field is compared null-safely: two nulls match, and a null on only one side makes the
 	 * objects differ.
 	 */
 	public boolean equals(Object o) {
 		if (o==null || !(o instanceof Web)) return false;
 		Web w=(Web)o;
 		if (this.webUri==null) {
 			if (w.getWebUri()!=null) return false;
 		} else {
 			if (!this.webUri.equals(w.getWebUri())) return false;
 		}
 		if (this.contextRoot==null) {
			if (w.getContextRoot()!=null) return false;
 		} else {
 			if (!this.contextRoot.equals(w.getContextRoot())) return false;
 		}
 		return true;
 	}
 	
 	/**
 	 * A null field counts as 0 and the first hash is scaled by 31 before the second is added, so
 	 * equal objects get equal hashes; two null fields give 0.
 	 */
 	public int hashCode() {
 		int h = (webUri == null) ? 0 : webUri.hashCode();
 		return 31 * h + ((contextRoot == null) ? 0 : contextRoot.hashCode());
 	}
}
