/*
 * Finds a key's Type in a record type's key list, honouring the config's case sensitivity, and
 * falls back to matching single names within pipe-separated union keys.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.portable.KeysConfig;
import com.torneno.core.expr.portable.KeysOptimized;
import com.torneno.core.expr.portable.Type;

import java.util.regex.Pattern;

final class KeyToTypeRecord implements KeyToType {

  private static final int INDEX_NOT_FOUND = -1;
  private static final String[] EMPTY_STRING_ARRAY = new String[0];
  private static final char PIPE_CHAR = '|';
  private static final String PIPE_STRING = String.valueOf(PIPE_CHAR);
  private static final String PIPE_STRING_QUOTED = Pattern.quote(PIPE_STRING);

  final Type recordType;

  public KeyToTypeRecord(Type recordType) {
    this.recordType = recordType;
  }

  /**
   * E.g. for a key "a|b" typed as a union, looking up "B" finds no direct key, matches the second
   * name case-insensitively and returns the union's second type, so the i-th name must line up
   * with the i-th union member; a key still unmatched, or one that itself contains a pipe, yields
   * Type.VARIANT.
   */
  @Override
  public Type getType(KeysConfig config, String key) {
    KeysOptimized keys = recordType.keys();
    int index;
    if (config.isCaseSensitive()) {
      index = keys.getKeyIndexCaseSensitiveOr(key, INDEX_NOT_FOUND);
    } else {
      index = keys.getKeyIndexCaseInsensitiveOr(key, INDEX_NOT_FOUND);
    }
    if (index == INDEX_NOT_FOUND) {
      // A key without a pipe may name a single element of a union-typed key;
      // match it case-insensitively against the union elements, else fall back to Type.VARIANT.
      if (key.indexOf(PIPE_CHAR) < 0) {
        int length = keys.size();
        for (int i = 0; i < length; ++i) {
          Type keyType = recordType.getKeyType(i);
          if (keyType.isUnionType()) {
            String[] unionElements = unionElements(recordType.getKey(i));
            int countOfUnionElements = unionElements.length;
            for (int unionElementIndex = 0; unionElementIndex < countOfUnionElements; ++unionElementIndex) {
              String unionElement = unionElements[unionElementIndex];
              if (key.equalsIgnoreCase(unionElement)) {
                return (keyType.unionTypes()[unionElementIndex]);
              }
            }
          }
        }
      }
      return Type.VARIANT;
    }
    return recordType.getKeyType(index);
  }

  /**
   * The pipe is regex-quoted because | is a metacharacter; a null key gives an empty array.
   */
  public static String[] unionElements(String key) {
    return key != null ? key.split(PIPE_STRING_QUOTED) : EMPTY_STRING_ARRAY;
  }

}
