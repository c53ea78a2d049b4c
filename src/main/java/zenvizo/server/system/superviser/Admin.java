/*
 * Declares the remote client view of an Enterprise JavaBean for administration. Every method
 * declares RemoteException, as EJB remote interfaces require, because each call goes from the
 * caller's stub through the EJB container. The operations cover permission checks and starting,
 * stopping or executing named components. They also cover browsing and deleting queued messages,
 * reading and writing preference content, and listing recovery and activity entries. The rest are
 * process execution data and attachments, a chunked byte transfer, and history purging.
 */
package zenvizo.server.system.superviser;

import java.io.IOException;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface Admin extends EJBObject
{
  /**
   * Interface fields are implicitly public, static and final, so these are compile-time constants
   * usable without an instance. READ and PURGE_ERROR share the value 1, and WRITE and PURGE_ALL
   * share 2, so a bare int does not tell which group it came from.
   */
  static final int READ = 1;
  static final int WRITE = 2;
  static final int PURGE_ERROR = 1;
  static final int PURGE_ALL = 2;
  static final int PURGE_OBSOLETE = 3;
  static final int PURGE_CONTEXT = 4;
  static final int PURGE_AND_ARCHIVE = 5;

  public void checkAdminPermission() throws RemoteException;
  public void checkSuperviserPermission() throws RemoteException;
  public void checkBusinessPermission() throws RemoteException;
  public void setDebug(boolean debug) throws RemoteException;
  public void start(String kind, String name) throws IllegalArgumentException, RemoteException;
  public void stop(String kind, String name) throws IllegalArgumentException, RemoteException;
  public void execute(String kind, String method, String message) throws IllegalArgumentException, RemoteException;

  public String[] getProcessAsString(String className) throws IllegalArgumentException, RemoteException;

  public String getDestinationInfo(String className) throws RemoteException;
  public int getMessageCount(String className) throws RemoteException;
  public String[] listDestinationContent(String className, int from, int nb) throws RemoteException;
  public String[] getMessageProperties(String className, String msgID) throws RemoteException;

  public void deleteEntry(String queue, String msgID) throws IllegalAccessException, IOException, RemoteException;

  public String[] getFileContent(String preference, String key) throws IllegalAccessException, IOException, RemoteException;

  public void setFileContent(String preference, String key, String[] value) throws IllegalAccessException, IOException, RemoteException;

  public int getRecoveryCount(String recoveryKind, long minDate, long maxDate, String processName)
      throws RemoteException;

  public String[] listRecovery(String recoveryKind, long minDate, long maxDate, String processName, int from, int nb)
      throws RemoteException;

  /**
   * A recovery entry is addressed only by this pair of longs together, a GUID and a timestamp;
   * recover below takes the same pair.
   */
  public void deleteRecovery(long recoveryGUID, long recoveryTimestamp) throws RemoteException;

  public void recover(long recoveryGUID, long recoveryTimestamp) throws RemoteException;

  public int getActivityCount(boolean isArchived, String socio, long minDate, long maxDate, String className, int id, String state, String stage, boolean errorOnly, int stackId) throws RemoteException;

  public String[] listActivity(boolean isArchived, String socio, long minDate, long maxDate, String className, int id, int from, int nb, String state, String stage, boolean errorOnly, boolean restartable, int stackId) throws RemoteException;

  public String[] getActivity(long logID, long processGUID, long stackMin, long stackMax) throws RemoteException;

  public void deleteProcess(String socio, String className, String stack) throws RemoteException;

  /**
   * Execution data and attachments are keyed by a process GUID plus a stack timestamp, so several
   * stack entries of one process are kept apart by the timestamp.
   */
  public String[] getExecutionData(String operator, long processGUID, long stackTimestamp) throws RemoteException;

  public void setExecutionData(String operator, long processGUID, long stackTimestamp, String[] content) throws RemoteException;

  public String[] getAttachmentList(long processGUID, long stackTimestamp) throws RemoteException;

  public void setTextAttachmentData(long processGUID, long stackTimestamp, int id, String[] value) throws RemoteException;

  public String[] getTextAttachmentData(long processGUID, long stackTimestamp, int id) throws RemoteException;

  public int startTransfert(String name, int mode, String className) throws IllegalAccessException, IllegalStateException, IllegalArgumentException, IOException, RemoteException;

  /**
   * The four transfer methods from here take no transfer name or handle. Which transfer they act
   * on therefore cannot come from their arguments and must come from state behind this remote
   * reference. Each declares IllegalStateException except commitTransfert.
   */
  public int available() throws IllegalStateException, IOException, RemoteException;
  public byte[] read() throws IllegalStateException, RemoteException;
  /**
   * Offset and length let a caller send just part of a larger buffer, for example bytes 0 to 4095
   * of an 8192-byte array.
   */
  public void write(byte[] chunk, int offset, int length) throws IllegalStateException, IOException, RemoteException;
  public Object commitTransfert() throws IOException, RemoteException;

  public long getLastModified(String preference, String key) throws RemoteException;

  /**
   * The purge calls take and return strings, and endPurgeHistory returns an int, while none of
   * them takes one of the PURGE_ int constants as a parameter.
   */
  public void startPurgeHistory(String value) throws IllegalArgumentException, RemoteException;
  public String purgeHistory() throws RemoteException;
  public String getCurrentPurgeHistory() throws RemoteException;
  public String getCurrentPurgeStatus() throws RemoteException;
  public int endPurgeHistory() throws RemoteException;
}
