package com.torneno.exprdesigner.variablesearch;

import java.util.List;
import java.util.Set;

/**
 * A way of searching the variable bindings for the tokens a user typed.
 */
public interface PerformsVariableBindingsSearch {

  /**
   * @param tokens the search term split into the variable and its field and index tokens
   * @return the matching variables and field paths
   */
  Set<VariableBindingsSearchMatch> getMatches(List<String> tokens);
}
