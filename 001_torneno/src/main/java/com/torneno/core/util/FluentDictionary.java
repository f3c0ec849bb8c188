package com.torneno.core.util;

import com.torneno.core.API;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds data for a map of access nodes against {@link com.torneno.core.expr.portable.Value Values} that they
 * represent.
 * <p>
 * This collection makes it easy to incrementally add and update key value pairs and then render these into a
 * {@link Dictionary} object. It also exposes recursive
 * {@link FluentDictionary#put(String[], com.torneno.core.expr.portable.Value) put} and
 * {@link FluentDictionary#get(String...) get} access methods that make pushing and pulling deeply nested objects
 * easyish to do.
 * 
 */
public class FluentDictionary implements FluentFieldAddressable {
  /**
   * %s writes the key as given.
   */
  private static final String NOT_A_DICTIONARY_MSG = "Value at key <%s> is not a Dictionary. Cannot index into it.";

  /**
   * Create a new FluentDictionary using the content from an existing dictionary object.
   * 
   * @param dictionary
   * @return a FluentDictionary holding the dictionary's entries
   */
  public static FluentDictionary fromExistingDictionary(Value<Dictionary> dictionary) {
    Dictionary dictionaryValue = dictionary.getValue();
    return fromExistingDictionary(dictionaryValue);
  }

  /**
   * Create a new FluentDictionary using the content from an existing dictionary object.
   * 
   * @param dictionaryValue
   * @return a FluentDictionary holding the dictionary's entries
   */
  public static FluentDictionary fromExistingDictionary(Dictionary dictionaryValue) {
    FluentDictionary result = new FluentDictionary();
    // Each top-level key is stored as a one-element path, so a key containing dots is kept whole
    // and not split.
    for (String key : dictionaryValue.getFieldKeys()) {
      result.put(path(key), dictionaryValue.getValue(key));
    }

    return result;
  }

  /**
   * Create a new and empty FluentDictionary.
   * 
   * @return new FluentDictionary
   */
  public static FluentDictionary create() {
    return new FluentDictionary();
  }

  /**
   * Insertion order is kept. toValue builds keys and values from this map, so their positions pair
   * up.
   */
  private final Map<String, EntryValue> entries = new LinkedHashMap<String, EntryValue>();

  /**
   * Returns the entries in var that is based on a linked LinkedHashMap.
   * <p>
   * Avoid using this method if other methods below will suffice.
   * 
   * @return entries
   */
  public Map<String, EntryValue> getEntries() {
    // This is the live map, so changes to it write through to this dictionary.
    return entries;
  }

  public Map<String, PortableTypedValue> getStringToTypedValueMap() {
    Map<String, EntryValue> entries = this.entries;
    // A HashMap, so the returned map does not keep insertion order.
    Map<String, PortableTypedValue> r = new HashMap<String, PortableTypedValue>();

    for (Map.Entry<String, EntryValue> entry : entries.entrySet()) {
      r.put(entry.getKey(), API.valueToTypedValue(entry.getValue().getValue()));
    }
    return r;
  }

  /**
   * Render the content of this fluent dictionary into a Dictionary object.
   * 
   * @return Dictionary object containing this data.
   */
  public Dictionary toDictionary() {
    return toValue().getValue();
  }

  /**
   * Render the content of this fluent dictionary into a Value that holds a Dictionary.
   * 
   * @return Value containing a Dictionary object containing this data.
   */
  @Override
  public Value<Dictionary> toValue() {
    String[] keys = keySet().toArray(new String[0]);
    Value<?>[] values = getValues();
    return Type.DICTIONARY.valueOf(new Dictionary(keys, values));
  }

  /**
   * Returns a set of key strings for this dictionary.
   * 
   * @return The key strings for this dictionary
   */
  @Override
  public Set<String> keySet() {
    return entries.keySet();
  }

  /**
   * Returns a {@link Value} containing key's value, or null if the key does not exist.
   * 
   * @param key
   * @return Dictionary value at key
   */
  @Override
  public Value<?> get(String key) {
    if (key == null)
      throw new NullPointerException("Parameter key should not be null.");

    // The key is a single path element and is never split on dots.
    return get(path(key));
  }

  /**
   * Retrieve the value at the 'key path' point. When the key referenced is deeply nested we recurse into each
   * sub-dictionary to return the final result. If the path is to take us through data that is not a dictionary, at any
   * point, that is an error. Pointing at keys that don't exist returns null.
   * <p>
   * For convenience a convenience method is provided (see {@link #path(String...)}) to generate a string array from a
   * varargs parameter to assist in producing the {@code keys} parameter e.g. "foo.bar.baz" would become
   * {@code path("foo", "bar", "baz")}.
   * 
   * @param keys
   * @return the value at the key path, or null if it does not exist
   */
  public Value<?> get(String... keys) {
    if (keys == null)
      throw new NullPointerException("Parameter keys should not be null.");

    // An empty keys array fails here with an index error.
    EntryValue entry = getEntry(keys[0]);

    if (entry == null)
      return null;

    if (keys.length == 1) {
      return entry.getValue();
    } else {
      // A missing key returns null, but passing through a non-dictionary value throws.
      if (!isDictionary(entry.getValue()))
        throw new IllegalStateException(String.format(NOT_A_DICTIONARY_MSG, keys[0]));

      // Each nested level is read through a fresh FluentDictionary copy.
      FluentDictionary subDictionary = fromExistingDictionary((Value) entry.getValue());
      return subDictionary.get(trimFirstKey(keys));
    }
  }

  /**
   * Remove the value stored at the 'key path' point. When the path is deeply nested we recurse into each sub-dictionary
   * maintaining each step on the way.
   * <p>
   * For convenience a convenience method is provided (see {@link #path(String...)}) to generate a string array from a
   * varargs parameter to assist in producing the {@code path} parameter e.g. "foo.bar.baz" would become
   * {@code path("foo", "bar", "baz")}.
   * 
   * @param path
   * @return true if the path exists, false otherwise
   */
  public boolean remove(String... path) {
    // Checked first because removeValue throws on a missing intermediate key. A missing path
    // leaves everything unchanged.
    boolean valueExists = pathExists(path);
    if (valueExists) {
      removeValue(path);
    }

    return valueExists;
  }

  /**
   * Returns true if a value for the 'key path' point exists.
   * 
   * @param path
   * @return true if a value exists at the path
   */
  public boolean pathExists(String... path) {
    return get(path) != null;
  }

  /**
   * Sets the value associated with the key, replacing the old value.
   * 
   * @param key
   * @param value
   * @return this after addition fluent design
   */
  @Override
  public FluentDictionary put(String key, Value<?> value) {
    return put(path(key), value);
  }

  /**
   * If the key is on the current part of the path search then changes the value associated to it. As part of this the
   * old value is replaced. Otherwise recurses into the appropriate Dictionary using trimFirstKey to track through the
   * key path.
   * <p>
   * If keys in the path point at data that is not a Dictionary then an error is thrown. The exception to this is coming
   * back up the call stack where we could be inserting a already-existing but different dictionary at the current part
   * of the path.
   * <p>
   * For convenience a convenience method is provided (see {@link #path(String...)}) to generate a string array from a
   * varargs parameter to assist in producing the {@code path} parameter e.g. "foo.bar.baz" would become
   * {@code path("foo", "bar", "baz")}.
   * 
   * @param path
   * @param value
   * @return this after addition fluent design
   */
  public FluentDictionary put(String[] path, Value<?> value) {
    if (path == null)
      throw new NullPointerException("Parameter path should not be null.");

    if (path.length == 1) {
      // Replacing an existing key keeps its original position in the LinkedHashMap.
      entries.put(path[0], new EntryValue(value));
      return this;
    }

    // need to recurse before we can set the value
    EntryValue entryAtKey = getEntry(path[0]);
    FluentDictionary subDictionary;

    // Nested dictionaries are not edited in place. A copy is changed and then stored back under
    // path[0] below, level by level.
    if (entryAtKey == null) {
      // doesn't exist yet - so create sub-dictionary
      subDictionary = new FluentDictionary();
    } else if (!isDictionary(entryAtKey.getValue())) {
      // could be an existing non-dictionary which is an error statement...
      throw new IllegalStateException(String.format(NOT_A_DICTIONARY_MSG, path[0]));
    } else {
      subDictionary = fromExistingDictionary((Value) entryAtKey.getValue());
    }

    // set the value
    subDictionary.put(trimFirstKey(path), value);

    // update the key path with all changes
    entries.put(path[0], new EntryValue(subDictionary.toValue()));

    return this;
  }

  private Value<?>[] getValues() {
    Collection<EntryValue> entries = this.entries.values();
    List<Value> m = new ArrayList<Value>();
    for (EntryValue ev : entries) {
      m.add(ev.getValue());
    }
    return m.toArray(new Value<?>[0]);
  }

  private static String[] trimFirstKey(String[] keys) {
    int length = keys.length - 1;
    // An empty path has no first key to trim.
    if (length < 0)
      throw new IndexOutOfBoundsException("Index: 0, Length: 0");

    String[] target = new String[length];
    System.arraycopy(keys, 1, target, 0, length);
    return target;
  }

  private static boolean isDictionary(Value<?> valueAtKey) {
    return valueAtKey.getIntegerType().intValue() == 94;
  }

  private EntryValue getEntry(String key) {
    return entries.get(key);
  }

  private FluentDictionary removeValue(String... path) {
    // Callers must first ensure the path exists, because missing or non-dictionary steps throw
    // below.
    if (path.length == 1) {
      entries.remove(path[0]);
      return this;
    }

    // need to recurse
    EntryValue entryAtKey = getEntry(path[0]);

    if (entryAtKey == null)
      throw new IllegalStateException("Value at key:" + path[0] + " is not present. Cannot index into it.");

    if (!isDictionary(entryAtKey.getValue()))
      throw new IllegalStateException("Value at key:" + path[0] + " is not a Dictionary. Cannot index into it.");

    FluentDictionary subDictionary = fromExistingDictionary((Value) entryAtKey.getValue());
    subDictionary.remove(trimFirstKey(path));

    // update the key path with all changes
    entries.put(path[0], new EntryValue(subDictionary.toValue()));

    return this;
  }

  /**
   * Returns the arrays passed in keys that represents a key path
   * @param keys
   * @return the key path
   */
  public static String[] path(String... keys) {
    // The same array is returned, not a copy.
    return keys;
  }
}
