package com.torneno.core.expr.reaction;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The key that names an external reaction, with the options written after it. The raw text has
 * the form {@code key} or {@code key?name=value&name=value}; an option without '=' has an empty
 * value.
 */
public final class ReactionKeyWithOptions {

  private static final char OPTIONS_SEPARATOR = '?';
  private static final String OPTION_SEPARATOR = "&";
  private static final char VALUE_SEPARATOR = '=';

  private final String key;
  private final Map<String, String> options;

  public ReactionKeyWithOptions(String rawKey) {
    int separator = rawKey.indexOf(OPTIONS_SEPARATOR);
    if (separator < 0) {
      this.key = rawKey;
      this.options = Collections.emptyMap();
      return;
    }
    this.key = rawKey.substring(0, separator);
    Map<String, String> parsed = new LinkedHashMap<>();
    for (String option : rawKey.substring(separator + 1).split(OPTION_SEPARATOR)) {
      if (option.isEmpty()) {
        continue;
      }
      int valueSeparator = option.indexOf(VALUE_SEPARATOR);
      if (valueSeparator < 0) {
        parsed.put(option, "");
      } else {
        parsed.put(option.substring(0, valueSeparator), option.substring(valueSeparator + 1));
      }
    }
    this.options = Collections.unmodifiableMap(parsed);
  }

  public String getKey() {
    return key;
  }

  public Map<String, String> getOptions() {
    return options;
  }

  @Override
  public String toString() {
    return options.isEmpty() ? key : key + OPTIONS_SEPARATOR + options;
  }
}
