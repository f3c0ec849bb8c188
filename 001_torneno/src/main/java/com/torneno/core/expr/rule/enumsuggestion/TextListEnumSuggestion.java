/*
 * Wraps the given string list once in a read-only view and returns that same view on each call, so
 * later changes to the original list still show through.
 */
package com.torneno.core.expr.rule.enumsuggestion;

import java.util.Collections;
import java.util.List;

public class TextListEnumSuggestion implements EnumSuggestion {

  private final List<String> suggestions;

  public TextListEnumSuggestion(List<String> suggestions) {
    this.suggestions = Collections.unmodifiableList(suggestions);
  }

  @Override
  public List<String> getSuggestions() {
    return suggestions;
  }

}
