package zenvizo.server.deploy.runtime;

import zenvizo.server.deploy.Description;
import zenvizo.util.LoadedObject;

/**
 * <p>
 * <b>Purpose:</b><br>
 * Defines a .ear file.
 * </p>
 *
 */
public class ZenvizoEa extends Description implements LoadedObject
{
	static final long serialVersionUID = -8509720016033596272L;
	
	EnterpriseApplication[] enterpriseApplication;
	BusinessProcess businessProcess;
	/**
	 * Defaults to 1 when the version is not set.
	 */
	int version = 1;
	public transient long loadTime;
	public transient long lastModified;

	public ZenvizoEa()
	{
	}
	
	/**
	 * Sets the version.
	 * 
	 * @param value version.
	 */
	public void setVersion(int value)
	{
		version = value;
	}
	
	/**
	 * Returns the version.
	 * 
	 * @return version.
	 */
	public int getVersion()
	{
		return version;
	}

	/**
	 * Sets the array of enterprise-application elements.
	 *
	 * @param applications array of enterprise-application elements.
	 */
	public void setEnterpriseApplication(EnterpriseApplication[] applications)
	{
		enterpriseApplication = applications;
	}

	/**
	 * Gets the array of enterprise-application elements.
	 *
	 * @return array of enterprise-application objects.
	 */
	public EnterpriseApplication[] getEnterpriseApplication()
	{
		return enterpriseApplication;
	}

	/**
	 * Sets the BusinessProcess object.
	 *
	 * @param bp BusinessProcess object.
	 */
	public void setBusinessProcess(BusinessProcess bp)
	{
		businessProcess = bp;
	}

	/**
	 * Gets the BusinessProcess object.
	 *
	 * @return BusinessProcess object.
	 */
	public BusinessProcess getBusinessProcess()
	{
		return businessProcess;
	}

	/**
	 * Sets the load timestamp on every enterprise application.
	 * @param time load timestamp.
	 */
	public void setLoadTime(long time) 
	{ 
		// The load time is stored on each enterprise application, not in this object's own
		// loadTime field. With no applications this does nothing.
		if(enterpriseApplication != null)
			for (int i = 0; i < enterpriseApplication.length; i++)
				enterpriseApplication[i].setLoadTime(time);
	}
	
	/**
	 * Returns the latest load timestamp of the enterprise applications.
	 * @return last timestamp.
	 */
	public long getLoadTime() 
	{ 
		// The result is the latest application load time. Example: 100 and 250 give 250. It is 0
		// when there are no applications or none is above 0.
		long loadTime = 0;

		if(enterpriseApplication != null)
			for (int i = 0; i < enterpriseApplication.length; i++)
			{
				if(enterpriseApplication[i].getLoadTime() > loadTime)
					loadTime = enterpriseApplication[i].getLoadTime();
			}
		
		return loadTime;
	}

	/**
	 * Has no effect; the modification timestamp comes from the enterprise applications.
	 *
	 * @param time last modification timestamp.
	 */
	public void setLastModified(long time) 
	{}

	/**
	 * Returns the latest modification timestamp of the enterprise applications.
	 *
	 * @return last modified time stamp.
	 */
	public long getLastModified() 
	{ 
		// The result is the latest modification time across the applications, and 0 when there are
		// none.
		long lastModified = 0;

		if(enterpriseApplication != null)
			for (int i = 0; i < enterpriseApplication.length; i++)
			{
				if(enterpriseApplication[i].getLastModified() > lastModified)
					lastModified = enterpriseApplication[i].getLastModified();
			}
		
		return lastModified; 
	}
}
