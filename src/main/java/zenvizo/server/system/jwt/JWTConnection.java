/*
 * Serializable description of one terminal connection: a mandatory name and URL, optional device,
 * screen, charset and keymap, timing and size settings, flags, triggers, key bindings and
 * credential maps. The name and url setters reject null with IllegalArgumentException. The other
 * string setters accept null and otherwise store a new String. Array setters keep the caller's
 * array, while clone builds new arrays with cloned elements, and toString gives the one-line form
 * that the admin tools print.
 */
package zenvizo.server.system.jwt;

import java.io.Serializable;

public class JWTConnection implements Serializable{
	String name;
	String url;
	String device;
	String screen;
	String charset;
	String keymap;
	int readSpacing;
	int maxcnx;
	String date;
	/**
	 * Only these two timing fields have non-zero defaults; readSpacing and maxcnx start at 0
	 * unless set.
	 */
	int timeoutWait=500;
	int waitConnection=60000;
	boolean uppercase=false,
			trim=false,
			fwdPrint=false,
			videoMode=false;
	Trigger[] trigger;
	String[] keyBinding;
	JWTCredentialMap[] jwtCredentialMap;

	/**
	 * Leaves name and url null, so clone needs setName and setUrl to have been called first.
	 */
	public JWTConnection() 			{ super(); }
	public JWTConnection(String name) {
		super();
		if(name==null) throw new IllegalArgumentException("Name is mandatory");
		this.name = new String(name);
		// The creation time in milliseconds, as a decimal string, becomes the initial date.
		date = ""+System.currentTimeMillis();
	}
	public void setName(String n) { 
		if(n==null) throw new IllegalArgumentException("Name is mandatory");
		name = new String(n); 
	}
	public String getName() 		{ return name; }
	public void setUrl(String p) { 
		if(p==null) throw new IllegalArgumentException("Url is mandatory");
		url = new String(p); 
	}
	public String getUrl() 		{ return url; }
	public void setDevice(String p) { device=p==null?null:new String(p); }
	public String getDevice() 		{ return device; }
	public void setScreen(String p) { screen = p==null?null:new String(p); }
	public String getScreen() 		{ return screen; }
	public void setCharset(String p){ charset = p==null?null:new String(p);}
	public String getCharset() 		{ return charset; }
	public void setKeymap(String p){ keymap = p==null?null:new String(p);}
	public String getKeymap() 		{ return keymap; }
	public void setReadSpacing(int p) 	{ readSpacing = p; }
	public int getReadSpacing() 		{ return readSpacing; }
	public void setMaxcnx(int p) 	{ maxcnx 		 = p; }
	public int getMaxcnx() 			{ return maxcnx; }
	public void setDate(String d) 	{ date 			 = d; }
	public String getDate() 		{ return date; }
	public void setTimeoutWait(int p)  { timeoutWait  = p; }
	public int getTimeoutWait() 	   { return timeoutWait; }
	public void setWaitConnection(int p) { waitConnection = p; }
	public int getWaitConnection() 	  	 { return waitConnection; }
	public void setUppercase(boolean p)  { uppercase = p; }
	public boolean getUppercase() 		 { return uppercase; }
	public void setTrim(boolean p)  	 { trim = p; }
	public boolean getTrim() 		 	 { return trim; }
	public void setFwdPrint(boolean p)   { fwdPrint = p; }
	public boolean getFwdPrint() 		 { return fwdPrint; }
	public void setVideoMode(boolean p)  { videoMode = p; }
	public boolean getVideoMode() 		 { return videoMode; }
	/**
	 * Arrays are stored by reference, so later changes to the caller's array show here too.
	 */
	public void setTrigger(Trigger[] t) { trigger = t; }
	public Trigger[] getTrigger() 		{ return trigger; }
	public void setKeyBinding(String[] t) { keyBinding = t; }
	public String[] getKeyBinding() 	  { return keyBinding; }
	public void setJWTCredentialMap(JWTCredentialMap[] cm) { jwtCredentialMap = cm; }
	public JWTCredentialMap[] getJWTCredentialMap() 		{ return jwtCredentialMap; }

	public Object clone(){
		// This constructor stamps the current time, which the date copy below overwrites only when
		// this object's date is non-null. Name and url must be set, because new String on null
		// throws.
		JWTConnection c = new JWTConnection(new String(getName()));
		c.setUrl(new String(getUrl()));
		try{
			// A null optional string makes new String throw NullPointerException, which is caught,
			// so the copy keeps null for that field.
			c.setDevice(new String(getDevice()));
		}catch(NullPointerException ex){}
		try{
	        c.setScreen(new String(getScreen()));
        }catch(NullPointerException ex){}
		try{
        	c.setCharset(new String(getCharset()));
        }catch(NullPointerException ex){}
		try{
            c.setKeymap(new String(getKeymap()));
        }catch(NullPointerException ex){}
		try{
    	    c.setDate(new String(getDate()));
        }catch(NullPointerException ex){}
		c.setReadSpacing(getReadSpacing());
		c.setMaxcnx(getMaxcnx());

		c.setTimeoutWait(getTimeoutWait());
		c.setWaitConnection(getWaitConnection());
		c.setUppercase(getUppercase());
		c.setTrim(getTrim());
		c.setFwdPrint(getFwdPrint());
		c.setVideoMode(getVideoMode());
		// Each trigger and credential map is cloned separately, so editing the copy's elements
		// leaves this object's untouched.
		if(getTrigger()!=null){
			Trigger[] trig = new Trigger[getTrigger().length];
			for(int i=0;i<getTrigger().length;i++)
				trig[i] = (Trigger)getTrigger()[i].clone();
			c.setTrigger(trig);
        }
		if(getKeyBinding()!=null){
			String[] keys = new String[getKeyBinding().length];
			for(int i=0;i<getKeyBinding().length;i++)
				keys[i] = new String(getKeyBinding()[i]);
			c.setKeyBinding(keys);
		}
		if(getJWTCredentialMap()!=null){
			JWTCredentialMap[] cm = new JWTCredentialMap[getJWTCredentialMap().length];
			for(int i=0;i<getJWTCredentialMap().length;i++)
				cm[i] = (JWTCredentialMap)getJWTCredentialMap()[i].clone();
			c.setJWTCredentialMap(cm);
        }
		return c;
	}

	public String toString(){
		StringBuffer res = new StringBuffer("name=");
		res.append(name);
		res.append(" url=").append(url);
		res.append(" device=").append(device);
		res.append(" screen=").append(screen);
		res.append(" charset=").append(charset);
		res.append(" keymap=").append(keymap);
		res.append(" readSpacing=").append(readSpacing);
		res.append(" maxcnx=").append(maxcnx);
		res.append(" date=").append(date);
		res.append(" timeoutWait=").append(timeoutWait);
		res.append(" uppercase=").append(uppercase);
		res.append(" trim=").append(trim);
		res.append(" fwdPrint=").append(fwdPrint);
		res.append(" videoMode=").append(videoMode);
		// Triggers print numbered from 1, e.g. " trigger-1=...", and key bindings are joined with
		// "+", so {"a:b","c:d"} gives keyBinding=a:b+c:d.
		for(int i=0;trigger!=null && i<trigger.length;i++){
			res.append(" trigger-").append(i+1).append("=");
			res.append(trigger[i].toString());
		}
		res.append(" keyBinding=");
		for(int i=0;keyBinding!=null && i<keyBinding.length;i++){
			res.append(keyBinding[i]);
			if(i<keyBinding.length-1) res.append("+");
		}
		for(int i=0;jwtCredentialMap!=null && i<jwtCredentialMap.length;i++){
			res.append(" jwtCredentialMap-").append(i+1).append("=");
			res.append(jwtCredentialMap[i].toString());
		}
		return res.toString();
	}
}
