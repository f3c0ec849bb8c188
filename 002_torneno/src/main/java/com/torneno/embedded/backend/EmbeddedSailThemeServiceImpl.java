/*
 * Implements EmbeddedSailThemeService by holding a theme DAO and the concrete derived-styles
 * generator, both passed to the constructor and kept in final fields.
 */
package com.torneno.embedded.backend;

import com.torneno.embedded.backend.derivedStyles.DerivedStylesGeneratorImpl;

public class EmbeddedSailThemeServiceImpl implements EmbeddedSailThemeService {
  private final EmbeddedSailThemeDao embeddedSailThemeDao;
  private final DerivedStylesGeneratorImpl derivedStylesGenerator;

  /**
   * Stores both references as given, without null checks.
   */
  public EmbeddedSailThemeServiceImpl(EmbeddedSailThemeDao embeddedSailThemeDao, DerivedStylesGeneratorImpl derivedStylesGenerator) {
    this.embeddedSailThemeDao = embeddedSailThemeDao;
    this.derivedStylesGenerator = derivedStylesGenerator;
  }
}
