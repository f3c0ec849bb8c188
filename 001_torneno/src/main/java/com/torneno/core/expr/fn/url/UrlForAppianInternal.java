/*
 * Zero-argument function that builds a URL by joining the suite base URI from the SettingsProvider
 * with a path suffix from the subclass. Because eval is final, subclasses can change only the
 * suffix and their toString.
 */
package com.torneno.core.expr.fn.url;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.SettingsProvider;

/**
 * Abstract function to compute a base url that can be used for communicating with an Appian web application.
 */
abstract class UrlForAppianInternal extends PublicFunction {

  private final SettingsProvider settingsProvider;

  public UrlForAppianInternal(SettingsProvider settingsProvider) {
    this.settingsProvider = settingsProvider;
  }

  @Override
  public final Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 0, 0);
    String baseUri = settingsProvider.getSuiteBaseUri();
    return Type.STRING.valueOf(baseUri + pathAppendedToBase());
  }

  /**
   * The returned text is appended as is, so a non-empty suffix must start with a slash; an empty
   * string gives the bare base URI.
   */
  abstract String pathAppendedToBase();

  @Override
  public abstract String toString();

}
