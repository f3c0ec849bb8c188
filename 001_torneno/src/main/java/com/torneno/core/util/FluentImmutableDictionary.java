package com.torneno.core.util;

import com.torneno.core.API;
import com.torneno.core.data.AbstractAppianMap;
import com.torneno.core.data.ImmutableDictionary;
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
 * A simple builder for contructing ImmutableDictionary values.
 * 
 * It can create a new ImmutableDictionary or it can be built off of an exisiting ImmutableDictionary.
 * You can modify the dictionary using key paths of arbitrary length.
 * 
 * For example, if you start with a dictionary
 * <pre>{@code
 * ImmutableDictionary createInitialDictionary() {
 *    FluentImmutableDictionary d = FluentImmutableDictionary.create();
 *    d.put(path("deep", "value"), Value.ofDouble(42))
 *     .put(path("deeper", "equalshallow1", "2", "3"), Value.ofString("still s good test!"))
 *     .put(path("deeper", "equalshallow1", "not3", "3"), Value.ofString("even still a good test!"))
 *     .put(path("shallow1", "2", "3"), Value.ofString("it is also a good test!"))
 *     .put(path("shallow2"), Value.ofString("it is a good test!"));
 *    return d.toImmutableDictionary();
 * }
 * void example() {
 *    final ImmutableDictionary initialDictionary = createInitialDictionary();
 *    final FluentImmutableDictionary modified = FluentImmutableDictionary.fromExistingImmutableDictionary(initialDictionary);
 *    modified.remove(path("deep", "value"));
 *    final ImmutableDictionary modifiedDictionary = modified.toImmutableDictionary();
 * }
 * }</pre>
 * 
 */
public class FluentImmutableDictionary implements FluentFieldAddressable {

  private static final String NOT_A_DICTIONARY_MSG = "Value at key <%s> is not a Dictionary or Map. Cannot index into it.";

  /**
   * Used to create an {@code FluentImmutableDictionary} from an existing ImmutableDictionary.
   */
  @SuppressWarnings("rawtypes")
  public static FluentImmutableDictionary fromExistingImmutableDictionary(Value<ImmutableDictionary> immutableDictionary) {
    return fromExistingAppianMap(immutableDictionary);
  }

  /**
   * Used to create an {@code FluentImmutableDictionary} from an existing ImmutableDictionary.
   */
  public static FluentImmutableDictionary fromExistingImmutableDictionary(ImmutableDictionary immutableDictionary) {
    return fromExistingAppianMap(immutableDictionary);
  }

  /**
   * Used to create an {@code FluentImmutableDictionary} from an existing AppianMap.
   */
  @SuppressWarnings("rawtypes")
  public static FluentImmutableDictionary fromExistingAppianMap(Value<? extends AbstractAppianMap> appianMap) {
    AbstractAppianMap map = (AbstractAppianMap) appianMap.getRuntimeValue().getValue();
    return fromExistingAppianMap(map);
  }

  /**
   * Used to create an {@code FluentImmutableDictionary} from an existing AppianMap.
   */
  public static FluentImmutableDictionary fromExistingAppianMap(AbstractAppianMap appianMap) {
    FluentImmutableDictionary result = new FluentImmutableDictionary();
    Set<Map.Entry<String, Value>> entries = appianMap.entrySet();
    for (Map.Entry<String, Value> entry : entries) {
      result.put(entry.getKey(), entry.getValue());
    }
    return result;
  }

  /**
   * Build a new {@code FluentImmutableDictionary} from scratch
   * 
   * @return a new {@code FluentImmutableDictionary} instance
   */
  public static FluentImmutableDictionary create() {
    return new FluentImmutableDictionary();
  }

  private final Map<String, EntryValue> entries;

  public FluentImmutableDictionary() {
    this.entries = new LinkedHashMap<>();
  }

  /**
   * Get the underlying dictionary entries as a Map.
   * The returned Map is backed by the FluentImmutableDictionary. Changes to the
   * FluentImmutableDictionary will be reflected in the Map and vice versa.
   * 
   * Normally prefer {@code getStringToTypedValueMap()}.
   *
   * @return a Map view of the values from this
   */
  public Map<String, EntryValue> getEntries() {
    return entries;
  }

  /**
   * Return a Map view of the values in the dictionary which maps to PortableTypedValue.
   *
   * This is the same as {@code getEntries()} but enriched so client don't need to know
   * about the portable aspects of the classes.
   * 
   * The map returned is backed by a new HashMap. Changes to the map will not be reflected
   * in the original dictionary and vice versa.
   * 
   * @return a HashMap<String, PortableTypedValue> instance
   */
  @SuppressWarnings("PMD.LooseCoupling")
  public Map<String, PortableTypedValue> getStringToTypedValueMap() {
    final Map<String, EntryValue> entries = getEntries();
    final HashMap<String, PortableTypedValue> r = new HashMap<>();
    for (Map.Entry<String, EntryValue> entry : entries.entrySet()) {
      r.put(entry.getKey(), API.valueToTypedValue(entry.getValue().getValue()));
    }
    return r;
  }

  /**
   * Obtain an {@code ImmutableDictionary} instance created from the content of this instance
   *
   * @return an {@code ImmutableDictionary} instance
   */
  public ImmutableDictionary toImmutableDictionary() {
    return toValue().getValue();
  }

  /**
   * Obtain a {@code Value} instance containing an {@code ImmutableDictionary} instance created
   * from the content of this instance
   *
   * @return a new Value instance
   * @see ImmutableDictionary
   */
  @Override
  public Value<ImmutableDictionary> toValue() {
    String[] keys = keySet().toArray(new String[] {});
    Value<?>[] values = getValues();
    return Type.MAP.valueOf(new ImmutableDictionary(keys, values));
  }

  @Override
  public Set<String> keySet() {
    return entries.keySet();
  }

  @Override
  public Value<?> get(String key) {
    if (key == null) {
      throw new NullPointerException("Parameter key should not be null.");
    }
    return get(new String[] { key });
  }

  public Value<?> get(String... keys) {
    if (keys == null) {
      throw new NullPointerException("Parameter keys should not be null.");
    }

    EntryValue entry = getEntry(keys[0]);
    if (entry == null) {
      return null;
    }
    if (keys.length == 1) {
      return entry.getValue();
    }
    if (!isDictionary(entry.getValue())) {
      throw new IllegalStateException(String.format(NOT_A_DICTIONARY_MSG, keys[0]));
    }
    FluentImmutableDictionary subDictionary = fromExistingImmutableDictionary((Value) entry.getValue());
    return subDictionary.get(trimFirstKey(keys));
  }

  /**
   * Remove the value specified by the key path.
   * If the specified key path is not present this returns false.
   * @param path - final value is the key to be removed
   * @return true if there was a value at the key path to be removed.
   */
  public boolean remove(String... path) {
    boolean valueExists = pathExists(path);
    if (valueExists) {
      removeValue(path);
    }
    return valueExists;
  }

  /**
   * returns true if the value at the key path exists.
   * The intermediate values along the path must be Dictionary/Map
   * @param path the key path to look up
   * @return true if a value is present at the key path
   */
  public boolean pathExists(String... path) {
    return get(path) != null;
  }

  /**
   * Add or replace the value specified by the key
   * @param key the key to put the value at
   * @param value the value to store
   * @return this instance
   */
  @Override
  public FluentImmutableDictionary put(String key, Value<?> value) {
    return put(new String[] { key }, value);
  }

  public FluentImmutableDictionary put(String[] path, Value<?> value) {
    if (path == null) {
      throw new NullPointerException("Parameter path should not be null.");
    }

    if (path.length == 1) { // if we are on the last one, put the new value
      entries.put(path[0], new EntryValue(value));
      return this;
    }

    // otherwise navigate our way into the structure.
    EntryValue entryAtKey = getEntry(path[0]);
    FluentImmutableDictionary subDictionary;
    if (entryAtKey == null) {
      // Key missing -- Implicit creation
      subDictionary = new FluentImmutableDictionary();
    } else {
      // Key exist -- It must be a dictionary/map
      if (!isDictionary(entryAtKey.getValue())) {
        throw new IllegalStateException(String.format(NOT_A_DICTIONARY_MSG, path[0]));
      }
      subDictionary = fromExistingImmutableDictionary((Value) entryAtKey.getValue());
    }

    subDictionary.put(trimFirstKey(path), value);
    entries.put(path[0], new EntryValue(subDictionary.toValue()));
    return this;
  }

  /**
   * Gets the values stored by this ImmutableDictionary. This can be used with an {@link ImmutableDictionary}
   * 
   * @return an array of {@link Value} instances
   * @see ImmutableDictionary
   */
  private Value<?>[] getValues() {
    Collection<EntryValue> entriesCollection = entries.values();
    List<Value> list = new ArrayList<>();
    for (EntryValue ev : entriesCollection) {
      list.add(ev.getValue());
    }
    return list.toArray(new Value[] {});
  }

  private static String[] trimFirstKey(String[] keys) {
    int length = keys.length - 1;
    if (length < 0) {
      throw new IndexOutOfBoundsException("Index: 0, Length: 0");
    }
    String[] target = new String[length];
    System.arraycopy(keys, 1, target, 0, length);
    return target;
  }

  private static boolean isDictionary(Value<?> valueAtKey) {
    int valueType = valueAtKey.getIntegerType();
    // integer type ids of Dictionary and Map
    return valueType == 94 || valueType == 252;
  }

  private EntryValue getEntry(String key) {
    return entries.get(key);
  }

  private FluentImmutableDictionary removeValue(String... path) {

    if (path.length == 1) { // if we are on the last one, remove the target value.
      entries.remove(path[0]);
      return this;
    }

    // otherwise navigate our way into the structure.
    EntryValue entryAtKey = getEntry(path[0]);
    if (entryAtKey != null) {
      // Key exists, recursively try to remove from sub Dictionary
      if (!isDictionary(entryAtKey.getValue())) {
        throw new IllegalStateException(
            "Value at key:" + path[0] + " is not a Dictionary or Map. Cannot index into it."
        );
      }
      FluentImmutableDictionary subDictionary = fromExistingImmutableDictionary((Value) entryAtKey.getValue());
      subDictionary.remove(trimFirstKey(path));
      entries.put(path[0], new EntryValue(subDictionary.toValue()));

    } else {
      // Key is missing
      throw new IllegalStateException(
          "Value at key:" + path[0] + " is not present. Cannot index into it."
      );
    }

    return this;
  }

  /**
   * Helper method to make it easier to define more readable key paths where they are being passed as method
   * arguments.
   *
   * @param pathElements the pathElements of the path
   * @return the pathElements as an array
   */
  public static String[] path(String... pathElements) {
    return pathElements;
  }

}
