/*
 * Lists the details that record search results can include. Each option has a name, a value type,
 * and two flags saying whether designers see it and whether it is suggested after record fields.
 * Lookups match names exactly, and getOption first strips everything up to the last slash, so
 * x/similarityScore resolves to SIMILARITY_SCORE.
 */
package com.torneno.expr.lor.records;

import com.torneno.core.expr.portable.Type;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Options for the details that can be included in record search results.
 */
public enum RecordSearchResultOption {
  SOURCE_CONTENT("sourceContent", Type.STRING, true, true),
  SIMILARITY_SCORE("similarityScore", Type.DOUBLE, true, true),
  SOURCE_FIELD("sourceField", Type.STRING, true, false),
  /**
   * ALL uses the map type and is neither designer exposed nor suggested after record fields.
   */
  ALL("all", Type.MAP, false, false);

  private final String name;
  private final Type<?> type;
  private final boolean isDesignerExposed;
  private final boolean isSuggestedAfterRecordFields;

  RecordSearchResultOption(String name, Type<?> type, boolean isDesignerExposed,
      boolean isSuggestedAfterRecordFields) {
    this.name = name;
    this.type = type;
    this.isDesignerExposed = isDesignerExposed;
    this.isSuggestedAfterRecordFields = isSuggestedAfterRecordFields;
  }

  public String getName() {
    return name;
  }

  public Type<?> getType() {
    return type;
  }

  public boolean isDesignerExposed() {
    return isDesignerExposed;
  }

  public boolean isSuggestedAfterRecordFields() {
    return isSuggestedAfterRecordFields;
  }

  public static Optional<RecordSearchResultOption> getEnum(String value) {
    // Linear scan with case-sensitive comparison; a null value matches nothing and yields empty.
    for (RecordSearchResultOption v : values())
      if (v.getName().equals(value)) return Optional.of(v);
    return Optional.empty();
  }

  public static RecordSearchResultOption getOption(String s) {
    // With no slash, lastIndexOf returns -1, so the whole string is used; an unknown name throws
    // IllegalArgumentException quoting the full input.
    return getEnum(s.substring(s.lastIndexOf("/") + 1))
        .orElseThrow(() -> new IllegalArgumentException("Expected a search result string, but received " + s));
  }

  public static String getOptionName(String s) {
    return getOption(s).getName();
  }

  public static List<RecordSearchResultOption> valuesSortedByName() {
    // Sorts by name string, giving all, similarityScore, sourceContent, sourceField, and returns a
    // new list on each call.
    return Arrays.stream(values()).sorted(Comparator.comparing(RecordSearchResultOption::getName))
           .collect(Collectors.toList());
  }
}
