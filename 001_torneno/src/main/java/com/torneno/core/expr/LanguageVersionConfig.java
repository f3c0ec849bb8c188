/*
 * Splits a release string once, in the constructor, into three version numbers and a qualifier
 * that the getters return.
 */
package com.torneno.core.expr;

import com.torneno.core.expr.portable.AppianVersionConfig;

/**
 * The release of the expression language, as its script engine factory reports it, in the form
 * major.minor[.micro][-qualifier].
 */
public final class LanguageVersionConfig implements AppianVersionConfig {

  private final String release;
  /**
   * Parts missing from the release stay 0, so "3.2" gives micro 0.
   */
  private final int[] numbers = new int[3];
  private final String qualifier;

  public LanguageVersionConfig() {
    this(new AppianScriptEngineFactory().getLanguageVersion());
  }

  LanguageVersionConfig(String release) {
    this.release = release;
    int dash = release.indexOf('-');
    this.qualifier = dash < 0 ? "" : release.substring(dash + 1);
    // For "3.2-beta" the qualifier is "beta" and numbers become [3, 2, 0]. Parts past the third
    // are ignored, and a part that is not an integer makes parseInt throw NumberFormatException.
    String[] parts = (dash < 0 ? release : release.substring(0, dash)).split("\\.");
    for (int i = 0; i < parts.length && i < numbers.length; i++) {
      numbers[i] = Integer.parseInt(parts[i]);
    }
  }

  @Override
  public String getRelease() {
    return release;
  }

  @Override
  public int getReleaseMajor() {
    return numbers[0];
  }

  @Override
  public int getReleaseMinor() {
    return numbers[1];
  }

  @Override
  public int getReleaseMicro() {
    return numbers[2];
  }

  @Override
  public String getReleaseQualifier() {
    return qualifier;
  }
}
