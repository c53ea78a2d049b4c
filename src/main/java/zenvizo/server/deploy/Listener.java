/*
 * Names the class of one listener, stored exactly as given.
 */
package zenvizo.server.deploy;

import java.io.Serializable;

public class Listener implements Serializable
{
	static final long serialVersionUID = -7516251870404366920L;
	
    String listenerClass;

    public void setListenerClass(String value) { listenerClass=value;}

    public String getListenerClass() { return listenerClass; }
}
