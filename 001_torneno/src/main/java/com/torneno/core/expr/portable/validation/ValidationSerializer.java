/*
 * Converts the lifecycle's sets and string maps to and from the LIST_OF_STRING and DICTIONARY
 * values stored in CT bindings. Each conversion method treats a null argument or null-valued input
 * as empty. Serializing an empty collection yields a null-valued result, and deserializing one
 * yields an immutable empty collection, so empty state round-trips as empty. Non-empty
 * deserialized results are new HashSet or HashMap instances.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

final class ValidationSerializer {
  private ValidationSerializer() {

  }

  /**
   * One shared stateless instance; the class holds no other fields.
   */
  private static ValidationSerializer INSTANCE = new ValidationSerializer();

  public static ValidationSerializer getInstance() {
    return INSTANCE;
  }

  /**
   * Duplicates collapse, e.g. ["a", "a"] becomes {"a"}.
   */
  public Set<String> deserializeToSet(Value<String[]> listOfStringValue) {
    if (listOfStringValue == null || listOfStringValue.isNull()) {
      return Collections.emptySet();
    }

    String[] stringArray = listOfStringValue.getValue();
    Set<String> set = new HashSet<>(stringArray.length);
    for (String s : stringArray) {
      set.add(s);
    }
    return set;
  }

  public Value<String[]> serialize(Set<String> set) {
    if (set == null || set.isEmpty()) {
      return Type.LIST_OF_STRING.valueOf(null);
    }

    String[] strings = toArray(set);
    return Type.LIST_OF_STRING.valueOf(strings);
  }

  public Map<String, String> deserializeToMapOfStrings(Value<Dictionary> dictionaryValue) {
    if (dictionaryValue == null || dictionaryValue.isNull()) {
      return Collections.emptyMap();
    }

    Dictionary dictionary = dictionaryValue.getValue();
    Map<String, String> map = new HashMap<>();
    for (Iterator<Map.Entry<String, Variant>> iterator = dictionary.entrySet().iterator(); iterator.hasNext(); ) {
      Map.Entry<String, Variant> entry = iterator.next();
      Variant variant = entry.getValue();
      map.put(entry.getKey(), (String) variant.getValue());
    }
    return map;
  }

  /**
   * Keys and values are filled in one pass, so index i pairs them. For example, {"p":"VALIDATE"}
   * gives keys ["p"] and values ["VALIDATE"]. All values go into a single LIST_OF_STRING value.
   */
  public Value<Dictionary> serializeMapOfStrings(Map<String, String> map) {
    int size = map == null ? 0 : map.size();
    if (size == 0) {
      return Type.DICTIONARY.valueOf(null);
    }

    String[] keys = new String[size];
    String[] values = new String[size];
    int index = 0;
    for (Map.Entry<String, String> entry : map.entrySet()) {
      keys[index] = entry.getKey();
      values[index] = entry.getValue();
      ++index;
    }
    return Type.DICTIONARY.valueOf(new Dictionary(keys, Type.LIST_OF_STRING.valueOf(values)));
  }

  public Map<String, Set<String>> deserializeToMapOfSetOfStrings(Value<Dictionary> dictionaryValue) {
    if (dictionaryValue == null || dictionaryValue.isNull()) {
      return Collections.emptyMap();
    }

    Dictionary dictionary = dictionaryValue.getValue();
    HashMap<String, Set<String>> map = new HashMap<>(dictionary.size());
    for (Iterator<Map.Entry<String, Variant>> iterator = dictionary.entrySet().iterator(); iterator.hasNext(); ) {
      Map.Entry<String, Variant> entry = iterator.next();
      // Each entry is expected to wrap a String[], as serializeMapOfSetOfStrings writes it.
      String[] strings = (String[]) ((Value) entry.getValue()).getValue();

      Set<String> set = new HashSet<>(strings.length);
      for (String string : strings) {
        set.add(string);
      }
      map.put(entry.getKey(), set);
    }
    return map;
  }

  public Value<Dictionary> serializeMapOfSetOfStrings(Map<String, Set<String>> map) {
    int size = map == null ? 0 : map.size();
    if (size == 0) {
      return Type.DICTIONARY.valueOf(null);
    }

    String[] keys = new String[size];
    // Unlike serializeMapOfStrings, each key gets its own LIST_OF_STRING value.
    Value<String[]>[] values = new Value[size];
    int index = 0;
    for (Map.Entry<String, Set<String>> entry : map.entrySet()) {
      keys[index] = entry.getKey();
      String[] arrayOfValues = toArray(entry.getValue());
      values[index] = Type.LIST_OF_STRING.valueOf(arrayOfValues);
      ++index;
    }
    return Type.DICTIONARY.valueOf(new Dictionary(keys, values));
  }

  /**
   * Array order follows the set's iteration order, which a HashSet does not fix.
   */
  private String[] toArray(Set<String> set) {
    String[] strings = new String[set.size()];
    int index = 0;
    for (String s : set) {
      strings[index++] = s;
    }
    return strings;
  }
}
