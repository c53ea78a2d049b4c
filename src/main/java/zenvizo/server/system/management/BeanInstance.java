/*
 * Serializable management snapshot of one bean instance, built from a Container: it records the
 * handler name, creation time, interface or class name and resources, and, only for an active
 * state, the caller details.
 */
package zenvizo.server.system.management;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;

import zenvizo.server.Container;
import zenvizo.server.ExecutionContext;
import zenvizo.server.deploy.Bean;
import zenvizo.server.deploy.MessageDriven;
import zenvizo.server.deploy.ServerObject;
import zenvizo.server.deploy.Service;

public class BeanInstance
  implements Serializable
{

  int    state;

  String name;

  String method = "";

  String remoteInterface;

  String caller = "";

  String remoteHost = "";

  String protocol = "";

  long   startTime;

  long   executions;

  String[] resources;
  
  String transaction;

  public BeanInstance (Container ct, int initialState)
  {
    state = initialState;
    name = ct.getObjectHandler ();
    startTime = ct.getCreationTime ();
    

    ServerObject so = ct.getServerObject ();
    // Services report their service class and message-driven beans their EJB class; any other
    // server object is treated as a Bean, and its remote interface falls back to the local one.
    if (so instanceof Service)
      remoteInterface = ((Service)so).getServiceClass();
    else if (so instanceof MessageDriven)
      remoteInterface = ((MessageDriven)so).getEjbClass();
    else
      {
        remoteInterface = ((Bean)so).getRemote();
        if (remoteInterface == null)
          remoteInterface = ((Bean)so).getLocal();  
      }
    
    ExecutionContext ctx = ct.getExecutionContext ();
    // Without an execution context the snapshot is forced to state 0, so ctx is dereferenced below
    // only when it exists; in that case caller, method, host and protocol stay "" and transaction
    // stays null.
    if (ctx == null)
      state = 0;
    if (state == 1)
      {
        caller = ctx.getUserName ();
        method = ctx.getMethod ();
        InetAddress inet = ctx.getClientAddress ();
        if (inet != null)
          remoteHost = inet.toString ();
        protocol = ctx.getProtocol ();
        transaction = ct.getTransaction();
      }
    
    ArrayList res = new ArrayList();
    res.addAll (ct.connectorsName());
    res.addAll (ct.resourcesName());
    // When there are no connectors or resources, resources stays null rather than an empty array.
    if (res.size() > 0)
      resources = (String[])(res.toArray(new String[0]));
    
  }

  public String getName ()
  {
    return name;
  }

  public String getCaller ()
  {
    return caller;
  }

  public String getRemoteHost ()
  {
    return remoteHost;
  }

  public String getRemoteInterface ()
  {
    return remoteInterface;
  }

  public String getProtocol ()
  {
    return protocol;
  }

  public long getStartTime ()
  {
    return startTime;
  }

  public long getExecutions ()
  {
    return executions;
  }

  public int getState ()
  {
    return state;
  }

  public String[] getResources()
  {
    return resources;
  }
  
  public String getTransaction()
  {
    return transaction;
  }
  
  public String toString ()
  {
    if (state == 0)
      return name;

    StringBuffer sb = new StringBuffer (name);
    // For example, name "Acct", method "debit", caller "bob" and no host give "Acct.debit:bob:".
    sb.append ('.').append (method );
    sb.append (':').append (caller);
    sb.append (':').append (remoteHost);
    return sb.toString ();
  }

  public String toSimpleString ()
  {
    if (state == 0)
      return "Ready";

    StringBuffer sb = new StringBuffer (caller);
    sb.append (':').append (protocol);
    sb.append (':').append (remoteHost);
    return sb.toString ();
  }
}
