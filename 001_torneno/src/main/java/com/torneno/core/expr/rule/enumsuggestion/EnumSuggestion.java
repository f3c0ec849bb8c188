package com.torneno.core.expr.rule.enumsuggestion;

import java.util.List;

/**
 * The values suggested to a designer for a rule input.
 */
public interface EnumSuggestion {

  List<String> getSuggestions();
}
