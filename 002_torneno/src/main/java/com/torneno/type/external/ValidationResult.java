package com.torneno.type.external;

import java.util.List;
import java.util.Locale;

/**
 * The outcome of checking one data store's tables against the datatypes of its entities.
 */
public interface ValidationResult {

  /**
   * The messages about the problems found, in the locale.
   * @param includeWarnings whether warnings are listed along with errors
   */
  List<String> getLocalizedMessages(Locale locale, boolean includeWarnings);
}
