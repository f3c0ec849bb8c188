/*
 * Looks up plurals in a fixed singular-to-plural table.
 */
package com.torneno.core.expr.fn.text.plural;

import java.util.Properties;

final class PropertiesFilePluralizer implements Pluralizer {
  private final Properties properties;

  PropertiesFilePluralizer(Properties properties) {
    this.properties = properties;
  }

  @Override
  public String pluralOrNull(String singularName) {
    // The word is lower-cased before the lookup, so the table's keys must be lower-case; a missing
    // key yields null.
    return properties.getProperty(singularName.toLowerCase());
  }

  @Override
  public String toString() {
    return properties.size() + "=" + properties;
  }
}
