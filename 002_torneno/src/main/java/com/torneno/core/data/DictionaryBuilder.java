package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/**
 * DictionaryBuilder should be used to build a dictionary from keys and values as it maintains the order.
 *
 * When you add a duplicate key, it will append the value to that key with VariantList.
 *
 * You can either use add() and put/putAll() to add in the pairs that you want.
 *
 * TO get a dictionary value to be returned, use 'buildValue()', or 'build()' to get
 * the dictonary.
 */
public final class DictionaryBuilder {

  /**
   * keys and values are index-aligned and keep the order of first insertion.
   */
  protected List<String> keys = Lists.newArrayList();
  protected List<Value> values = Lists.newArrayList();

  private DictionaryBuilder(){

  }

  public static DictionaryBuilder builder() {
    return new DictionaryBuilder();
  }

  /**
   * Add will put the new value into the dicitonary or bind that value to a new list.  If
   * there was a past value, it will make a value list out of the old value and the new value.
   * If there are multiple pairs that use that same key, it will append it to the created list of Variants.
   */
  public DictionaryBuilder add(String key, Value<?> value) {
    // A null key is accepted here, but building then throws, because Dictionary rejects null keys.
    int keyIndex = keys.indexOf(key);
    if (keyIndex == -1) {
      keys.add(key);
      values.add(value);
    } else {
      Value<?> originalValue = values.get(keyIndex);
      if (originalValue.getType().isListType()) {
        // Any existing list value must have Variant[] storage; a list of another type, such as
        // integers, throws ClassCastException.
        Variant[] v = (Variant[]) originalValue.getValue();
        Variant[] newArray = (Variant[]) ArrayUtils.add(v, new Variant(value));
        originalValue = Type.LIST_OF_VARIANT.valueOf(newArray);
      } else {
        originalValue = Type.LIST_OF_VARIANT.valueOf(new Variant[] { new Variant(originalValue),
            new Variant(value) });
      }
      values.set(keyIndex, originalValue);
    }
    return this;
  }

  /**
   * Put will replace the value that contains the same key.
   */
  public DictionaryBuilder put(String key, Value<?> value) {
    int keyIndex = keys.indexOf(key);
    if (keyIndex == -1) {
      keys.add(key);
      values.add(value);
    } else {
      values.set(keyIndex, value);
    }
    return this;
  }

  /**
   * This method puts each of the keys with the values that are in the same position
   * of the value of the keys and values arrays.
   * This will append the keys to what was already put in the builder.
   */
  public DictionaryBuilder putAll(String[] keys, Value<?>[] values) {
    if (keys.length != values.length) {
      throw new IllegalArgumentException("The keys and values must be the same length. Instead keys is " + keys.length + " and values is " + values.length);
    }
    // Keys are appended without checking for duplicates. In the built dictionary, lookups then
    // return the first occurrence.
    this.keys.addAll(Lists.newArrayList(keys));
    this.values.addAll(Lists.newArrayList(values));
    return this;
  }

  public Dictionary build() {
    return buildDictionary();
  }

  public Value<Dictionary> buildValue() {
    return Type.DICTIONARY.valueOf(buildDictionary());
  }

  private Dictionary buildDictionary() {
    // The lists are copied into new arrays, so later builder calls do not change dictionaries
    // already built. Each value is wrapped in a Variant.
    return new Dictionary(this.keys.toArray(new String[0]),
        this.values.toArray(new Value[0]));
  }
}
