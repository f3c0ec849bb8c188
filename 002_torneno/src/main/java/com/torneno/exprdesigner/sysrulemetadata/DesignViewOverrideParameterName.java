package com.torneno.exprdesigner.sysrulemetadata;

import com.torneno.core.expr.server.fn.designview.GetFriendlyNameAppianInternal;

import java.util.Locale;

/**
 * The name the designer shows for a system rule input, in place of the input's own name; it is a
 * friendly name key.
 */
public class DesignViewOverrideParameterName {

  private final String key;

  DesignViewOverrideParameterName(String key) {
    this.key = key;
  }

  String getKey() {
    return key;
  }

  public String getParameterName(Locale locale) {
    return GetFriendlyNameAppianInternal.getFriendlyName(key, locale);
  }
}
