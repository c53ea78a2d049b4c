package zenvizo.server.system.printer;

import java.io.IOException;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;

import zenvizo.printer.PrintServerConf;

/**
 * This interface provides the management features for printer.
 */
public interface PrinterManagement extends EJBObject
{

  /**
   * Get the PrintServerConf configuration.
   * @return the PrintServerConf.
   * @exception RemoteException
   *            if the EJB connection fails.
   * @exception IOException
   *            if the printer configuration cannot be accessed or fails.
   */
  public PrintServerConf getPrintServerConf() throws IllegalArgumentException, RemoteException, IOException;



  /**
   * Set the PrintServerConf configuration.
   * @param desc the PrintServerConf.
   * @return The last-modified of new configuration.
   * @exception IllegalStateException
   *            if the modification date is an older date.
   * @exception IllegalArgumentException
   *            if the specified name is not valid.
   * @exception RemoteException
   *            if the EJB connection fails.
   * @exception IOException
   *            if the printer configuration cannot be accessed or fails.
   */
  public long setPrintServerConf(PrintServerConf desc)  throws IllegalStateException, IllegalArgumentException, RemoteException, IOException;
}
