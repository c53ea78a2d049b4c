/*
 * Names one module of an application: a connector, EJB or Java client path, or a web module. clone
 * and equals cover connector, ejb, java and web. The string setters keep the earlier value when
 * passed null, because new String(null) throws and the exception is swallowed.
 */
package zenvizo.server.deploy;

import java.io.Serializable;

/**
 * The type Module - specifies a jar that is a part of
 * this application.
 *
 */
public class Module
implements Serializable
{
	static final long serialVersionUID = 1941494034828996466L;
	
	String connector;
	String ejb;
	String java;
	Web web;
	String altDd;
	
	public void setConnector (String d)
	{
		try
		{
			connector = new String (d);
		}
		catch (NullPointerException nex)
		{}
	}
	
	public String getConnector ()
	{
		return connector;
	}
	
	public void setEjb (String d)
	{
		try
		{
			ejb = new String(d);
		}
		catch (NullPointerException nex)
		{}
	}
	
	public String getEjb ()
	{
		return ejb;
	}
	
	public void setWeb (Web w)
	{
		web = w;
	}
	
	public Web getWeb ()
	{
		return web;
	}
	
	public void setJava (String d)
	{
		try
		{
			java = new String (d);
		}
		catch (NullPointerException nex)
		{}
		
	}
	
	
	public String getJava ()
	{
		return java;
	}
	
	
	@Override
	public Object clone()
	{
		// A new Module starts with null fields, so the setters' null rule leaves null values null
		// on the copy.
		Module mod = new Module();
		mod.setConnector(getConnector());
		mod.setEjb(getEjb());
		mod.setJava(getJava());
		if (getWeb() != null)
			mod.setWeb((Web)getWeb().clone());
		return mod;
	}
	
	@Override
	public boolean equals (Object m)
	{
		// Each of the four fields must be null on both sides or equal; web is compared last,
		// through Web.equals.
		if (m == null || !(m instanceof Module))
			return false;
		
		Module mod = (Module)m;
		
		if (connector == null)
		{
			if (mod.getConnector() != null)
				return false;
		}
		else if (!connector.equals(mod.getConnector()))
			return false;
		
		if (ejb == null)
		{
			if (mod.getEjb() != null)
				return false;
		}
		else if (!ejb.equals(mod.getEjb()))
			return false;
		
		if (java == null)
		{
			if (mod.getJava() != null)
				return false;
		}
		else if (!java.equals(mod.getJava()))
			return false;
		
		if (web == null)
		{
			if (mod.getWeb() != null)
				return false;
			else 
				return true;
		}
		else
			return web.equals(mod.getWeb());
	}   
}
