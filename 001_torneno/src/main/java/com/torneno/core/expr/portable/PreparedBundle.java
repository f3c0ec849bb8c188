package com.torneno.core.expr.portable;

import java.util.Locale;

/**
 * Gives the localized texts the system defines, such as day names and size units.
 */
public interface PreparedBundle {

  /**
   * @throws IllegalArgumentException for a key the bundle does not define
   */
  String getSystemDefinedText(Locale locale, String key);
}
