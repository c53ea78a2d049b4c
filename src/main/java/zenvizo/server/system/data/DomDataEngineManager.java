/*
 * Declares the store operations for DOM processing data on top of DataEngineManager: entries keyed
 * by category and name, transformer definitions, mapplet definitions, named string lists and
 * mapplet mappings. Most groups come in two forms, one passing definition objects and returning
 * Maps, and an "AsBytes" or "AsArray" form that passes ten separate byte arrays and returns
 * ByteArray or Object[] values. Transformers are addressed by category plus an optional key, and
 * mapplets by message, transformer and key. Every method declares both RemoteException and
 * ResourceException, so callers must handle both.
 */
package zenvizo.server.system.data;

import java.rmi.RemoteException;

import javax.resource.ResourceException;

import zenvizo.connector.data.MessageQualifier;
import zenvizo.transform.MappletDefinition;
import zenvizo.transform.TransformerDefinition;

/**
 * Provides DOM processing functions.
 *
 * @see DataEngineManager
 * @see Recognizer
 *
 */
public interface DomDataEngineManager extends DataEngineManager {

  /**
   * Batch put taking three arrays of categories, names and message qualifiers in a single call.
   */
  public void put(String[] category, String[] name, MessageQualifier[] messageQualifier) throws RemoteException, ResourceException;

  /**
   * Looks up a value by key with a parameter string; returns a plain Object, so callers must cast
   * it.
   */
  public java.lang.Object getResolved(String key, String params) throws RemoteException, ResourceException;

  // Transformer operations

  public int countTransformers() throws RemoteException, ResourceException;

  /**
   * Stores a transformer definition under a category and a record filter key; the overload below
   * takes the category alone.
   */
  public void putTransformer(String category, String recordFilterDefinitionKey, TransformerDefinition recordFilterDefinition) throws RemoteException, ResourceException;

  /**
   * Category-only form of putTransformer, with no record filter key.
   */
  public void putTransformer(String category, TransformerDefinition recordFilterDefinition) throws RemoteException, ResourceException;

  /**
   * Reads back what putTransformer stored under the same category and key.
   */
  public TransformerDefinition getTransformer(String category, String recordFilterDefinitionKey) throws RemoteException, ResourceException;

  /**
   * Category-only read, matching the category-only putTransformer.
   */
  public TransformerDefinition getTransformer(String category) throws RemoteException, ResourceException;

  /**
   * Changes the enabled flag of one transformer entry, addressed the same way as getTransformer.
   */
  public void setEnableTransformer(String category, String recordFilterDefinitionKey, boolean enabled) throws RemoteException, ResourceException;

  public void removeTransformer(String category, String recordFilterDefinitionKey) throws RemoteException, ResourceException;

  /**
   * Removes by one key string, unlike removeTransformer, which takes category and record filter
   * key.
   */
  public void removeTransformerKey(String key) throws RemoteException, ResourceException;

  /**
   * Returns a raw Map; the signature fixes neither key nor value types.
   */
  public java.util.Map listTransformerKeys() throws RemoteException, ResourceException;

  /**
   * Lists the entries for one transformer key, as a raw Map.
   */
  public java.util.Map listTransformer(String transformerKey) throws RemoteException, ResourceException;

  // Mapplet operations
  public void putMapplet(String message, String transformer, String mappletKey, MappletDefinition mappletDefinition) throws RemoteException, ResourceException;

  /**
   * Category-only form, next to the form keyed by message, transformer and mapplet key.
   */
  public void putMapplet(String category, MappletDefinition mappletDefinition) throws RemoteException, ResourceException;

  /**
   * Uses the same three-part address as putMapplet.
   */
  public MappletDefinition getMapplet(String message, String transformer, String mappletKey) throws RemoteException, ResourceException;

  public MappletDefinition getMapplet(String category) throws RemoteException, ResourceException;

  /**
   * Toggles one mapplet, addressed by message, transformer and mapplet key.
   */
  public void setEnableMapplet(String message, String transformer, String mappletKey, boolean enabled) throws RemoteException, ResourceException;

  public void removeMapplet(String message, String transformer, String mappletKey) throws RemoteException, ResourceException;

  /**
   * Takes only message and transformer, one level above the three-part address of removeMapplet.
   */
  public void removeMappletKey(String message, String transformer) throws RemoteException, ResourceException;

  /**
   * Counts mapplets for a single transformer name.
   */
  public int countMapplets(String transformer) throws RemoteException, ResourceException;

  /**
   * Listing goes down by level: categories here, keys per message next, then mapplets per message
   * and transformer.
   */
  public java.util.Map listMappletCategories() throws RemoteException, ResourceException;

  public java.util.Map listMappletKeys(String message) throws RemoteException, ResourceException;

  public java.util.Map listMapplets(String message, String transformer) throws RemoteException, ResourceException;

  /**
   * Named string lists: listLists gives the names, and getList, putList and removeList work on one
   * list by name.
   */
  public String[] listLists() throws RemoteException, ResourceException;

  public String[] getList(String name) throws RemoteException, ResourceException;

  public void removeList(String name) throws RemoteException, ResourceException;

  public void putList(String name, String[] list) throws RemoteException, ResourceException;

  /**
   * Mapplet mappings go by name; putMappletMapping links one source message to an array of target
   * messages and named mapplet mappings.
   */
  public String[] listMappletMappings() throws RemoteException, ResourceException;

  /**
   * Returns an untyped Object array, so callers must know its layout.
   */
  public Object[] getMappletMapping(String name) throws RemoteException, ResourceException;

  public void removeMappletMapping(String name) throws RemoteException, ResourceException;

  public void putMappletMapping(String fromMessage, String[] toMessage, String[] namedMappletMappings) throws RemoteException, ResourceException;

  /**
   * Byte form of a put under two string keys, passed as ten separate arrays named bytes through
   * bytes9.
   */
  public void putAsBytes(String key1, String key2, byte[] bytes, byte[] bytes1, byte[] bytes2, byte[] bytes3, byte[] bytes4, byte[] bytes5, byte[] bytes6, byte[] bytes7, byte[] bytes8, byte[] bytes9) throws RemoteException, ResourceException;

  /**
   * Same ten byte arrays as the form above, but the two keys are string arrays.
   */
  public void putAsBytes(String[] key1, String[] key2, byte[] bytes, byte[] bytes1, byte[] bytes2, byte[] bytes3, byte[] bytes4, byte[] bytes5, byte[] bytes6, byte[] bytes7, byte[] bytes8, byte[] bytes9) throws RemoteException, ResourceException;

  /**
   * Returns a ByteArray rather than the ten arrays passed in.
   */
  public ByteArray getAsBytes(String key1, String key2) throws RemoteException, ResourceException;

  /**
   * Array forms return Object[] where the Map-based listings return Map.
   */
  public Object[] listKeysAsArray() throws RemoteException, ResourceException;

  public Object[] listAsArray(String category) throws RemoteException, ResourceException;

  /**
   * Puts fixed values with the same two-key, ten-array shape as putAsBytes.
   */
  public void putFixedValuesAsBytes(String key1, String key2, byte[] bytes, byte[] bytes1, byte[] bytes2, byte[] bytes3, byte[] bytes4, byte[] bytes5, byte[] bytes6, byte[] bytes7, byte[] bytes8, byte[] bytes9) throws RemoteException, ResourceException;

  /**
   * Removal also takes the ten byte arrays along with the two keys.
   */
  public void removeFixedValuesAsBytes(String key1, String key2, byte[] bytes, byte[] bytes1, byte[] bytes2, byte[] bytes3, byte[] bytes4, byte[] bytes5, byte[] bytes6, byte[] bytes7, byte[] bytes8, byte[] bytes9) throws RemoteException, ResourceException;

  /**
   * Byte form of getResolved, addressed by two keys instead of a key and params.
   */
  public ByteArray getResolvedAsBytes(String key1, String key2) throws RemoteException, ResourceException;

  // Transformer operations

  public void putTransformerAsBytes(String transformer, String key1, byte[] bytes, byte[] bytes1, byte[] bytes2, byte[] bytes3, byte[] bytes4, byte[] bytes5, byte[] bytes6, byte[] bytes7, byte[] bytes8, byte[] bytes9) throws RemoteException, ResourceException;

  /**
   * Category-only byte form of putTransformerAsBytes; it takes the same ten arrays.
   */
  public void putTransformerAsBytes(String category, byte[] bytes, byte[] bytes1, byte[] bytes2, byte[] bytes3, byte[] bytes4, byte[] bytes5, byte[] bytes6, byte[] bytes7, byte[] bytes8, byte[] bytes9) throws RemoteException, ResourceException;

  /**
   * Two-key read matching the keyed putTransformerAsBytes.
   */
  public ByteArray getTransformerAsBytes(String transformer, String key2) throws RemoteException, ResourceException;

  public ByteArray getTransformerAsBytes(String category) throws RemoteException, ResourceException;

  /**
   * Object[] counterparts of listTransformerKeys and listTransformer.
   */
  public Object[] listTransformerKeysAsArray() throws RemoteException, ResourceException;

  public Object[] listTransformerAsArray(String transformerKey) throws RemoteException, ResourceException;

  // Mapplet operations
  public void putMappletAsBytes(String message, String transformer, String key1, byte[] bytes, byte[] bytes1, byte[] bytes2, byte[] bytes3, byte[] bytes4, byte[] bytes5, byte[] bytes6, byte[] bytes7, byte[] bytes8, byte[] bytes9) throws RemoteException, ResourceException;

  /**
   * Category-only byte form; the keyed form above takes message, transformer and key.
   */
  public void putMappletAsBytes(String category, byte[] bytes, byte[] bytes1, byte[] bytes2, byte[] bytes3, byte[] bytes4, byte[] bytes5, byte[] bytes6, byte[] bytes7, byte[] bytes8, byte[] bytes9) throws RemoteException, ResourceException;

  /**
   * Three-part read matching the keyed putMappletAsBytes.
   */
  public ByteArray getMappletAsBytes(String message, String transformer, String key2) throws RemoteException, ResourceException;

  public ByteArray getMappletAsBytes(String category) throws RemoteException, ResourceException;

  /**
   * Object[] counterparts of the three mapplet listings, with the same message and transformer
   * levels.
   */
  public Object[] listMappletCategoriesAsArray() throws RemoteException, ResourceException;

  public Object[] listMappletKeysAsArray(String message) throws RemoteException, ResourceException;

  public Object[] listMappletsAsArray(String message, String transformer) throws RemoteException, ResourceException;

}
