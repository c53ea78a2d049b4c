/*
 * Remote business interface of the bpm proxy: it lists deployed processes, describes one by name,
 * and runs a process through a JNDI name and a signature.
 */
package zenvizo.server.system.proxy;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

import zenvizo.process.BpmDescription;

public interface Bpmproxy
    extends EJBObject
{
    public abstract String[] getProcesses()
        throws RemoteException;
    public abstract BpmDescription[] getProcessDescription(String name)
        throws RemoteException;
    public abstract Object executeProcess(String jndiName, String signature, Object params[])
        throws RuntimeException, RemoteException;
}
