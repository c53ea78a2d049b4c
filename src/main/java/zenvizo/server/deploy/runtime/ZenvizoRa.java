package zenvizo.server.deploy.runtime;

import java.io.File;

import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.util.LoadedObject;

/**
 * <p>
 * <b>Purpose:</b><br>
 * Defines a .rar file.
 * </p>
 *
 */
public class ZenvizoRa extends NamedDescription implements LoadedObject
{
	static final long serialVersionUID = 104805909860037794L;
	
	RtConnector[] rtConnector;
	public transient long loadTime;
	public transient long lastModified;
	public transient String path;
	public transient String unixPath;
	
	public ZenvizoRa()
	{
	}
	
	/**
	 * Sets the array of rt-connector objects.
	 *
	 * @param value array of rt-connector objects.
	 */
	public void setRtConnector(RtConnector[] value)
	{
		rtConnector = value;
	}

	/**
	 * Gets the array of rt-connector objects.
	 *
	 * @return array of rt-connector objects.
	 */
	public RtConnector[] getRtConnector()
	{
		return rtConnector;
	}

	/**
	 * Gets the rt-connector specified by the JNDI name.
	 *
	 * @param jndi name of rt-connector to get.
	 *
	 * @return rt-connector object.
	 */
	public RtConnector getRtConnector(String jndi)
	{
		// jndi must not be null once connectors are present. The first match wins.
		if( rtConnector == null)
			return null;
		
		for( int i = 0; i < rtConnector.length; i++)
			if( jndi.equals(rtConnector[i].getJndiName()) )
				return rtConnector[i];
		
		return null;
	}

	/**
	 * Gets the rt-connector specified by the moduleId.
	 *
	 * @param id moduleId of rt-connector to get.
	 *
	 * @return rt-connector object.
	 */
	public RtConnector getRtConnectorById(String id)
	{
		if( rtConnector == null)
			return null;
		
		// Every connector's module id must be non-null. A null id matches nothing.
		for( int i = 0; i < rtConnector.length; i++)
			if( rtConnector[i].getModuleId().equals(id) )
				return rtConnector[i];
		
		return null;
	}

	/**
	 * Sets the path for each RtConnector object in this ZenvizoRa object.
	 * 
	 * @param value path to the file containing the module.
	 */
	public void setPath(String value)
	{
		// A null value throws here. The path reaches only the connectors present now. It does not
		// reset the cached unixPath.
		path = new String(value);
		if( rtConnector != null)
		{
			for( int i = 0; i < rtConnector.length; i++)
			{
				rtConnector[i].setPath(path);
			}
		}
	}

	/**
	 * Returns the path to the file containing the module.
	 * 
	 * @return path to the file.
	 */
	public String getPath()
	{
		return path;
	}

	/**
	 * Gets the path of the module file relative to the zenvizo base directory,
	 * with <code>/</code> separators and no leading <code>/</code>.
	 *
	 * @return unix-style path to the file.
	 */
	public synchronized String getUnixPath()
	{
		// Computed once from path, so path must be set before the first call, and later setPath
		// calls do not change the result. Example: base "/opt/zenvizo" and path
		// "/opt/zenvizo/deploy/x.rar" give "deploy/x.rar".
		if( unixPath == null )
		{
			unixPath = path;
			
			String zenvizoBase = DeployDescriptor.zenvizoBase;

			// The base prefix is stripped before separators are converted, so zenvizoBase must use
			// the same separators as path.
			if( unixPath.startsWith(zenvizoBase))
				unixPath = unixPath.substring(zenvizoBase.length());

			unixPath = unixPath.replace(File.separatorChar, '/');

			if( unixPath.startsWith("/"))
				unixPath = unixPath.substring(1);
		}
		
		return unixPath;
	}

	/**
	 * Sets the load timestamp on every rt-connector.
	 * @param time load timestamp.
	 */
	public void setLoadTime(long time) 
	{
		// Timestamps are stored on each connector. With no connectors this does nothing.
		if( rtConnector != null )
			for( int i = 0; i < rtConnector.length; i++)
				rtConnector[i].setLoadTime(time);
	}
	
	/**
	 * Returns the latest load timestamp of the rt-connectors.
	 * @return last timestamp.
	 */
	public long getLoadTime() 
	{ 
		// The result is the latest connector load time, or 0 when there are none.
		long loadTime = 0;
		
		if( rtConnector != null )
			for( int i = 0; i < rtConnector.length; i++)
			{
				if(rtConnector[i].getLoadTime() > loadTime)
					loadTime = rtConnector[i].getLoadTime();
			}
			
		return loadTime;
	}

	/**
	 * Sets the last modification timestamp on every rt-connector.
	 *
	 * @param time last modification timestamp.
	 */
	public void setLastModified(long time) 
	{
		if( rtConnector != null )
			for( int i = 0; i < rtConnector.length; i++)
				rtConnector[i].setLastModified(time);
	}

	/**
	 * Returns the latest modification timestamp of the rt-connectors.
	 *
	 * @return last modified time stamp.
	 */
	public long getLastModified() 
	{ 
		// The result is the latest connector modification time, or 0 when there are none.
		long lastModified = 0;
		
		if( rtConnector != null )
			for( int i = 0; i < rtConnector.length; i++)
			{
				if(rtConnector[i].getLastModified() > lastModified)
					lastModified = rtConnector[i].getLastModified();
			}	

		return lastModified; 
	}

	public boolean equals(Object o)
	{
		// Equal when both connector arrays are null, or when they have the same length and equal
		// connectors in the same order. Name and description are not compared.
		if( o != null && o instanceof ZenvizoRa )
		{
			RtConnector[] rtc = ((ZenvizoRa)o).getRtConnector();
			
			if( (rtConnector == null && rtc != null) || (rtConnector != null && rtc == null))
				return false;

			if( rtConnector != null && rtc != null )
			{
				if( rtConnector.length != rtc.length )
					return false;
				
				for( int i = 0; i < rtConnector.length; i++)
					if( !rtConnector[i].equals(rtc[i]))
						return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Matches by identity and replaces only the first such entry. If old is not present, nothing
	 * changes.
	 */
	void replace(RtConnector old, RtConnector upd)
	{
		if( rtConnector != null )
			for( int i = 0; i < rtConnector.length; i++)
				if( rtConnector[i] == old )
				{
					rtConnector[i] = upd;
					return;
				}
	}
}
