/*
 * Remote interface of the recovery bean: schedule a delayed replay of a logged call, or mark its
 * recovery entry removed.
 */
package zenvizo.server.system.recovery;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface Recovery extends EJBObject  {
	public void setTimer(String jdbcLog,long delay,long time,long seq) throws RemoteException;
	public void removeRecovery(String jdbcLog,long time,long seq) throws RemoteException;
}
