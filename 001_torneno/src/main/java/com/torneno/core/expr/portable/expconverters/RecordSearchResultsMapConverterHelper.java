/*
 * Detects a record map whose "searchResults" entry holds a plain map, checking the key, then the
 * value's record proxy datatype, then that entry's type.
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.data.RecordMap;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public final class RecordSearchResultsMapConverterHelper {

  private RecordSearchResultsMapConverterHelper() {}

  public static boolean isSemanticSearchResultsMap(Value<?> expressionValue, String key) {
    // The short-circuit order matters: the unchecked cast to Value<RecordMap> is only reached
    // after the record proxy check has passed.
    return isKeySearchResults(key) && isExpressionRecordMap(expressionValue) && isSearchResultsEntryOfTypeMap(
        (Value<RecordMap>) expressionValue);
  }

  private static boolean isKeySearchResults(String key) {
    return "searchResults".equals(key);
  }

  private static boolean isExpressionRecordMap(Value<?> expressionValue) {
    return expressionValue.getType().getDatatype().isRecordProxyType();
  }

  private static boolean isSearchResultsEntryOfTypeMap(Value<RecordMap> expressionValue) {
    // Compares the entry's type with Type.MAP, so an entry of any other type returns false.
    return Type.MAP.equals(getSearchResultsMapValue(expressionValue).getType());
  }

  private static Value<?> getSearchResultsMapValue(Value<RecordMap> expressionValue) {
    return expressionValue.getValue().get("searchResults");
  }
}
