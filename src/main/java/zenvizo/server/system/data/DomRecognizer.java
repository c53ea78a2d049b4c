/*
 * Adds DOM lookups to Recognizer: mapped and indexed records fetched by two strings, recognizing
 * or recognizing-and-extracting a message against an array of keys, and fetching a Transformer.
 */
package zenvizo.server.system.data;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.util.MissingResourceException;

import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;

import zenvizo.transform.Transformer;

/**
 * DOM Recognition functions.
 *
 * @see Recognizer
 *
 */
public interface DomRecognizer extends Recognizer {

  public MappedRecord getDomMappedRecord(String name, String recordName) throws MissingResourceException, RemoteException;

  public IndexedRecord getDomIndexedRecord(String dataKey, String groupName) throws MissingResourceException, RemoteException;

  /**
   * Takes an array of keys and returns the result as a String.
   */
  public String recognize(java.lang.Object sourceMessage, String[] keys) throws MissingResourceException, RemoteException;

  public MappedRecord recognizeAndExtract(java.lang.Object rawData, String[] key) throws MissingResourceException, ParseException, UnsupportedEncodingException, RemoteException;

  /**
   * Two overloads: by filter key alone, or by interface name plus filter key.
   */
  public Transformer getTransformer(String filterKey) throws MissingResourceException, RemoteException;

  public Transformer getTransformer(String interfaceName, String filterKey) throws MissingResourceException, RemoteException;

}
