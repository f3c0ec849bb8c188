package com.torneno.core.expr.fn.text.plural;

/**
 * One way of making a word plural.
 */
interface Pluralizer {

  /**
   * @return the plural of the word, or null when this pluralizer has no rule for it
   */
  String pluralOrNull(String singularName);
}
