package zenvizo.server.system.printer;

import java.io.IOException;
import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;

import zenvizo.printer.PrintServerConf;
import zenvizo.server.JrmpExecution;

/**
 * This class provides the implementation of 
 * the PrinterManagement interface.
 * <p>
 */
public class PrinterManagement_JRMP extends JrmpExecution
  implements PrinterManagement {
  // BEGIN: Business Logic Methods


  /**
   * Get the PrintServerConf configuration.
   * @return the PrintServerConf.
   * @exception RemoteException
   *            if the EJB connection fails.
   * @exception IOException
   *            if the printer configuration cannot be accessed or fails.
   */
  public PrintServerConf getPrintServerConf() throws IllegalArgumentException, RemoteException, IOException {
    // A no-argument call passes null as the argument array.
    Object[] args = null;
    // The method name with its fully qualified parameter types, exactly as the signature is
    // declared.
    String s = "getPrintServerConf()"; 
    try {
      return (PrintServerConf)execute(s,args);
    } catch (Exception e) {
      // Declared exceptions and EJBException pass through unchanged. Anything else is wrapped in
      // EJBException, not RemoteException as in the Acp stub.
      if( e instanceof IllegalArgumentException ) {
        throw(IllegalArgumentException)e;
      } else if( e instanceof RemoteException ) {
        throw(RemoteException)e;
      } else if( e instanceof IOException )  {
        throw(IOException)e;
      } else if( e instanceof EJBException )  {
        throw(EJBException)e;
      } else {
        throw new EJBException( e );
      }
    }
  }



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
  public long setPrintServerConf(PrintServerConf desc)  throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {
    Object[] args = new Object[1];
    args[0] = desc;
    String s = "setPrintServerConf(zenvizo.printer.PrintServerConf)";
    try {
      // The result is unboxed from a Long. A null result throws NullPointerException, which is
      // then wrapped in EJBException.
      return ((Long) execute(s,args)).longValue();
    } catch (Exception e) {
      if( e instanceof IllegalStateException ) {
        throw(IllegalStateException)e;
      } else if( e instanceof IllegalArgumentException ) {
        throw(IllegalArgumentException)e;
      } else if( e instanceof RemoteException ) {
        throw(RemoteException)e;
      } else if( e instanceof IOException )  {
        throw(IOException)e;
      } else if( e instanceof EJBException )  {
        throw(EJBException)e;
      } else {
        throw new EJBException( e );
      }
    }
  }


  // END: Business Logic Methods

  public PrinterManagement ejbCreate() throws CreateException,RemoteException {
    // Returns whatever PrinterManagement the execution produces, or fails with the same wrapping
    // rules.
    Object[] args = null;
    String s = "ejbCreate()"; 
    try {
      return (PrinterManagement)execute(s,args);
    } catch (Exception e) {
      if( e instanceof CreateException ) {
        throw(CreateException)e;
      } else if( e instanceof RemoteException ) {
        throw(RemoteException)e;
      } else if( e instanceof EJBException ) {
        throw(EJBException)e;
      } else {
        throw new EJBException( e );
      }
    }
  }

}
