/*
 * Remote EJB contract for message handling driven by a repository key. A caller first recognizes a
 * raw message, which yields a MessageQualifier name. It then gets the matching template record,
 * extracts the message into it, and can format a record back to a String or bytes. Duplicate
 * tracking is exposed alongside, identified by the message content and the key.
 */
package zenvizo.server.system.data;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.ejb.EJBObject;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.Record;

/**
 * The standard data process interface.
 * <p>The role of the Recognizer is to select a MessageQualifier
 *  in order to treat a message
 */
public interface Recognizer extends EJBObject {
	/**
	 * Returns an iterator over the given message, chosen by key.
	 */
	public MessageIterator getMessageIterator(Object message,String key) throws RemoteException;
	/**
	 * Returns a writer chosen by key; callers write data, then read the result.
	 */
	public MessageWriter getMessageWriter(String key) throws RemoteException;

	/**
	 * <p>Select a MessageQualifier
	 *  @param data message to treat
	 *  @throws MissingResourceException,RemoteException
	 */
	public String recognize(Object data, String key) throws MissingResourceException, RemoteException;

	/**
	 * get a proxy of Record
	 * @param name, name of the message
	 * 
	 */
	public IndexedRecord getIndexedRecord(String name,String key) throws MissingResourceException, RemoteException;
	/**
	 * Same lookup as getIndexedRecord, but the result is wrapped as a name-keyed MappedRecord.
	 */
	public MappedRecord getMappedRecord(String name,String key) throws MissingResourceException, RemoteException;

	/**
	 * Fills rec from the raw data and returns the filled record.
	 */
	public Record extract(Object data, Record rec) throws MissingResourceException, ParseException, UnsupportedEncodingException, RemoteException;

	/**
	 * Recognition, record lookup and extraction performed in one call.
	 */
	public MappedRecord recognizeAndExtract(Object message, String key) throws MissingResourceException, ParseException, UnsupportedEncodingException, RemoteException;


	/**
	 * The Properties are passed through to extraction.
	 */
	public MappedRecord recognizeAndExtract(Object message, String key, Properties prop)  throws MissingResourceException, ParseException, UnsupportedEncodingException, RemoteException;
	public Record extract(Object data, Record rec, Properties prop) throws MissingResourceException, ParseException, UnsupportedEncodingException, RemoteException;

	/**
	 * Inverse of extract: renders a filled record as text.
	 */
	public String formatString(Record rec) throws MissingResourceException, IllegalArgumentException, UnsupportedEncodingException, RemoteException;
	public String formatString(Record rec, Properties prop) throws MissingResourceException, IllegalArgumentException, UnsupportedEncodingException, RemoteException;

	public byte[] formatBytes(Record rec) throws MissingResourceException, IllegalArgumentException, UnsupportedEncodingException, RemoteException;
	public byte[] formatBytes(Record rec, Properties prop) throws MissingResourceException, IllegalArgumentException, UnsupportedEncodingException, RemoteException;

	/**
	 * Reports whether the same message content was already seen under key within timeout
	 * milliseconds; update asks for the stored hit count to be incremented.
	 */
	public boolean isDuplicate(Object message,String key,long timeout,boolean update)  throws RemoteException;
	public boolean isDuplicate(Object message,String key,long timeout)  throws RemoteException;
	/**
	 * destination, fileName and directory are stored with the first sighting of a message.
	 */
	public boolean isDuplicate(Object message,String key,long timeout,String destination,String fileName,String directory,boolean update)  throws RemoteException;
	/**
	 * Forgets a message previously recorded under key, so it is no longer reported as a duplicate.
	 */
	public boolean resetDuplicate(Object message,String key)  throws RemoteException;
}
