package com.torneno.core.util;

import org.apache.commons.validator.EmailValidator;

/**
 * Checks that text is a well-formed email address: a user part and a domain, which is a host name
 * with a known top-level domain or an IP address in brackets.
 */
public final class AppianEmailValidator extends EmailValidator {

  private static final AppianEmailValidator INSTANCE = new AppianEmailValidator();

  private AppianEmailValidator() {
  }

  public static AppianEmailValidator getInstance() {
    return INSTANCE;
  }
}
