/*
 * Implements SiteStylesGenerator over the populator list given at construction; the reference is
 * kept as passed, not copied.
 */
package com.torneno.sites.backend.derivedStyles;

import java.util.List;

public class SiteStylesGeneratorImpl implements SiteStylesGenerator {
  private final List<SiteStylesPopulator> populators;

  public SiteStylesGeneratorImpl(List<SiteStylesPopulator> populators) {
    this.populators = populators;
  }
}
