package com.appian.uri;

import java.util.Map;

/**
 * Stands in for the maker's URI template library (com.appian.uri), which no registry serves: a
 * parsed URI template that paths can be matched against.
 */
public interface UriTemplate {

  /**
   * The values of the template's variables taken from the path, by variable name, or null when
   * the path does not match the template.
   */
  Map<String, Object> match(String path);
}
