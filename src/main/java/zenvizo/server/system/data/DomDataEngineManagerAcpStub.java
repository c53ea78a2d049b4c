/*
 * Turns each DomDataEngineManager call made on the client into a named remote invocation. Every
 * method builds a Class array of declared parameter types and a matching Object array of
 * arguments, then passes both, with the method name and getUrl(), to the inherited execute. It
 * casts whatever comes back to the method's declared return type. The stub keeps no state of its
 * own: it relies on the target, the home handle and, with the five-argument constructor, the
 * connection, interaction and record factory held in AcpEJBObject fields. Failures take one path:
 * RemoteException and ResourceException pass through unchanged, and any other exception becomes a
 * RemoteException with an empty message and the original as its cause.
 */
package zenvizo.server.system.data;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.Properties;

import javax.resource.ResourceException;
import javax.resource.cci.Interaction;

import zenvizo.client.AcpEJBObject;
import zenvizo.client.AcpHomeHandle;
import zenvizo.connector.AcpConnection;
import zenvizo.connector.AcpRecordFactory;
import zenvizo.connector.data.MessageQualifier;
import zenvizo.transform.MappletDefinition;
import zenvizo.transform.TransformerDefinition;

/**
 * Client stub for DomDataEngineManager.
 * Each call is forwarded by name, with its parameter types and arguments, through the ACP connector.
 * @see DomDataEngineManager
 *
 */
public class DomDataEngineManagerAcpStub extends AcpEJBObject implements DomDataEngineManager {
  
	/**
	 * Passes only the target name and home handle up, so the connection, interaction and record
	 * factory stay as the superclass leaves them.
	 */
	public DomDataEngineManagerAcpStub(String target, AcpHomeHandle hhandle) {
		super(target, hhandle);
	}
	
	/**
	 * Java requires the super call to come first, so the supplied connection, interaction and
	 * record factory can only be stored in the inherited fields after the superclass has taken the
	 * target and home handle.
	 */
	public DomDataEngineManagerAcpStub(String target, AcpHomeHandle hhandle,
  AcpConnection conn, Interaction interact, AcpRecordFactory rfact) {
  	super(target, hhandle);	
  	this.connection = conn;
  	this.interact = interact;
  	this.rfact = rfact;
  }    

  /**
   * Sends three parallel arrays in one call. The stub does not check that their lengths agree or
   * that any element is non-null; each array goes into the argument list as the same reference the
   * caller passed.
   */
  @Override
  public void put(
    String[] services,
    String[] keys,
    MessageQualifier[] qualifiers)
    throws RemoteException, ResourceException
  {
    try{
      // Array classes are used here, while the other put uses String, String and Object. The
      // signature is the only part of the request that separates the two overloads sent under the
      // name "put".
      Class[] signature = new Class[] { 
        String[].class,
        String[].class,
        MessageQualifier[].class
      };
      Object[] args = new Object[] { 
        services,
        keys,
        qualifiers
      };
      // Whatever execute returns is discarded, because this method is void.
      execute(this.getUrl(), "put", signature, args);
    }catch(Exception e){
      // Checked exceptions declared by the interface are rethrown as they are, so callers can
      // still catch RemoteException and ResourceException separately.
      if(e instanceof RemoteException) throw (RemoteException)e;
      if(e instanceof ResourceException) throw (ResourceException)e;
      // Anything else, such as a runtime exception or an unexpected checked one, is wrapped. The
      // empty message means the detail lives only in getCause().
      throw new RemoteException("", e);
    }
  }   
  
  /**
   * Looks up a transformer by service and key. The one-argument overload below uses the same
   * remote name and differs only in signature length, two entries against one.
   */
  @Override
  public TransformerDefinition getTransformer(
    String service,
    String key)
    throws RemoteException, ResourceException
  {
    try {
      Class[] signature = new Class[] { String.class, String.class };
      Object[] args = new Object[] { service, key };
      // The cast runs inside the try block. A result of another type raises ClassCastException,
      // which the catch turns into a RemoteException, while a null result passes the cast and is
      // returned as null.
      return (TransformerDefinition)execute(this.getUrl(), "getTransformer",
        signature, args);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Single-key form: the signature {String.class} is what selects this variant of "getTransformer"
   * in the request.
   */
  @Override
  public TransformerDefinition getTransformer(
    String service)
    throws RemoteException, ResourceException
  {
    try {
      Class[] signature = new Class[] { String.class };
      Object[] args = new Object[] { service };
      return (TransformerDefinition)execute(this.getUrl(), "getTransformer",
        signature, args);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Returns execute's result without any cast, so every value type, null included, reaches the
   * caller unchanged and no ClassCastException can arise here.
   */
  @Override
  public Object getResolved(
    String service,
    String key)
    throws RemoteException, ResourceException
  {
    try{
      Class[] signature = new Class[] { String.class, String.class };
      Object[] args = new Object[] { service, key };
      return execute(this.getUrl(), "getResolved", signature, args);
    }catch(Exception e){
      if(e instanceof RemoteException) throw (RemoteException)e;
      if(e instanceof ResourceException) throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Takes no parameters, so null is sent for both the signature and the argument arrays instead of
   * empty arrays.
   */
  @Override
  public int countTransformers()
    throws RemoteException, ResourceException
  {
    try {
      // The result must be a Long. A value of 7L becomes 7, but 2147483648L narrows to -2147483648
      // by Java's int conversion. A null result raises NullPointerException and an Integer raises
      // ClassCastException, and both come back wrapped in RemoteException.
      return ((Long)execute(this.getUrl(), "countTransformers", null, null)).intValue();
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Stores a transformer under service and key. The order of args must match the signature
   * positions, because the two arrays are only paired by index.
   */
  @Override
  public void putTransformer(
    String service,
    String key,
    TransformerDefinition trans)
    throws RemoteException, ResourceException
  {
    try {
      Class[] signature = new Class[] { String.class, String.class,
        TransformerDefinition.class };
      Object[] args = new Object[] { service, key, trans };
      execute(this.getUrl(), "putTransformer", signature, args);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Keyless overload sent as "putTransformer" with two signature entries instead of three.
   */
  @Override
  public void putTransformer(
    String service,
    TransformerDefinition trans)
    throws RemoteException, ResourceException
  {
    try {
      Class[] signature = new Class[] { String.class,
        TransformerDefinition.class };
      Object[] args = new Object[] { service, trans };
      execute(this.getUrl(), "putTransformer", signature, args);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Enables or disables one transformer identified by service and key.
   */
  @Override
  public void setEnableTransformer(
    String service,
    String key,
    boolean enable)
    throws RemoteException, ResourceException
  {
    try {
      // The signature keeps the primitive boolean.class. An Object array cannot hold a primitive,
      // so the next line boxes the value: enable=false travels as a Boolean false paired with
      // boolean.class.
      Class[] signature = new Class[] { String.class, String.class, boolean.class };
      Object[] args = new Object[] { service, key, new Boolean(enable) };
      execute(this.getUrl(), "setEnableTransformer", signature, args);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Removes the transformer under one service and key, with both passed as plain strings.
   */
  @Override
  public void removeTransformer(
    String service,
    String key)
    throws RemoteException, ResourceException
  {
    try {
      Class[] signature = new Class[] {String.class, String.class };
      Object[] args = new Object[] { service, key };
      execute(this.getUrl(), "removeTransformer", signature, args);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Takes only the service, unlike removeTransformer, which also needs a key.
   */
  @Override
  public void removeTransformerKey(
    String service)
    throws RemoteException, ResourceException
  {
    try {
      Class[] signature = new Class[] {String.class };
      Object[] args = new Object[] { service };
      execute(this.getUrl(), "removeTransformerKey", signature, args);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * No-argument call whose result is cast to a raw Map. The stub does not check the types of the
   * entries, so a wrong entry type shows up only when the caller reads it.
   */
  @Override
  public Map listTransformerKeys()
    throws RemoteException, ResourceException
  {
    try {
      return (Map)execute(this.getUrl(), "listTransformerKeys", null, null);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Returns the map for one service; a non-Map result fails the cast and is wrapped as
   * RemoteException.
   */
  @Override
  public Map listTransformer(
    String service)
    throws RemoteException, ResourceException
  {
    try {
      Class[] signature = new Class[] {String.class };
      Object[] args = new Object[] { service };
      return (Map)execute(this.getUrl(), "listTransformer", signature, args);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Mapplets are addressed by three strings, service, key and index, followed by the definition.
   * All four must keep this order in both arrays.
   */
  @Override
  public void putMapplet(
    String service,
    String key,
    String index,
    MappletDefinition mapp)
    throws RemoteException, ResourceException
  {
    try {
      Class[] signature = new Class[] { String.class, String.class, String.class,
        MappletDefinition.class };
      Object[] args = new Object[] { service, key, index, mapp };
      execute(this.getUrl(), "putMapplet", signature, args);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Short overload with only service and definition; the two-entry signature separates it from the
   * four-entry one above.
   */
  @Override
  public void putMapplet(
    String service,
    MappletDefinition mapp)
    throws RemoteException, ResourceException
  {
    try {
      Class[] signature = new Class[] { String.class,
        MappletDefinition.class };
      Object[] args = new Object[] { service, mapp };
      execute(this.getUrl(), "putMapplet", signature, args);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Reads one mapplet by service, key and index and casts the result to MappletDefinition; null is
   * returned as null.
   */
  @Override
  public MappletDefinition getMapplet(
    String service,
    String key,
    String index)
    throws RemoteException, ResourceException
  {
    try {
      Class[] signature = new Class[] { String.class, String.class,
        String.class };
      Object[] args = new Object[] { service, key, index };
      return (MappletDefinition)execute(this.getUrl(), "getMapplet", signature, args);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * One-argument "getMapplet" overload, told apart by its single-entry signature.
   */
  @Override
  public MappletDefinition getMapplet(
    String service)
    throws RemoteException, ResourceException
  {
    try {
      Class[] signature = new Class[] { String.class };
      Object[] args = new Object[] { service };
      return (MappletDefinition)execute(this.getUrl(), "getMapplet", signature, args);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Works like setEnableTransformer with an extra index string. The flag goes in fourth position
   * as boolean.class with a boxed Boolean argument.
   */
  @Override
  public void setEnableMapplet(
    String service,
    String key,
    String index,
    boolean enable)
    throws RemoteException, ResourceException
  {
    try {
      Class[] signature = new Class[] { String.class, String.class,
        String.class, boolean.class };
      Object[] args = new Object[] { service, key, index, new Boolean(enable) };
      execute(this.getUrl(), "setEnableMapplet", signature, args);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Removes one mapplet addressed by all three strings.
   */
  @Override
  public void removeMapplet(
    String service,
    String key,
    String index)
    throws RemoteException, ResourceException
  {
    try {
      Class[] signature = new Class[] { String.class, String.class,
        String.class };
      Object[] args = new Object[] { service, key, index };
      execute(this.getUrl(), "removeMapplet", signature, args);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Takes service and key but no index, unlike removeMapplet.
   */
  @Override
  public void removeMappletKey(
    String service,
    String key)
    throws RemoteException, ResourceException
  {
    try {
      Class[] signature = new Class[] { String.class, String.class };
      Object[] args = new Object[] { service, key };
      execute(this.getUrl(), "removeMappletKey", signature, args);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Same Long-to-int narrowing as countTransformers. For example, 3L gives 3, and a null result
   * ends as a wrapped NullPointerException.
   */
  @Override
  public int countMapplets(
    String service)
    throws RemoteException, ResourceException
  {
    try {
      Class[] signature = new Class[] {String.class };
      Object[] args = new Object[] { service };
      return ((Long)execute(this.getUrl(), "countMapplets",
        signature, args)).intValue();
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * No arguments, so both arrays are sent as null, and the result is cast to a raw Map.
   */
  @Override
  public Map listMappletCategories()
    throws RemoteException, ResourceException
  {
    try {
      return (Map)execute(this.getUrl(), "listMappletCategories", null, null);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Raw Map result for one service; a result of another type is wrapped in RemoteException.
   */
  @Override
  public Map listMappletKeys(
    String service)
    throws RemoteException, ResourceException
  {
    try {
      Class[] signature = new Class[] {String.class };
      Object[] args = new Object[] { service };
      return (Map)execute(this.getUrl(), "listMappletKeys",
        signature, args);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Two-string lookup of the mapplets under one service and key.
   */
  @Override
  public Map listMapplets(
    String service,
    String key)
    throws RemoteException, ResourceException
  {
    try {
      Class[] signature = new Class[] { String.class, String.class };
      Object[] args = new Object[] { service, key };
      return (Map)execute(this.getUrl(), "listMapplets",
        signature, args);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Java checks an array cast against the runtime component type. An Object[] whose elements are
   * all strings still fails this String[] cast and comes back as a wrapped ClassCastException.
   */
  @Override
  public String[] listLists()
    throws RemoteException, ResourceException
  {
    try {
      return (String[])execute(this.getUrl(), "listLists", null, null);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Fetches one named list as String[]; the same array-type cast rule applies as in listLists.
   */
  @Override
  public String[] getList(
    String list)
    throws RemoteException, ResourceException
  {
    try {
      Class[] signature = new Class[] {String.class };
      Object[] args = new Object[] { list };
      return (String[])execute(this.getUrl(), "getList", signature, args);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Removes one list by its name.
   */
  @Override
  public void removeList(
    String list)
    throws RemoteException, ResourceException
  {
    try {
      Class[] signature = new Class[] {String.class };
      Object[] args = new Object[] { list };
      execute(this.getUrl(), "removeList", signature, args);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * The values array is declared as String[].class and sent as the caller's array reference, with
   * no check for null elements.
   */
  @Override
  public void putList(
    String list,
    String[] values)
    throws RemoteException, ResourceException
  {
    try {
      Class[] signature = new Class[] { String.class, String[].class };
      Object[] args = new Object[] { list, values };
      execute(this.getUrl(), "putList", signature, args);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Same String[] cast rule as listLists, and no arguments are sent.
   */
  @Override
  public String[] listMappletMappings()
    throws RemoteException, ResourceException
  {
    try {
      return (String[])execute(this.getUrl(), "listMappletMappings", null, null);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * The Object[] cast accepts a String[] or any other reference array, because those are subtypes
   * of Object[]. A primitive array would fail and be wrapped.
   */
  @Override
  public Object[] getMappletMapping(
    String key)
    throws RemoteException, ResourceException
  {
    try {
      Class[] signature = new Class[] {String.class };
      Object[] args = new Object[] { key };
      return (Object[])execute(this.getUrl(), "getMappletMapping", signature, args);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Removes one mapping by its key.
   */
  @Override
  public void removeMappletMapping(
    String key)
    throws RemoteException, ResourceException
  {
    try {
      Class[] signature = new Class[] {String.class };
      Object[] args = new Object[] { key };
      execute(this.getUrl(), "removeMappletMapping", signature, args);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Sends keys and values as two separate arrays. The stub does not pair them or compare their
   * lengths, so a mismatch is passed through as given.
   */
  @Override
  public void putMappletMapping(
    String key,
    String[] keys,
    String[] values)
    throws RemoteException, ResourceException
  {
    try {
      Class[] signature = new Class[] { String.class, String[].class,
        String[].class };
      Object[] args = new Object[] { key, keys, values };
      execute(this.getUrl(), "putMappletMapping", signature, args);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Twelve parameters: two strings followed by ten byte arrays. Every entry in the signature must
   * line up by position with the argument in the same slot.
   */
  @Override
  public void putAsBytes(
    String service,
    String key,
    byte[] value,
    byte[] qualifier,
    byte[] context,
    byte[] type,
    byte[] startTime,
    byte[] endTime,
    byte[] value2,
    byte[] client,
    byte[] module,
    byte[] method)
    throws RemoteException, ResourceException
  {
    try {
      // Two String entries plus ten byte[] entries make twelve, matching the twelve arguments on
      // the next line.
      Class[] signature = new Class[] { String.class, String.class,
        byte[].class, byte[].class, byte[].class, byte[].class,
        byte[].class, byte[].class, byte[].class, byte[].class,
        byte[].class, byte[].class };
      Object[] args = new Object[] { service, key, value,
        qualifier, context, type, startTime,
        endTime, value2, client, module, method };
      execute(this.getUrl(), "putAsBytes", signature, args);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Same remote name and length as the overload above. Only the first two signature entries,
   * String[].class instead of String.class, tell the two calls apart.
   */
  @Override
  public void putAsBytes(
    String[] service,
    String[] key,
    byte[] value,
    byte[] qualifier,
    byte[] context,
    byte[] type,
    byte[] startTime,
    byte[] endTime,
    byte[] value2,
    byte[] client,
    byte[] module,
    byte[] method)
    throws RemoteException, ResourceException
  {
    try {
      Class[] signature = new Class[] { String[].class, String[].class,
        byte[].class, byte[].class, byte[].class, byte[].class,
        byte[].class, byte[].class, byte[].class, byte[].class,
        byte[].class, byte[].class };
      Object[] args = new Object[] { service, key, value,
        qualifier, context, type, startTime,
        endTime, value2, client, module, method };
      execute(this.getUrl(), "putAsBytes", signature, args);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * ByteArray is used without an import, so it resolves to a type in this package. A result of any
   * other type fails the cast and is wrapped.
   */
  @Override
  public ByteArray getAsBytes(
    String service,
    String key)
    throws RemoteException, ResourceException
  {
    try {
      Class[] signature = new Class[] { String.class, String.class };
      Object[] args = new Object[] { service, key };
      return (ByteArray)execute(this.getUrl(), "getAsBytes", signature, args);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * No arguments are sent; the result is cast to Object[], and null passes through.
   */
  @Override
  public Object[] listKeysAsArray()
    throws RemoteException, ResourceException
  {
    try {
      return (Object[])execute(this.getUrl(), "listKeysAsArray", null, null);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Single-service form returning Object[]; a primitive array result would fail the cast.
   */
  @Override
  public Object[] listAsArray(
    String service)
    throws RemoteException, ResourceException
  {
    try {
      Class[] signature = new Class[] { String.class };
      Object[] args = new Object[] { service };
      return (Object[])execute(this.getUrl(), "listAsArray", signature, args);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Ten byte-array parts, part0 to part9, follow service and key, giving twelve positions in all.
   */
  @Override
  public void putFixedValuesAsBytes(
    String service,
    String key,
    byte[] part0,
    byte[] part1,
    byte[] part2,
    byte[] part3,
    byte[] part4,
    byte[] part5,
    byte[] part6,
    byte[] part7,
    byte[] part8,
    byte[] part9)
    throws RemoteException, ResourceException
  {
    try {
      Class[] signature = new Class[] { String.class, String.class,
        byte[].class, byte[].class, byte[].class, byte[].class,
        byte[].class, byte[].class, byte[].class, byte[].class,
        byte[].class, byte[].class };
      Object[] args = new Object[] { service, key, part0, part1, part2,
        part3, part4, part5, part6, part7, part8, part9 };
      execute(this.getUrl(), "putFixedValuesAsBytes", signature, args);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Same shape and signature as putFixedValuesAsBytes; only the method name in the request
   * differs.
   */
  @Override
  public void removeFixedValuesAsBytes(
    String service,
    String key,
    byte[] part0,
    byte[] part1,
    byte[] part2,
    byte[] part3,
    byte[] part4,
    byte[] part5,
    byte[] part6,
    byte[] part7,
    byte[] part8,
    byte[] part9)
    throws RemoteException, ResourceException
  {
    try {
      Class[] signature = new Class[] { String.class, String.class,
        byte[].class, byte[].class, byte[].class, byte[].class,
        byte[].class, byte[].class, byte[].class, byte[].class,
        byte[].class, byte[].class };
      Object[] args = new Object[] { service, key, part0, part1, part2,
        part3, part4, part5, part6, part7, part8, part9 };
      execute(this.getUrl(), "removeFixedValuesAsBytes", signature, args);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Byte-array form of getResolved, but unlike getResolved the result here is cast to ByteArray.
   */
  @Override
  public ByteArray getResolvedAsBytes(
    String service,
    String key)
    throws RemoteException, ResourceException
  {
    try {
      Class[] signature = new Class[] { String.class, String.class };
      Object[] args = new Object[] { service, key };
      return (ByteArray)execute(this.getUrl(),
        "getResolvedAsBytes", signature, args);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Twelve positions: service, key, then ten byte arrays whose order in args must follow the
   * signature exactly.
   */
  @Override
  public void putTransformerAsBytes(
    String service,
    String key,
    byte[] id,
    byte[] input,
    byte[] id1,
    byte[] output,
    byte[] indexes,
    byte[] tuples,
    byte[] o,
    byte[] defs,
    byte[] fixedValues,
    byte[] enabled)
    throws RemoteException, ResourceException
  {
    try {
      Class[] signature = new Class[] { String.class, String.class,
        byte[].class, byte[].class, byte[].class, byte[].class,
        byte[].class, byte[].class, byte[].class, byte[].class,
        byte[].class, byte[].class };
      Object[] args = new Object[] { service, key, id, input,
        id1, output, indexes, tuples, o, defs,
        fixedValues, enabled };
      execute(this.getUrl(), "putTransformerAsBytes", signature, args);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Keyless overload: one String plus ten byte[] entries make eleven signature entries, against
   * twelve for the keyed form.
   */
  @Override
  public void putTransformerAsBytes(
    String service,
    byte[] id,
    byte[] input,
    byte[] id1,
    byte[] output,
    byte[] indexes,
    byte[] tuples,
    byte[] o,
    byte[] defs,
    byte[] fixedValues,
    byte[] enabled)
    throws RemoteException, ResourceException
  {
    try {
      // Eleven entries here, matching the eleven arguments built on the next line.
      Class[] signature = new Class[] { String.class, byte[].class,
        byte[].class, byte[].class, byte[].class, byte[].class,
        byte[].class, byte[].class, byte[].class, byte[].class,
        byte[].class };
      Object[] args = new Object[] { service, id, input, id1,
        output, indexes, tuples, o, defs, fixedValues,
        enabled };
      execute(this.getUrl(), "putTransformerAsBytes", signature, args);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Keyed lookup; the two-string signature distinguishes it from the one-string overload that
   * follows.
   */
  @Override
  public ByteArray getTransformerAsBytes(
    String service,
    String key)
    throws RemoteException, ResourceException
  {
    try {
      Class[] signature = new Class[] { String.class, String.class };
      Object[] args = new Object[] { service, key };
      return (ByteArray)execute(this.getUrl(),
        "getTransformerAsBytes", signature, args);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Single-service "getTransformerAsBytes"; a non-ByteArray result is wrapped as RemoteException.
   */
  @Override
  public ByteArray getTransformerAsBytes(
    String service)
    throws RemoteException, ResourceException
  {
    try {
      Class[] signature = new Class[] { String.class };
      Object[] args = new Object[] { service };
      return (ByteArray)execute(this.getUrl(),
        "getTransformerAsBytes", signature, args);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Array form of listTransformerKeys; null is sent for both the signature and the arguments.
   */
  @Override
  public Object[] listTransformerKeysAsArray()
    throws RemoteException, ResourceException
  {
    try {
      return (Object[])execute(this.getUrl(),
        "listTransformerKeysAsArray", null, null);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Array form of listTransformer for one service.
   */
  @Override
  public Object[] listTransformerAsArray(
    String service)
    throws RemoteException, ResourceException
  {
    try {
      Class[] signature = new Class[] { String.class };
      Object[] args = new Object[] { service };
      return (Object[])execute(this.getUrl(),
        "listTransformerAsArray", signature, args);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Thirteen positions: three strings (service, key, index) followed by ten byte arrays.
   */
  @Override
  public void putMappletAsBytes(
    String service,
    String key,
    String index,
    byte[] id,
    byte[] id1,
    byte[] input,
    byte[] id2,
    byte[] output,
    byte[] indexes,
    byte[] tuples,
    byte[] shared,
    byte[] localized,
    byte[] global)
    throws RemoteException, ResourceException
  {
    try {
      // Three String entries plus ten byte[] entries make thirteen, one per argument below.
      Class[] signature = new Class[] { String.class, String.class,
        String.class, byte[].class, byte[].class, byte[].class,
        byte[].class, byte[].class, byte[].class, byte[].class,
        byte[].class, byte[].class, byte[].class };
      Object[] args = new Object[] { service, key, index, id,
        id1, input, id2, output, indexes, tuples,
        shared, localized, global };
      execute(this.getUrl(), "putMappletAsBytes", signature, args);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Overload without key and index: one String plus ten byte[] entries, eleven in all.
   */
  @Override
  public void putMappletAsBytes(
    String service,
    byte[] id,
    byte[] id1,
    byte[] input,
    byte[] id2,
    byte[] output,
    byte[] indexes,
    byte[] tuples,
    byte[] shared,
    byte[] localized,
    byte[] global)
    throws RemoteException, ResourceException
  {
    try {
      // The byte[] entries here follow the same order as the thirteen-entry form, with key and
      // index removed.
      Class[] signature = new Class[] { String.class, byte[].class,
        byte[].class, byte[].class, byte[].class, byte[].class,
        byte[].class, byte[].class, byte[].class, byte[].class,
        byte[].class };
      Object[] args = new Object[] { service, id, id1, input,
        id2, output, indexes, tuples, shared, localized,
        global };
      execute(this.getUrl(), "putMappletAsBytes", signature, args);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Three-string lookup returning ByteArray; null passes the cast unchanged.
   */
  @Override
  public ByteArray getMappletAsBytes(
    String service,
    String key,
    String index)
    throws RemoteException, ResourceException
  {
    try {
      Class[] signature = new Class[] { String.class, String.class,
        String.class };
      Object[] args = new Object[] { service, key, index };
      return (ByteArray)execute(this.getUrl(),
        "getMappletAsBytes", signature, args);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Single-service overload of "getMappletAsBytes", told apart by its one-entry signature.
   */
  @Override
  public ByteArray getMappletAsBytes(
    String service)
    throws RemoteException, ResourceException
  {
    try {
      Class[] signature = new Class[] { String.class };
      Object[] args = new Object[] { service };
      return (ByteArray)execute(this.getUrl(),
        "getMappletAsBytes", signature, args);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Array form of listMappletCategories, sent with null signature and arguments.
   */
  @Override
  public Object[] listMappletCategoriesAsArray()
    throws RemoteException, ResourceException
  {
    try {
      return (Object[])execute(this.getUrl(),
        "listMappletCategoriesAsArray", null, null);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Array form of listMappletKeys for one service.
   */
  @Override
  public Object[] listMappletKeysAsArray(
    String service)
    throws RemoteException, ResourceException
  {
    try {
      Class[] signature = new Class[] { String.class };
      Object[] args = new Object[] { service };
      return (Object[])execute(this.getUrl(),
        "listMappletKeysAsArray", signature, args);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Array form of listMapplets for one service and key.
   */
  @Override
  public Object[] listMappletsAsArray(
    String service,
    String key)
    throws RemoteException, ResourceException
  {
    try {
      Class[] signature = new Class[] { String.class, String.class };
      Object[] args = new Object[] { service, key };
      return (Object[])execute(this.getUrl(),
        "listMappletsAsArray", signature, args);
    } catch (Exception e) {
      if (e instanceof RemoteException)
        throw (RemoteException)e;
      if (e instanceof ResourceException)
        throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Like getResolved, the result is returned without a cast, so any value or null passes straight
   * through.
   */
  @Override
  public Object get(
    String service,
    String key)
    throws RemoteException, ResourceException
  {
    try{
      Class[] signature = new Class[] { String.class, String.class };
      Object[] args = new Object[] { service, key };
      return execute(this.getUrl(), "get", signature, args);
    }catch(Exception e){
      if(e instanceof RemoteException) throw (RemoteException)e;
      if(e instanceof ResourceException) throw (ResourceException)e;
      throw new RemoteException("", e);
    }    
  }

  /**
   * The signature states Object.class, not the runtime type of val. A value "abc" is still
   * declared as Object, which keeps this call apart from the three-array put.
   */
  @Override
  public void put(String service, String key, Object val)
    throws RemoteException, ResourceException
  {
    try{
      Class[] signature = new Class[] { String.class, String.class, Object.class };
      Object[] args = new Object[] { service, key, val };
      execute(this.getUrl(), "put", signature, args);
    }catch(Exception e){
      if(e instanceof RemoteException) throw (RemoteException)e;
      if(e instanceof ResourceException) throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Removes the entry under service and key.
   */
  @Override
  public void remove(String service, String key)
    throws RemoteException, ResourceException
  {
    try{
      Class[] signature = new Class[] { String.class, String.class };
      Object[] args = new Object[] { service, key };
      execute(this.getUrl(), "remove", signature, args);
    }catch(Exception e){
      if(e instanceof RemoteException) throw (RemoteException)e;
      if(e instanceof ResourceException) throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }
  
  /**
   * The result is cast to a raw Map; a result of another type is wrapped in RemoteException.
   */
  @Override
  public Map list(String service) throws RemoteException, ResourceException {
    try{
      Class[] signature = new Class[] { String.class };
      Object[] args = new Object[] { service };
      return (Map)execute(this.getUrl(), "list", signature, args);
    }catch(Exception e){
      if(e instanceof RemoteException) throw (RemoteException)e;
      if(e instanceof ResourceException) throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Returns the result cast to String; a non-String result fails the cast and is wrapped.
   */
  @Override
  public String getMessageIterator(String service)
    throws RemoteException, ResourceException
  {
    try{
      Class[] signature = new Class[] { String.class };
      Object[] args = new Object[] { service };
      return (String)execute(this.getUrl(), "getMessageIterator",
        signature, args);
    }catch(Exception e){
      if(e instanceof RemoteException) throw (RemoteException)e;
      if(e instanceof ResourceException) throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Same pattern as getMessageIterator, under a different remote name.
   */
  @Override
  public String getMessageWriter(String service)
    throws RemoteException, ResourceException
  {
    try{
      Class[] signature = new Class[] { String.class };
      Object[] args = new Object[] { service };
      return (String)execute(this.getUrl(), "getMessageWriter",
        signature, args);
    }catch(Exception e){
      if(e instanceof RemoteException) throw (RemoteException)e;
      if(e instanceof ResourceException) throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Service-level switch: the signature {String.class, boolean.class} is paired with a boxed
   * Boolean argument.
   */
  @Override
  public void setEnable(String service, boolean enable)
    throws RemoteException, ResourceException
  {
    try{
      Class[] signature = new Class[] { String.class, boolean.class };
      Object[] args = new Object[] { service, new Boolean(enable) };
      execute(this.getUrl(), "setEnable",
        signature, args);
    }catch(Exception e){
      if(e instanceof RemoteException) throw (RemoteException)e;
      if(e instanceof ResourceException) throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Three-entry overload of "setEnable"; the added key string is what separates it from the
   * two-entry form.
   */
  @Override
  public void setEnable(
    String service,
    String key,
    boolean enable)
    throws RemoteException, ResourceException
  {
    try{
      Class[] signature = new Class[] { String.class, String.class, boolean.class };
      Object[] args = new Object[] { service, key, new Boolean(enable) };
      execute(this.getUrl(), "setEnable",
        signature, args);
    }catch(Exception e){
      if(e instanceof RemoteException) throw (RemoteException)e;
      if(e instanceof ResourceException) throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Takes only the service string.
   */
  @Override
  public void removeKey(String service)
    throws RemoteException, ResourceException
  {
    try{
      Class[] signature = new Class[] { String.class };
      Object[] args = new Object[] { service };
      execute(this.getUrl(), "removeKey",
        signature, args);
    }catch(Exception e){
      if(e instanceof RemoteException) throw (RemoteException)e;
      if(e instanceof ResourceException) throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Returns the result cast to String; null is returned as null.
   */
  @Override
  public String displayRecord(
    String service,
    String key)
    throws RemoteException, ResourceException
  {
    try{
      Class[] signature = new Class[] { String.class, String.class };
      Object[] args = new Object[] { service, key };
      return (String)execute(this.getUrl(), "displayRecord",
        signature, args);
    }catch(Exception e){
      if(e instanceof RemoteException) throw (RemoteException)e;
      if(e instanceof ResourceException) throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * No-argument call returning a raw Map.
   */
  @Override
  public Map listKeys()
    throws RemoteException, ResourceException
  {
    try{
      return (Map)execute(this.getUrl(), "listKeys", null, null);
    }catch(Exception e){
      if(e instanceof RemoteException) throw (RemoteException)e;
      if(e instanceof ResourceException) throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Properties is declared by its own class in the signature, and the caller's object is passed by
   * reference in args.
   */
  @Override
  public void putFixedValues(
    String service,
    String key,
    Properties p)
    throws RemoteException, ResourceException
  {
    try{
      Class[] signature = new Class[] { String.class, String.class, Properties.class };
      Object[] args = new Object[] { service, key, p };
      execute(this.getUrl(), "putFixedValues",
        signature, args);
    }catch(Exception e){
      if(e instanceof RemoteException) throw (RemoteException)e;
      if(e instanceof ResourceException) throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Same signature as putFixedValues; only the method name differs.
   */
  @Override
  public void removeFixedValues(
    String service,
    String key,
    Properties p)
    throws RemoteException, ResourceException
  {
    try{
      Class[] signature = new Class[] { String.class, String.class, Properties.class };
      Object[] args = new Object[] { service, key, p };
      execute(this.getUrl(), "removeFixedValues",
        signature, args);
    }catch(Exception e){
      if(e instanceof RemoteException) throw (RemoteException)e;
      if(e instanceof ResourceException) throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * The class name travels as a plain string; this stub neither loads nor checks that class.
   */
  @Override
  public void setMessageIterator(
    String service,
    String className)
    throws RemoteException, ResourceException
  {
    try{
      Class[] signature = new Class[] { String.class, String.class };
      Object[] args = new Object[] { service, className };
      execute(this.getUrl(), "setMessageIterator",
        signature, args);
    }catch(Exception e){
      if(e instanceof RemoteException) throw (RemoteException)e;
      if(e instanceof ResourceException) throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }

  /**
   * Same pattern as setMessageIterator, under the name "setMessageWriter".
   */
  @Override
  public void setMessageWriter(
    String service,
    String className)
    throws RemoteException, ResourceException
  {
    try{
      Class[] signature = new Class[] { String.class, String.class };
      Object[] args = new Object[] { service, className };
      execute(this.getUrl(), "setMessageWriter",
        signature, args);
    }catch(Exception e){
      if(e instanceof RemoteException) throw (RemoteException)e;
      if(e instanceof ResourceException) throw (ResourceException)e;
      throw new RemoteException("", e);
    }
  }
}
