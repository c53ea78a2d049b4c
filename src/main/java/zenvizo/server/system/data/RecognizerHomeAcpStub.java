package zenvizo.server.system.data;

import java.rmi.RemoteException;

import javax.ejb.CreateException;

import zenvizo.client.AcpEJBHome;
import zenvizo.client.AcpHomeHandle;

/**
 *
 * The AcpEJBHome Stub of RecognizerHome
 */
public class RecognizerHomeAcpStub extends AcpEJBHome implements RecognizerHome{
  public RecognizerHomeAcpStub(String s) {
    setUrl(s);
    setHomeInterface("zenvizo.server.system.data.RecognizerHome");
    // The remote interface registered is DomRecognizer, whose stub is returned by create.
    setRemoteInterface("zenvizo.server.system.data.DomRecognizer");
    setSession(true);
    setStateless(true);
  }

  /**
   * Note: the ejbCreate() EJB method of the remote object is invoked
   * to create the AcpEJBObject to return
   * @return a remote ejb object reference
   */
  public Recognizer create()
    throws CreateException, RemoteException {
    try {
      execute(url,"ejbCreate",null,null);
    } catch(Exception e) {
      // CreateException and RemoteException pass through unchanged. Anything else is wrapped in a
      // RemoteException with the cause kept.
      if(e instanceof CreateException) {
        throw(CreateException)e;
      }
      if(e instanceof RemoteException) {
        throw(RemoteException)e;
      }
      throw new RemoteException("",e);
    }
    AcpHomeHandle homeHandle=(AcpHomeHandle)getHomeHandle();
    DomRecognizerAcpStub stub=new DomRecognizerAcpStub(objectHandle,homeHandle,connection,interact,rfact);
    // The handle goes to the new stub and is cleared here, so a later create does not reuse it.
    objectHandle=null;
    return stub;
  }
}
