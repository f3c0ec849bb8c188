/*
 * Keeps the list of populators it is constructed with.
 */
package com.torneno.embedded.backend.derivedStyles;

import java.util.List;

public class DerivedStylesGeneratorImpl implements DerivedStylesGenerator {
  private final List<DerivedStylesPopulator> populators;

  public DerivedStylesGeneratorImpl(List<DerivedStylesPopulator> populators) {
    // Holds the caller's list object itself rather than a copy.
    this.populators = populators;
  }
}
