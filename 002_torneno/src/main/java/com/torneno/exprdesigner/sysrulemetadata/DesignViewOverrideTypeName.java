package com.torneno.exprdesigner.sysrulemetadata;

import com.torneno.core.expr.server.fn.designview.GetFriendlyNameAppianInternal;

import java.util.Locale;

/**
 * The name the designer shows for the type of a system rule input, in place of the input's
 * declared type; it is a friendly name key.
 */
public class DesignViewOverrideTypeName {

  private final String key;

  DesignViewOverrideTypeName(String key) {
    this.key = key;
  }

  String getKey() {
    return key;
  }

  public String getTypeName(Locale locale) {
    return GetFriendlyNameAppianInternal.getFriendlyName(key, locale);
  }
}
