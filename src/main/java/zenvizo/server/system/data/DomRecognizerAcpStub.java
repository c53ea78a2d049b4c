/*
 * Implements DomRecognizer by sending each operation to the inherited execute method instead of
 * computing anything here. Each method packs its arguments into two parallel arrays, one of
 * declared parameter types and one of values. It passes them with its own method name and getUrl()
 * to execute, then casts the result to its return type. Overloads share a name and differ only in
 * the type array sent. Each method rethrows the exceptions it declares unchanged and wraps any
 * other Exception in a RemoteException with an empty message and the original as cause.
 */
package zenvizo.server.system.data;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.resource.cci.IndexedRecord;
import javax.resource.cci.Interaction;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.Record;

import zenvizo.client.AcpEJBObject;
import zenvizo.client.AcpHomeHandle;
import zenvizo.connector.AcpConnection;
import zenvizo.connector.AcpRecordFactory;
import zenvizo.transform.Transformer;

/**
 * Inherits execute, getUrl and the connection, interact and rfact fields from AcpEJBObject; the
 * second constructor fills in those fields.
 */
public class DomRecognizerAcpStub extends AcpEJBObject implements DomRecognizer {

  /**
   * Leaves connection, interact and rfact as the superclass constructor sets them.
   */
  public DomRecognizerAcpStub(String jndiName, AcpHomeHandle acpHome) {
    super(jndiName, acpHome);
  }

  /**
   * Assigns the given connection, interaction and record factory after the superclass constructor
   * has run, so they replace any values it set.
   */
  public DomRecognizerAcpStub(String jndiName, AcpHomeHandle acpHome, AcpConnection acpConnection, Interaction acpInteraction, AcpRecordFactory recordFactory) {
    super(jndiName, acpHome);
    connection = acpConnection;
    interact = acpInteraction;
    rfact = recordFactory;
  }

  /**
   * The String[] type in parameters[1] tells this call apart from the single-key recognize further
   * down, which sends String.class.
   */
  public String recognize(java.lang.Object sourceMessage, String[] keys) throws MissingResourceException, RemoteException {
    try {
      // Both arrays must have equal length and matching order: entry i of parameters describes
      // entry i of values.
      Class[] parameters = new Class[2];
      Object[] values = new Object[2];

      // Declared as Object.class, not the runtime class of sourceMessage, so the name stays the
      // same whatever is passed, including null.
      parameters[0] = java.lang.Object.class;
      values[0] = sourceMessage;

      parameters[1] = String[].class;
      values[1] = keys;

      // If execute returns something other than a String, the ClassCastException is caught below
      // and wrapped in a RemoteException.
      return (String) execute(getUrl(), "recognize", parameters, values);
    } catch (Exception e) {
      // The checks run in order; any exception not listed, checked or unchecked, falls through to
      // the wrap.
      if (e instanceof MissingResourceException) throw (MissingResourceException) e;
      else if (e instanceof RemoteException) throw (RemoteException) e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Array-key form; the String form and the form with Properties send the same method name with
   * other type arrays.
   */
  public MappedRecord recognizeAndExtract(java.lang.Object rawData, String[] key) throws MissingResourceException, ParseException, UnsupportedEncodingException, RemoteException {
    try {
      Class[] parameters = new Class[2];
      Object[] values = new Object[2];

      parameters[0] = java.lang.Object.class;
      values[0] = rawData;

      parameters[1] = String[].class;
      values[1] = key;

      return (MappedRecord) execute(getUrl(), "recognizeAndExtract", parameters, values);
    } catch (Exception e) {
      // ParseException and UnsupportedEncodingException are checked, so they must be rethrown with
      // their own types to match the throws clause.
      if (e instanceof MissingResourceException) throw (MissingResourceException) e;
      else if (e instanceof ParseException) throw (ParseException) e;
      else if (e instanceof UnsupportedEncodingException) throw (UnsupportedEncodingException) e;
      else if (e instanceof RemoteException) throw (RemoteException) e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Forwards both names as String parameters and returns the result as a MappedRecord.
   */
  public MappedRecord getDomMappedRecord(String name, String recordName) throws MissingResourceException, RemoteException {
    try {
      Class[] parameters = new Class[2];
      Object[] values = new Object[2];

      parameters[0] = String.class;
      values[0] = name;

      parameters[1] = String.class;
      values[1] = recordName;

      return (MappedRecord) execute(getUrl(), "getDomMappedRecord", parameters, values);
    } catch (Exception e) {
      if (e instanceof MissingResourceException) throw (MissingResourceException) e;
      else if (e instanceof RemoteException) throw (RemoteException) e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Same pattern as getDomMappedRecord, but the result is cast to IndexedRecord.
   */
  public IndexedRecord getDomIndexedRecord(String dataKey, String groupName) throws MissingResourceException, RemoteException {
    try {
      Class[] parameters = new Class[2];
      Object[] values = new Object[2];

      parameters[0] = String.class;
      values[0] = dataKey;

      parameters[1] = String.class;
      values[1] = groupName;

      return (IndexedRecord) execute(getUrl(), "getDomIndexedRecord", parameters, values);
    } catch (Exception e) {
      if (e instanceof MissingResourceException) throw (MissingResourceException) e;
      else if (e instanceof RemoteException) throw (RemoteException) e;
      throw new RemoteException("", e);
    }
  }

  /**
   * A one-element type array {String.class} picks the single-argument getTransformer; the
   * two-argument form sends {String.class, String.class}.
   */
  public Transformer getTransformer(String filterKey) throws MissingResourceException, RemoteException {
    try {
      Class[] parameters = new Class[1];
      Object[] values = new Object[1];

      parameters[0] = String.class;
      values[0] = filterKey;

      // The result is cast straight to Transformer, so the object execute returns must already be
      // one.
      return (Transformer) execute(getUrl(), "getTransformer", parameters, values);
    } catch (Exception e) {
      if (e instanceof MissingResourceException) throw (MissingResourceException) e;
      else if (e instanceof RemoteException) throw (RemoteException) e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Interface name goes first and filter key second; swapping them would send the values in the
   * wrong order under the same types.
   */
  public Transformer getTransformer(String interfaceName, String filterKey) throws MissingResourceException, RemoteException {
    try {
      Class[] parameters = new Class[2];
      Object[] values = new Object[2];

      parameters[0] = String.class;
      values[0] = interfaceName;

      parameters[1] = String.class;
      values[1] = filterKey;

      return (Transformer) execute(getUrl(), "getTransformer", parameters, values);
    } catch (Exception e) {
      if (e instanceof MissingResourceException) throw (MissingResourceException) e;
      else if (e instanceof RemoteException) throw (RemoteException) e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Declares only RemoteException, so every other exception, MissingResourceException included,
   * comes back wrapped.
   */
  public MessageIterator getMessageIterator(java.lang.Object controlMessage, String inputName) throws RemoteException {
    try {
      Class[] parameters = new Class[2];
      Object[] values = new Object[2];

      parameters[0] = java.lang.Object.class;
      values[0] = controlMessage;

      parameters[1] = String.class;
      values[1] = inputName;

      return (MessageIterator) execute(getUrl(), "getMessageIterator", parameters, values);
    } catch (Exception e) {
      // Only RemoteException passes through unchanged.
      if (e instanceof RemoteException) throw (RemoteException) e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Return type is written fully qualified, while the cast uses the simple name; both refer to the
   * same type in this package.
   */
  public zenvizo.server.system.data.MessageWriter getMessageWriter(String outputName) throws RemoteException {
    try {
      Class[] parameters = new Class[1];
      Object[] values = new Object[1];

      parameters[0] = String.class;
      values[0] = outputName;

      return (MessageWriter) execute(getUrl(), "getMessageWriter", parameters, values);
    } catch (Exception e) {
      if (e instanceof RemoteException) throw (RemoteException) e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Single-key overload: sends String.class where the form above sends String[].class, under the
   * same name "recognize".
   */
  public String recognize(java.lang.Object sourceMessage, String key) throws MissingResourceException, RemoteException {
    try {
      Class[] parameters = new Class[2];
      Object[] values = new Object[2];

      parameters[0] = java.lang.Object.class;
      values[0] = sourceMessage;

      parameters[1] = String.class;
      values[1] = key;

      return (String) execute(getUrl(), "recognize", parameters, values);
    } catch (Exception e) {
      if (e instanceof MissingResourceException) throw (MissingResourceException) e;
      else if (e instanceof RemoteException) throw (RemoteException) e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Non-DOM counterpart of getDomIndexedRecord; it sends the name "getIndexedRecord" with two
   * String parameters.
   */
  public IndexedRecord getIndexedRecord(String interfaceName, String id) throws MissingResourceException, RemoteException {
    try {
      Class[] parameters = new Class[2];
      Object[] values = new Object[2];

      parameters[0] = String.class;
      values[0] = interfaceName;

      parameters[1] = String.class;
      values[1] = id;

      return (IndexedRecord) execute(getUrl(), "getIndexedRecord", parameters, values);
    } catch (Exception e) {
      if (e instanceof MissingResourceException) throw (MissingResourceException) e;
      else if (e instanceof RemoteException) throw (RemoteException) e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Non-DOM counterpart of getDomMappedRecord, with the same two-String shape.
   */
  public MappedRecord getMappedRecord(String interfaceName, String id) throws MissingResourceException, RemoteException {
    try {
      Class[] parameters = new Class[2];
      Object[] values = new Object[2];

      parameters[0] = String.class;
      values[0] = interfaceName;

      parameters[1] = String.class;
      values[1] = id;

      return (MappedRecord) execute(getUrl(), "getMappedRecord", parameters, values);
    } catch (Exception e) {
      if (e instanceof MissingResourceException) throw (MissingResourceException) e;
      else if (e instanceof RemoteException) throw (RemoteException) e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Passes the output Record as an argument and returns whatever Record execute gives back.
   */
  public Record extract(java.lang.Object sourceMessage, Record output) throws MissingResourceException, ParseException, UnsupportedEncodingException, RemoteException {
    try {
      Class[] parameters = new Class[2];
      Object[] values = new Object[2];

      parameters[0] = java.lang.Object.class;
      values[0] = sourceMessage;

      // Declared as Record.class, so the type array is the same whichever Record subtype the
      // caller passes.
      parameters[1] = Record.class;
      values[1] = output;

      return (Record) execute(getUrl(), "extract", parameters, values);
    } catch (Exception e) {
      if (e instanceof MissingResourceException) throw (MissingResourceException) e;
      else if (e instanceof ParseException) throw (ParseException) e;
      else if (e instanceof UnsupportedEncodingException) throw (UnsupportedEncodingException) e;
      else if (e instanceof RemoteException) throw (RemoteException) e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Third element Properties.class makes this a three-parameter extract; a null properties value
   * is still sent, with its declared type.
   */
  public Record extract(java.lang.Object sourceMessage, Record output, Properties properties) throws MissingResourceException, ParseException, UnsupportedEncodingException, RemoteException {
    try {
      Class[] parameters = new Class[3];
      Object[] values = new Object[3];

      parameters[0] = java.lang.Object.class;
      values[0] = sourceMessage;

      parameters[1] = Record.class;
      values[1] = output;

      parameters[2] = Properties.class;
      values[2] = properties;

      return (Record) execute(getUrl(), "extract", parameters, values);
    } catch (Exception e) {
      if (e instanceof MissingResourceException) throw (MissingResourceException) e;
      else if (e instanceof ParseException) throw (ParseException) e;
      else if (e instanceof UnsupportedEncodingException) throw (UnsupportedEncodingException) e;
      else if (e instanceof RemoteException) throw (RemoteException) e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Single-name form; compared with the String[] form, only parameters[1] differs.
   */
  public MappedRecord recognizeAndExtract(java.lang.Object rawData, String name) throws MissingResourceException, ParseException, UnsupportedEncodingException, RemoteException {
    try {
      Class[] parameters = new Class[2];
      Object[] values = new Object[2];

      parameters[0] = java.lang.Object.class;
      values[0] = rawData;

      parameters[1] = String.class;
      values[1] = name;

      return (MappedRecord) execute(getUrl(), "recognizeAndExtract", parameters, values);
    } catch (Exception e) {
      if (e instanceof MissingResourceException) throw (MissingResourceException) e;
      else if (e instanceof ParseException) throw (ParseException) e;
      else if (e instanceof UnsupportedEncodingException) throw (UnsupportedEncodingException) e;
      else if (e instanceof RemoteException) throw (RemoteException) e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Adds a Properties argument; the type array {Object, String, Properties} sets it apart from the
   * other recognizeAndExtract forms.
   */
  public MappedRecord recognizeAndExtract(java.lang.Object rawData, String interfaceName, Properties properties) throws MissingResourceException, ParseException, UnsupportedEncodingException, RemoteException {
    try {
      Class[] parameters = new Class[3];
      Object[] values = new Object[3];

      parameters[0] = java.lang.Object.class;
      values[0] = rawData;

      parameters[1] = String.class;
      values[1] = interfaceName;

      parameters[2] = Properties.class;
      values[2] = properties;

      return (MappedRecord) execute(getUrl(), "recognizeAndExtract", parameters, values);
    } catch (Exception e) {
      if (e instanceof MissingResourceException) throw (MissingResourceException) e;
      else if (e instanceof ParseException) throw (ParseException) e;
      else if (e instanceof UnsupportedEncodingException) throw (UnsupportedEncodingException) e;
      else if (e instanceof RemoteException) throw (RemoteException) e;
      throw new RemoteException("", e);
    }
  }

  /**
   * IllegalArgumentException is unchecked, but it is still listed and rethrown unchanged, not
   * wrapped.
   */
  public java.lang.String formatString(Record sourceMessage) throws MissingResourceException, IllegalArgumentException, UnsupportedEncodingException, RemoteException {
    try {
      Class[] parameters = new Class[1];
      Object[] values = new Object[1];

      parameters[0] = Record.class;
      values[0] = sourceMessage;

      return (java.lang.String) execute(getUrl(), "formatString", parameters, values);
    } catch (Exception e) {
      if (e instanceof MissingResourceException) throw (MissingResourceException) e;
      else if (e instanceof IllegalArgumentException) throw (IllegalArgumentException) e;
      else if (e instanceof UnsupportedEncodingException) throw (UnsupportedEncodingException) e;
      else if (e instanceof RemoteException) throw (RemoteException) e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Same as formatString(Record) with a Properties argument added as the second parameter.
   */
  public java.lang.String formatString(Record sourceMessage, Properties properties) throws MissingResourceException, IllegalArgumentException, UnsupportedEncodingException, RemoteException {
    try {
      Class[] parameters = new Class[2];
      Object[] values = new Object[2];

      parameters[0] = Record.class;
      values[0] = sourceMessage;

      parameters[1] = Properties.class;
      values[1] = properties;

      return (java.lang.String) execute(getUrl(), "formatString", parameters, values);
    } catch (Exception e) {
      if (e instanceof MissingResourceException) throw (MissingResourceException) e;
      else if (e instanceof IllegalArgumentException) throw (IllegalArgumentException) e;
      else if (e instanceof UnsupportedEncodingException) throw (UnsupportedEncodingException) e;
      else if (e instanceof RemoteException) throw (RemoteException) e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Byte form of formatString; the result is cast to byte[].
   */
  public byte[] formatBytes(Record sourceMessage) throws MissingResourceException, IllegalArgumentException, UnsupportedEncodingException, RemoteException {
    try {
      Class[] parameters = new Class[1];
      Object[] values = new Object[1];

      parameters[0] = Record.class;
      values[0] = sourceMessage;

      return (byte[]) execute(getUrl(), "formatBytes", parameters, values);
    } catch (Exception e) {
      if (e instanceof MissingResourceException) throw (MissingResourceException) e;
      else if (e instanceof IllegalArgumentException) throw (IllegalArgumentException) e;
      else if (e instanceof UnsupportedEncodingException) throw (UnsupportedEncodingException) e;
      else if (e instanceof RemoteException) throw (RemoteException) e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Properties form of formatBytes, with the same exception handling.
   */
  public byte[] formatBytes(Record sourceMessage, Properties properties) throws MissingResourceException, IllegalArgumentException, UnsupportedEncodingException, RemoteException {
    try {
      Class[] parameters = new Class[2];
      Object[] values = new Object[2];

      parameters[0] = Record.class;
      values[0] = sourceMessage;

      parameters[1] = Properties.class;
      values[1] = properties;

      return (byte[]) execute(getUrl(), "formatBytes", parameters, values);
    } catch (Exception e) {
      if (e instanceof MissingResourceException) throw (MissingResourceException) e;
      else if (e instanceof IllegalArgumentException) throw (IllegalArgumentException) e;
      else if (e instanceof UnsupportedEncodingException) throw (UnsupportedEncodingException) e;
      else if (e instanceof RemoteException) throw (RemoteException) e;
      throw new RemoteException("", e);
    }
  }

  /**
   * For isDuplicate(m, "n", 5L, true) the sent types are {Object.class, long.class, boolean.class}
   * after String.class, and the values are {m, "n", Long 5, Boolean true}.
   */
  public boolean isDuplicate(java.lang.Object message, String duplicateName, long flag, boolean flag1) throws RemoteException {
    try {
      Class[] parameters = new Class[4];
      Object[] values = new Object[4];

      parameters[0] = java.lang.Object.class;
      values[0] = message;

      parameters[1] = String.class;
      values[1] = duplicateName;

      // Long.TYPE is the primitive long class, matching the long parameter; Long.class would
      // describe a different signature.
      parameters[2] = Long.TYPE;
      values[2] = new Long(flag);

      parameters[3] = Boolean.TYPE;
      // Primitives cannot go into an Object[], so flag1 is boxed, with Boolean.TYPE recording its
      // primitive type.
      values[3] = new Boolean(flag1);

      // The result is read as a String and parsed: "true" in any case gives true, while "false",
      // "yes" or null give false.
      return Boolean.valueOf((String) execute(getUrl(), "isDuplicate", parameters, values)).booleanValue();
    } catch (Exception e) {
      if (e instanceof RemoteException) throw (RemoteException) e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Three-argument form without the boolean; the type array {Object, String, long} selects it.
   */
  public boolean isDuplicate(java.lang.Object message, String duplicateName, long flag) throws RemoteException {
    try {
      Class[] parameters = new Class[3];
      Object[] values = new Object[3];

      parameters[0] = java.lang.Object.class;
      values[0] = message;

      parameters[1] = String.class;
      values[1] = duplicateName;

      parameters[2] = Long.TYPE;
      values[2] = new Long(flag);

      // Parses the String result the same way as the four-argument form.
      return Boolean.valueOf((String) execute(getUrl(), "isDuplicate", parameters, values)).booleanValue();
    } catch (Exception e) {
      if (e instanceof RemoteException) throw (RemoteException) e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Seven parameters, in this order: message, duplicateName, flag, duplicateCheckKey,
   * duplicateCheckArgument, name, flag1.
   */
  public boolean isDuplicate(java.lang.Object message, String duplicateName, long flag, String duplicateCheckKey, String duplicateCheckArgument, String name, boolean flag1) throws RemoteException {
    try {
      Class[] parameters = new Class[7];
      Object[] values = new Object[7];

      parameters[0] = java.lang.Object.class;
      values[0] = message;

      parameters[1] = String.class;
      values[1] = duplicateName;

      // Slot 2 stays a primitive long between the String slots, so its type must be Long.TYPE.
      parameters[2] = Long.TYPE;
      values[2] = new Long(flag);

      parameters[3] = String.class;
      values[3] = duplicateCheckKey;

      parameters[4] = String.class;
      values[4] = duplicateCheckArgument;

      parameters[5] = String.class;
      values[5] = name;

      // The boolean goes last here, at index 6, not index 3 as in the four-argument form.
      parameters[6] = Boolean.TYPE;
      values[6] = new Boolean(flag1);

      // Same String-to-boolean parsing as the other isDuplicate forms.
      return Boolean.valueOf((String) execute(getUrl(), "isDuplicate", parameters, values)).booleanValue();
    } catch (Exception e) {
      if (e instanceof RemoteException) throw (RemoteException) e;
      throw new RemoteException("", e);
    }
  }

  /**
   * resourceKeyName is declared as Object.class although a String-named default key follows; both
   * go through as typed.
   */
  public boolean resetDuplicate(java.lang.Object resourceKeyName, String defaultKey) throws RemoteException {
    try {
      Class[] parameters = new Class[2];
      Object[] values = new Object[2];

      parameters[0] = java.lang.Object.class;
      values[0] = resourceKeyName;

      parameters[1] = String.class;
      values[1] = defaultKey;

      // The result is parsed as a String: only "true", in any case, gives true.
      return Boolean.valueOf((String) execute(getUrl(), "resetDuplicate", parameters, values)).booleanValue();
    } catch (Exception e) {
      // Any failure other than a RemoteException, including a non-String result, reaches the
      // caller as a RemoteException.
      if (e instanceof RemoteException) throw (RemoteException) e;
      throw new RemoteException("", e);
    }
  }
}
