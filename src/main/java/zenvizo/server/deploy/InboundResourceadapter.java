/*
 * Wraps one message adapter; clone gives the copy its own clone of the adapter, or none when this
 * one has none.
 */
package zenvizo.server.deploy;

import java.io.Serializable;

public class InboundResourceadapter implements Serializable, Cloneable {
	static final long serialVersionUID = -8038466439833975436L;
	
	Messageadapter messageadapter;

	public void setMessageadapter(Messageadapter value) {
		messageadapter=value;
	}

	public Messageadapter getMessageadapter() {
		return messageadapter;
	}

	public Object clone() {
		InboundResourceadapter in=new InboundResourceadapter();
		if(messageadapter!=null)
			in.setMessageadapter((Messageadapter)messageadapter.clone());
		return in;
	}
}
