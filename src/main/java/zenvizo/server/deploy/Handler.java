/*
 * Describes one message handler by name, class, init parameters, header, role and port name; clone
 * copies the strings and clones each init parameter so the copy shares no parameter objects.
 */
package zenvizo.server.deploy;

import java.io.Serializable;

public class Handler implements Serializable {
	static final long serialVersionUID = -6799622239623256737L;
	
    String handlerName;
    String handlerClass;
    InitParam[] initParam;
    String soapHeader;
    String soapRole;
    String portName;

    public void setHandlerName(String value) {
        // Each string setter stores a fresh copy and silently ignores null, keeping whatever value
        // was set before.
        try {this.handlerName=new String(value);} catch(NullPointerException nx) {}
    }
    public String getHandlerName() {
        return this.handlerName;
    }
	public void setHandlerClass(String value) {
		try {this.handlerClass=new String(value);} catch(NullPointerException nx) {}
	}
    public String getHandlerClass() {
        return handlerClass;
    }
	public void setInitParam(InitParam[] value) {this.initParam=value;}
	public InitParam[] getInitParam() {return this.initParam;}
	public void setSoapHeader(String value) {
		try {this.soapHeader=new String(value);} catch(NullPointerException nx) {}
	}
    public String getSoapHeader() {
        return this.soapHeader;
    }
	public void setSoapRole(String value) {
		try {this.soapRole=new String(value);} catch(NullPointerException nx) {}
	}
    public String getSoapRole() {
        return this.soapRole;
    }
	public void setPortName(String value) {
		try {this.portName=new String(value);} catch(NullPointerException nx) {}
	}
    public String getPortName() {
        return this.portName;
    }
	/**
	 * Null source fields pass through because the setters skip nulls; the init parameter array is
	 * rebuilt only when present, otherwise the copy's array stays null.
	 */
	public Object clone() {
		Handler ha = new Handler();
		ha.setHandlerName(getHandlerName());
		ha.setHandlerClass(getHandlerClass());
		ha.setSoapHeader(getSoapHeader());
		ha.setSoapRole(getSoapRole());
		ha.setPortName(getPortName());
		if(initParam!=null) {
			int l=initParam.length;
			InitParam[] ip=new InitParam[l];
			for(int i=0; i<l; i++)
				ip[i]=(InitParam)initParam[i].clone();
			ha.setInitParam(ip);
		}
		return ha;
	}
}
