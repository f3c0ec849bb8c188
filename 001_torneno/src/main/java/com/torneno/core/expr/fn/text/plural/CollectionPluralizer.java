/*
 * Wraps several pluralizers as one, so a locale's rules can be tried in turn as a single
 * pluralizer.
 */
package com.torneno.core.expr.fn.text.plural;

import java.util.Collection;

final class CollectionPluralizer implements Pluralizer {
  private final Collection<Pluralizer> all;

  CollectionPluralizer(Collection<Pluralizer> all) {
    this.all = all;
  }

  @Override
  public String pluralOrNull(String singularName) {
    // The iteration order sets priority: the first non-null plural wins, so earlier entries
    // override later ones, and an empty collection always yields null.
    for (Pluralizer pluralizer : all) {
      String plural = pluralizer.pluralOrNull(singularName);
      if (null != plural) {
        return plural;
      }
    }

    return null;
  }

  @Override
  public String toString() {
    return all.size() + "=" + all.toString();
  }
}
