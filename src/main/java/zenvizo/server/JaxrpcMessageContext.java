/*
 * Serializable copy of an Axis SOAP message context that can be sent to bean and back. It copies
 * the properties at construction and keeps the message as a SerSOAPMessage. It records each later
 * set and removal so that updateMessageContext replays only those changes onto a live Axis
 * context. The Axis context is transient, so getAxisMessageContext returns null after the object
 * is serialized and restored.
 */
package zenvizo.server;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPMessage;

import org.apache.axis.MessageContext;
import org.apache.axis.attachments.AttachmentPart;

public class JaxrpcMessageContext implements SOAPMessageContext, Serializable {
	Map properties;
	/**
	 * set and remove never share a name, because setProperty and removeProperty each take the name
	 * out of the other collection; the last call for a name wins.
	 */
	Map set;
	List remove;	
	boolean retc;
	SerSOAPMessage soapMessage;
	transient MessageContext axismc;
	
	public JaxrpcMessageContext(MessageContext mc) {
		SOAPMessage sm = ((SOAPMessageContext) mc).getMessage();
		soapMessage = new SerSOAPMessage(sm);
		axismc = mc;
		properties = new HashMap();
		set = new HashMap();
		remove = new ArrayList();
		Iterator it = mc.getPropertyNames();
		while (it.hasNext()) {
			String pn = (String) it.next();
			Object val = mc.getProperty(pn);
			// Keeps null values and values whose class is outside org.apache. Axis-internal
			// objects are dropped, except that the servlet request is reduced to its remote user
			// name. For example, a String property is copied, but an org.apache.axis object under
			// another name is skipped.
			if (val == null || (! val.getClass().getName().startsWith("org.apache."))) {
				properties.put(pn, val);
			}
			else if ("transport.http.servletRequest".equals(pn)) {
				HttpServletRequest req = (HttpServletRequest) val;
				String user = req.getRemoteUser();
				if (user != null)
					properties.put("javax.xml.rpc.security.auth.username", user);
			}
		}
	}

	public void setProperty(String name, Object value) {
		if (name == null || value == null) {
			throw new IllegalArgumentException();
		}
		properties.put(name, value);
		
		// saving properties that have been set (later will be transmitted to Axis MessageContext)
		this.remove.remove(name);
		this.set.put(name, value);
	}

	public Object getProperty(String name) {
		if (name == null) {
			throw new IllegalArgumentException();
		}		
		return properties.get(name);
	}

	public void removeProperty(String name) {
		if (name == null) {
			throw new IllegalArgumentException();
		}
		// A name mapped to null also throws here, since HashMap.remove returns null for it.
		if (properties.remove(name) == null)
			throw new IllegalArgumentException();
		
		// saving properties that have been included for removal (later will be updated to Axis MessageContext)
		this.remove.add(name);
		this.set.remove(name);
	}

	public boolean containsProperty(String name) {
		// Reports false for a name whose value is null, including one copied from Axis with a null
		// value.
		return properties.get(name) != null;
	}

	public Iterator getPropertyNames() {	
		// Returns a snapshot, so callers can remove properties while iterating.
		List names = new ArrayList();
		Iterator it = properties.keySet().iterator();
		while (it.hasNext()) {
			names.add(it.next());
		}
		return names.iterator();
	}
	
	public void setReturnCode(boolean c) {
		retc = c;
	}

	public SOAPMessage getMessage() {
		return soapMessage;
	}

	public void setMessage(SOAPMessage msg) {
		// Only a SerSOAPMessage is accepted; any other SOAPMessage throws ClassCastException.
		soapMessage = (SerSOAPMessage) msg;
	}

	public String[] getRoles() {
		return null;
	}
	
	public boolean updateMessageContext(MessageContext context) {
		// update Message Context properties
		Iterator it = remove.iterator();
		while (it.hasNext()) {
			context.removeProperty((String) it.next());
		}
		Iterator it1 = set.keySet().iterator();
		while (it1.hasNext()) {
			String name = (String) it1.next();
			context.setProperty(name, this.set.get(name));
		}
		SOAPMessage sm = ((SOAPMessageContext) context).getMessage();
		
		// update Message Context attachments if necessary
		if (soapMessage.getAttachmentsRemoved()) {
			sm.removeAllAttachments();
		}
		
		Iterator ait = soapMessage.getAddedAttachments();
		while (ait.hasNext()) {
			AttachmentPart ap = (AttachmentPart) ait.next();
			sm.addAttachmentPart(ap);
		}
		
		// False unless setReturnCode was called with true.
		return retc;
	}
	
	MessageContext getAxisMessageContext() {
		return axismc;
	}
}
