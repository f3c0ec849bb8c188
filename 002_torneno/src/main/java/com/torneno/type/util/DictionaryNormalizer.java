package com.torneno.type.util;

import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the flat rows of a query result into nested dictionaries: a column whose alias reads as a
 * path, such as "address.city", moves from the key "address.city" to the key "city" of a
 * dictionary under the key "address".
 */
public final class DictionaryNormalizer {

  private static final DictionaryNormalizer INSTANCE = new DictionaryNormalizer();

  private DictionaryNormalizer() {
  }

  public static DictionaryNormalizer getInstance() {
    return INSTANCE;
  }

  /**
   * Nests, in place, the columns of every dictionary row whose path has more than one part.
   * @param aliasesPosition the position of each column, by alias
   * @param aliasDotNotation the path of each column, by position
   * @param rows the rows, each a Dictionary typed value whose value maps Text keys to values
   */
  @SuppressWarnings("unchecked")
  public void normalizeDictionaries(Map<String, Integer> aliasesPosition, String[][] aliasDotNotation, List<TypedValue> rows) {
    if (rows == null) {
      return;
    }
    for (TypedValue row : rows) {
      if (row == null || !AppianTypeLong.DICTIONARY.equals(row.getInstanceType()) || !(row.getValue() instanceof Map)) {
        continue;
      }
      Map<TypedValue, TypedValue> dictionary = (Map<TypedValue, TypedValue>) row.getValue();
      for (Map.Entry<String, Integer> alias : aliasesPosition.entrySet()) {
        String[] path = aliasDotNotation[alias.getValue()];
        TypedValue key = TypedValues.tvString(alias.getKey());
        if (path == null || path.length < 2 || !dictionary.containsKey(key)) {
          continue;
        }
        TypedValue value = dictionary.remove(key);
        Map<TypedValue, TypedValue> parent = dictionary;
        for (int i = 0; i < path.length - 1; i++) {
          parent = child(parent, TypedValues.tvString(path[i]));
        }
        parent.put(TypedValues.tvString(path[path.length - 1]), value);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static Map<TypedValue, TypedValue> child(Map<TypedValue, TypedValue> parent, TypedValue key) {
    TypedValue existing = parent.get(key);
    if (existing != null && existing.getValue() instanceof Map) {
      return (Map<TypedValue, TypedValue>) existing.getValue();
    }
    Map<TypedValue, TypedValue> child = new LinkedHashMap<TypedValue, TypedValue>();
    parent.put(key, new TypedValue(AppianTypeLong.DICTIONARY, child));
    return child;
  }
}
