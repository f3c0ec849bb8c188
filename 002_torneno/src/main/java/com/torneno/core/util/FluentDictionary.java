package com.torneno.core.util;

import com.appian.core.collections.Iterables2;
import com.torneno.core.API;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;

/**
 * Mutable builder for a Dictionary whose top-level keys keep insertion order. Nested paths are
 * changed by copying the sub-dictionary, editing the copy and storing the rebuilt value back, so
 * the Dictionary passed in is only read.
 */
public class FluentDictionary implements FluentFieldAddressable {
  /**
   * %S upper-cases the key in the message, so the key there may differ in case from the stored
   * one.
   */
  private static final String NOT_A_DICTIONARY_MSG = "Value at key <%S> is not a Dictionary. Cannot index into it.";

  public static FluentDictionary fromExistingDictionary(Value<Dictionary> dictionary) {
    Dictionary dictionaryValue = dictionary.getValue();
    return fromExistingDictionary(dictionaryValue);
  }

  /**
   * Copies only the top-level keys. Nested dictionaries stay as Values and are wrapped only when a
   * path reaches into them.
   */
  public static FluentDictionary fromExistingDictionary(Dictionary dictionaryValue) {
    FluentDictionary result = new FluentDictionary();
    for (String key : dictionaryValue.getFieldKeys()) {
      result.put(FluentDictionary.path(key), dictionaryValue.getValue(key));
    }
    return result;
  }

  private final Map<String, EntryValue> entries = new LinkedHashMap<>();

  public static FluentDictionary create() {
    return new FluentDictionary();
  }

  /**
   * Maps each top-level key of the dictionary to its value as a {@link TypedValue}.
   */
  public Map<String, TypedValue> getStringToTypedValueMap() {
    // Collectors.toMap does not promise to keep the entry order.
    return entries.entrySet().stream()
        .collect(Collectors.toMap(Map.Entry::getKey, entry -> API.valueToTypedValue(entry.getValue().getValue())));
  }

  @Override
  public Value<Dictionary> toValue() {
    String[] keys = getKeys();
    Value<?>[] values = getValues();
    return Type.DICTIONARY.valueOf(new Dictionary(keys, values));
  }

  @Override
  public Value<?> get(String key) {
    Preconditions.checkNotNull(key, "Parameter key should not be null.");
    return get(new String[] { key });
  }

  public Value<?> get(String... keys) {
    Preconditions.checkNotNull(keys, "Parameter keys should not be null.");

    // An empty keys array fails here with ArrayIndexOutOfBoundsException.
    EntryValue entry = getEntry(keys[0]);

    if (entry == null) {
      // A missing key at any depth gives null rather than an exception.
      return null;
    } else if (keys.length == 1) {
      return entry.getValue();
    } else if (!isDictionary(entry.getValue())) {
      // Indexing through a value that is not a dictionary throws.
      throw new IllegalStateException(String.format(NOT_A_DICTIONARY_MSG, keys[0]));
    } else {
      FluentDictionary subDictionary = fromExistingDictionary((Value) entry.getValue());
      Value<?> result = subDictionary.get(trimFirstKey(keys));
      return result;
    }
  }


  public boolean remove(String... path) {
    // Uses get first, so a missing path returns false and changes nothing. A path through a
    // non-dictionary value throws from get.
    boolean valueExists = pathExists(path);
    if (valueExists){
      removeValue(path);
    }
    return valueExists;
  }

  public boolean pathExists(String... path) {
    // A key stored with a null value still counts as present, because EntryValue returns
    // Type.NULL's null value in place of null.
    return (this.get(path) != null);
  }

  @Override
  public FluentDictionary put(String key, Value<?> value) {
    return put(new String[] { key }, value);
  }

  public FluentDictionary put(String[] path, Value<?> value) {
    Preconditions.checkNotNull(path, "Parameter path should not be null.");

    // If this is not a nested key then add the value into this Dictionary
    if (path.length == 1) {
      // Replaces any existing entry. A key that is put again keeps its original position in the
      // LinkedHashMap.
      entries.put(path[0], new EntryValue() {
        {
          setValue(value);
        }
      });

    } else {

      EntryValue entryAtKey = getEntry(path[0]);

      FluentDictionary subDictionary;

      // If the entry does not exist for this key create a new FluentDictionary to hold it
      if (entryAtKey == null) {
        // Missing intermediate keys become new dictionaries, e.g. put(path("a", "b"), v) on an
        // empty dictionary gives {a: {b: v}}.
        subDictionary = new FluentDictionary();

        // Else the existing entry is not a dictionary it can't be indexed.
      } else if (!isDictionary(entryAtKey.getValue())) {
        throw new IllegalStateException(String.format(NOT_A_DICTIONARY_MSG, path[0]));

        // The existing entry is a dictionary, wrap it in a FluentDictionary
      } else {
        subDictionary = fromExistingDictionary((Value) entryAtKey.getValue());
      }
      // Add the value to the sub dictionary
      subDictionary.put(trimFirstKey(path), value);
      // Add the sub dictionary as an entry in the parent Dictionary.
      entries.put(path[0], new EntryValue() {
        {
          setValue(subDictionary.toValue());
        }
      });
    }

    return this;

  }

  private Value<?>[] getValues() {
    // Iterates the same map as getKeys, which keeps keys and values aligned by position in the
    // Dictionary.
    return Iterables.toArray(Iterables2.select(entries.values(), SELECT_VALUE), Value.class);
  }

  private String[] getKeys() {
    return entries.keySet().toArray(new String[0]);
  }

  private static String[] trimFirstKey(String[] keys) {
    return (String[]) ArrayUtils.remove(keys, 0);
  }

  private static boolean isDictionary(Value<?> valueAtKey) {
    // Compares the type id exactly with DICTIONARY.
    return valueAtKey.getLongType() == AppianTypeLong.DICTIONARY;
  }

  private EntryValue getEntry(String key) {
    return entries.get(key);
  }

  private FluentDictionary removeValue(String... path) {

    // If this is not a nested key then remove the value from this Dictionary
    if (path.length == 1) {
      entries.remove(path[0]);

    } else {

      EntryValue entryAtKey = getEntry(path[0]);

      FluentDictionary subDictionary;

      // If the entry does not exist for this key it can't be indexed.
      if (entryAtKey == null) {
    	  throw new IllegalStateException("Value at key:" + path[0] + " is not present. Cannot index into it.");

        // Else the existing entry is not a dictionary it can't be indexed.
      } else if (!isDictionary(entryAtKey.getValue())) {
        throw new IllegalStateException("Value at key:" + path[0] + " is not a Dictionary. Cannot index into it.");

        // The existing entry is a dictionary, wrap it in a FluentDictionary
      } else {
        subDictionary = fromExistingDictionary((Value) entryAtKey.getValue());
      }
      // Remove the value from the sub dictionary
      subDictionary.remove(trimFirstKey(path));
      // Add the sub dictionary as an entry in the parent Dictionary.
      entries.put(path[0], new EntryValue() {
        {
          setValue(subDictionary.toValue());
        }
      });

    }

    return this;

  }

  private static final Function<EntryValue, Value<?>> SELECT_VALUE = new Function<FluentDictionary.EntryValue, Value<?>>() {
    @Override
    public Value<?> apply(EntryValue input) {
      return input.getValue();
    }
  };

  private static class EntryValue {

    private Value<?> value;

    public void setValue(Value<?> value) {
      this.value = value;
    }

    public Value<?> getValue() {
      // A null value reads back as Type.NULL's null value and never as Java null.
      return value == null ? Type.NULL.getNull() : value;
    }
  }

  /**
   * Varargs helper that only packs keys into a path array.
   */
  public static String[] path(String... keys) {
    return keys;
  }

}
