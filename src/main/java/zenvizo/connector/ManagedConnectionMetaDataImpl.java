/*
 * Holds the values given to the constructor and returns each one unchanged through the
 * ManagedConnectionMetaData getters. Nothing is computed or checked, so null names and any
 * maxConnections pass through as given.
 */
package zenvizo.connector;

import java.io.Serializable;

import javax.resource.spi.ManagedConnectionMetaData;

/**
 * Metadata of a managed connection: the EIS product, the user connected and the device (terminal,
 * line...) the connection uses.
 */
public class ManagedConnectionMetaDataImpl implements ManagedConnectionMetaData, Serializable
{
	static final long serialVersionUID = 1L;

	String productName;
	String productVersion;
	int maxConnections;
	String userName;
	String deviceName;

	public ManagedConnectionMetaDataImpl(String productName, String productVersion, int maxConnections,
	                                     String userName, String deviceName)
	{
		this.productName = productName;
		this.productVersion = productVersion;
		this.maxConnections = maxConnections;
		this.userName = userName;
		this.deviceName = deviceName;
	}

	public String getEISProductName()
	{
		return productName;
	}

	public String getEISProductVersion()
	{
		return productVersion;
	}

	/**
	 * Returned as given; the connector interface reads 0 as no known limit.
	 */
	public int getMaxConnections()
	{
		return maxConnections;
	}

	public String getUserName()
	{
		return userName;
	}

	public String getDeviceName()
	{
		return deviceName;
	}
}
