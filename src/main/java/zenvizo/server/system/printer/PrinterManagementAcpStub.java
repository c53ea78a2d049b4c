package zenvizo.server.system.printer;

import java.io.IOException;
import java.rmi.RemoteException;

import javax.resource.cci.Interaction;

import zenvizo.client.AcpEJBObject;
import zenvizo.client.AcpHomeHandle;
import zenvizo.connector.AcpConnection;
import zenvizo.connector.AcpRecordFactory;
import zenvizo.printer.PrintServerConf;

/**
 * Stub implementation of PrinterManagement interface.
 * This class will be used automatically by APL, client code 
 * should not reference this class directly.
 */
public class PrinterManagementAcpStub extends AcpEJBObject implements PrinterManagement {
  public PrinterManagementAcpStub(String urlName, AcpHomeHandle handle) {
    super (urlName, handle);
  }

  /**
   * Shares the home stub's connection, interaction and record factory. The no-connection
   * constructor above leaves them to the base class.
   */
  public PrinterManagementAcpStub(String urlName, AcpHomeHandle handle, AcpConnection conn, Interaction interact, AcpRecordFactory factory) {
    super (urlName, handle);
    this.connection = conn;
    this.interact = interact;
    this.rfact = factory;
  }

  /**
   * Get the PrintServerConf configuration.
   * @return the PrintServerConf.
   * @exception RemoteException
   *            if the EJB connection fails.
   * @exception IOException
   *            if the printer configuration cannot be accessed or fails.
   */
  public PrintServerConf getPrintServerConf() throws IllegalArgumentException, RemoteException, IOException {
    try {
      // A no-argument call passes null for both the parameter types and the arguments.
      Object ret = execute(getUrl(), "getPrintServerConf", null, null);
      return (PrintServerConf) ret;
    }
    catch (Exception e) {
      // Declared exceptions are rethrown unchanged. Any other exception, including other runtime
      // exceptions and a failed cast of the result, becomes a RemoteException with an empty
      // message.
      if (e instanceof IllegalArgumentException) throw (IllegalArgumentException) e;
      if (e instanceof RemoteException) throw (RemoteException) e;
      if (e instanceof IOException) throw (IOException) e;
      throw new RemoteException("", e);
    }
  }



  /**
   * Set the PrintServerConf configuration.
   * @param conf the PrintServerConf.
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
  public long setPrintServerConf(PrintServerConf conf)  throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {
    try {
      // Parameter types and arguments are parallel arrays. Entry 0 of each describes the single
      // PrintServerConf argument.
      Class[]  params = new Class[1];
      Object[] args = new Object[1];

      params[0] = PrintServerConf.class;
      args[0] = conf;

      Object ret = execute(getUrl(), "setPrintServerConf", params, args);
      // The result arrives boxed as a Long. A null result throws inside the try and is reported as
      // a RemoteException.
      return ((Long) ret).longValue();
    }
    catch (Exception e) {
      if (e instanceof IllegalStateException) throw (IllegalStateException) e;
      if (e instanceof IllegalArgumentException) throw (IllegalArgumentException) e;
      if (e instanceof RemoteException) throw (RemoteException) e;
      if (e instanceof IOException) throw (IOException) e;
      throw new RemoteException("", e);
    }
  }

}
