package zenvizo.server.deploy.runtime;

import zenvizo.util.LoadedObject;

/**
 * <p>
 * <b>Purpose:</b><br>
 * Defines a .jar file.
 * </p>
 *
 */
public class ZenvizoEjbJar extends NamedDescription implements LoadedObject
{
	static final long serialVersionUID = -8751971497933073620L;
	
	RtEjbJar[] rtEjbJar;
	public transient long loadTime;
	public transient long lastModified;
	
	public ZenvizoEjbJar()
	{
	}

	/**
	 * Sets the array of RtEjbJar objects.
	 *
	 * @param value array of RtEjbJar objects.
	 */
	public void setRtEjbJar(RtEjbJar[] value)
	{
		rtEjbJar = value;
	}

	/**
	 * Gets the array of RtEjbJar objects.
	 *
	 * @return array of RtEjbJar objects.
	 */
	public RtEjbJar[] getRtEjbJar()
	{
		return rtEjbJar;
	}

	/**
	 * Gets the named RtEjbJar object.
	 *
	 * @param name name of the RtEjbJar object to get.
	 *
	 * @return RtEjbJar object.
	 */
	public RtEjbJar getRtEjbJar(String name)
	{
		// name must not be null once jars are present. The first jar with that name is returned.
		if( rtEjbJar == null)
			return null;
		
		for( int i = 0; i < rtEjbJar.length; i++)
			if( name.equals(rtEjbJar[i].getName()) )
				return rtEjbJar[i];
		
		return null;
	}

	/**
	 * Gets the RtEjbJar object specified by the moduleId.
	 *
	 * @param id moduleId of RtEjbJar to get.
	 *
	 * @return RtEjbJar object.
	 */
	public RtEjbJar getRtEjbJarById(String id)
	{
		if( rtEjbJar == null)
			return null;
		
		// Every jar's module id must be non-null. A null id matches nothing.
		for( int i = 0; i < rtEjbJar.length; i++)
			if( rtEjbJar[i].getModuleId().equals(id) )
				return rtEjbJar[i];
		
		return null;
	}

	/**
	 * Sets the load timestamp on every RtEjbJar.
	 * @param time load timestamp.
	 */
	public void setLoadTime(long time) 
	{ 
		// Timestamps are stored on each RtEjbJar. The loadTime and lastModified fields of this
		// object are not read or written by these methods.
		if( rtEjbJar != null )
			for( int i = 0; i < rtEjbJar.length; i++)
				rtEjbJar[i].setLoadTime(time);
	}
	
	/**
	 * Returns the latest load timestamp of the RtEjbJar objects.
	 * @return last timestamp.
	 */
	public long getLoadTime() 
	{ 
		// The result is the latest jar load time, or 0 when there are no jars.
		long loadTime = 0;
		
		if( rtEjbJar != null )
			for( int i = 0; i < rtEjbJar.length; i++)
			{
				if(rtEjbJar[i].getLoadTime() > loadTime)
					loadTime = rtEjbJar[i].getLoadTime();
			}
			
		return loadTime;
	}

	/**
	 * Sets the last modification timestamp on every RtEjbJar.
	 *
	 * @param time last modification timestamp.
	 */
	public void setLastModified(long time) 
	{
		if( rtEjbJar != null )
			for( int i = 0; i < rtEjbJar.length; i++)
				rtEjbJar[i].setLastModified(time);
	}

	/**
	 * Returns the latest modification timestamp of the RtEjbJar objects.
	 *
	 * @return last modified time stamp.
	 */
	public long getLastModified() 
	{ 
		// The result is the latest jar modification time, or 0 when there are no jars.
		long lastModified = 0;
		
		if( rtEjbJar != null )
			for( int i = 0; i < rtEjbJar.length; i++)
			{
				if(rtEjbJar[i].getLastModified() > lastModified)
					lastModified = rtEjbJar[i].getLastModified();
			}	

		return lastModified; 
	}
	
	public boolean equals(Object o)
	{
		// Equal when both jar arrays are null, or when they have the same length and equal jars in
		// the same order. Name and description are not compared.
		if( o != null && o instanceof ZenvizoEjbJar )
		{
			RtEjbJar[] rtc = ((ZenvizoEjbJar)o).getRtEjbJar();
			
			if( (rtEjbJar == null && rtc != null) || (rtEjbJar != null && rtc == null))
				return false;

			if( rtEjbJar != null && rtc != null )
			{
				if( rtEjbJar.length != rtc.length )
					return false;
				
				for( int i = 0; i < rtEjbJar.length; i++)
					if( !rtEjbJar[i].equals(rtc[i]))
						return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Matches by identity rather than equals, and replaces only the first such entry. If old is
	 * not present, nothing changes.
	 */
	void replace(RtEjbJar old, RtEjbJar upd)
	{
		if( rtEjbJar != null )
			for( int i = 0; i < rtEjbJar.length; i++)
				if( rtEjbJar[i] == old )
				{
					rtEjbJar[i] = upd;
					return;
				}
	}
}
