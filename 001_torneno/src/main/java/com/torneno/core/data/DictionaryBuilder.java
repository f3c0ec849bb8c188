package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.PortableArrayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds an ordered key/value object.
 *
 */
public final class DictionaryBuilder {
  protected List<String> keys = new ArrayList<>();
  protected List<Value> values = new ArrayList<>();

  private DictionaryBuilder() {}

  public static DictionaryBuilder builder() {
    return new DictionaryBuilder();
  }

  /**
   * Add an entry based on the key/value pair. Repeat keys will be added into an ordered list value
   *
   * @param key   index key for the dictionary
   * @param value the value to put into the dictionary
   * @return the dictionary to add values into
   */
  public DictionaryBuilder add(String key, Value<?> value) {
    // Keys and values are parallel lists: the value at index i belongs to the key at index i. The
    // lookup is a linear scan, so every add costs time in proportion to the entry count.
    int keyIndex = this.keys.indexOf(key);

    if (keyIndex == -1) {
      this.keys.add(key);
      this.values.add(value);
    } else { // duplicate key detected
      Value<?> originalValue = this.values.get(keyIndex);
      // A value that is already a list gets the new value appended, so a third add of one key
      // gives a three-element list, not a nested one. This also holds when the first value added
      // was a variant list; a list of any other type is wrapped like a single value.
      if (Type.LIST_OF_VARIANT.equals(originalValue.getType())) {
        Variant[] v = (Variant[]) originalValue.getValue();
        Variant[] newArray = PortableArrayUtils.appendElementInto(v, new Variant(value),
            new Variant[v.length + 1]); // always append
        originalValue = Type.LIST_OF_VARIANT.valueOf(newArray);
      } else {
        // On the first repeat, the earlier value and the new one are wrapped into a two-element
        // variant list.
        originalValue = Type.LIST_OF_VARIANT.valueOf(new Variant[] {new Variant(originalValue),
            new Variant(value)}); // always append
      }
      this.values.set(keyIndex, originalValue);
    }

    return this;
  }

  /**
   * Unlike add, a repeated key replaces the earlier value and keeps its original position.
   */
  public DictionaryBuilder put(String key, Value<?> value) {
    int keyIndex = this.keys.indexOf(key);

    if (keyIndex == -1) {
      this.keys.add(key);
      this.values.add(value);
    } else {
      this.values.set(keyIndex, value);
    }

    return this;
  }

  public DictionaryBuilder putAll(String[] keys, Value<?>[] values) {
    if (keys.length != values.length) {
      throw new IllegalArgumentException("The keys and values must be the same length. Instead keys is " + keys.length + " and values is " + values.length);
    }

    // Only the lengths are checked. Keys already present are appended again, so the built
    // dictionary can hold repeated keys.
    this.keys.addAll(PortableArrayUtils.newArrayList(keys));
    this.values.addAll(PortableArrayUtils.newArrayList(values));
    return this;
  }

  public DictionaryBuilder putAll(List<String> keys, List<Value> values) {
    if (keys.size() != values.size()) {
      throw new IllegalArgumentException("The keys and values must be the same length. Instead keys is " + keys.size() + " and values is " + values.size());
    }

    this.keys.addAll(keys);
    this.values.addAll(values);
    return this;
  }

  public int size() {
    return keys.size();
  }

  public Dictionary build() {
    return buildDictionary();
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public Value<Dictionary> buildValue() {
    return Type.DICTIONARY.valueOf(buildDictionary());
  }

  private Dictionary buildDictionary() {
    // Copies the current entries into arrays, so the builder can keep taking entries after a
    // build.
    return new Dictionary(keys.toArray(new String[0]), values.toArray(new Value[0]));
  }


}
