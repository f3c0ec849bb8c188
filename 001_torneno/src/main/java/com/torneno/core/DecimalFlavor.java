/*
 * Immutable set of decimal formatting options: decimal place, comma and tilde flags, prefix-symbol
 * display, prefix and postfix text, a format template and a Swiss-franc flag. Instances are made
 * only through the nested Builder, either from defaults or by copying an existing flavor and
 * changing selected fields. Equality and hashing use all eight fields, so two flavors built with
 * the same settings are interchangeable, for example as map keys.
 */
package com.torneno.core;

import com.google.j2objc.annotations.ObjectiveCName;

import java.util.Objects;

/**
 * Type-specific decimal format rules.
 *
 * Instances of this class are immutable and can be reused.
 *
 */
public final class DecimalFlavor {
  public final  int place;
  public final  boolean skipCommas;
  public final  boolean withTilde;
  public final  boolean showPrefixSymbol;

  public final  String prefix;
  public final  String postfix;
  public final  String formatTemplate;
  public final  boolean isSwissFranc;

  /**
   * Copies every builder field into final fields, so changing or reusing the Builder later does
   * not alter instances it already built.
   */
  private DecimalFlavor(Builder b) {
    place = b.place;
    skipCommas = b.skipCommas;
    withTilde = b.withTilde;
    showPrefixSymbol = b.showPrefixSymbol;
    prefix = b.prefix;
    postfix = b.postfix;
    formatTemplate = b.formatTemplate;
    isSwissFranc = b.isSwissFranc;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    DecimalFlavor that = (DecimalFlavor) o;
    // Prefix, postfix and formatTemplate go through Objects.equals because the setters accept
    // null.
    return place == that.place && skipCommas == that.skipCommas && withTilde == that.withTilde && showPrefixSymbol == that.showPrefixSymbol && isSwissFranc == that.isSwissFranc
        && Objects.equals(prefix, that.prefix) && Objects.equals(postfix, that.postfix) && Objects.equals(formatTemplate, that.formatTemplate);
  }

  @Override
  public int hashCode() {
    // Hashes the same eight fields that equals compares, which keeps equal flavors hashing
    // equally.
    return Objects.hash(place, skipCommas, withTilde, showPrefixSymbol, prefix, postfix, formatTemplate, isSwissFranc);
  }

  public static final Builder builder() {
    return new Builder();
  }

  /**
   * Starts from all of df's settings, so builder(df).place(2).build() differs from df only in
   * place.
   */
  public static final Builder builder(DecimalFlavor df) {
    return new Builder(df);
  }

  public static final class Builder {
    int place;
    boolean skipCommas;
    boolean withTilde;
    boolean showPrefixSymbol;
    /**
     * Defaults are place 0, all flags false, empty prefix and postfix strings, and a null
     * formatTemplate.
     */
    String prefix = "";
    String postfix = "";
    String formatTemplate;
    boolean isSwissFranc;

    private Builder() {
    }

    private Builder(DecimalFlavor df) {
      this.place = df.place;
      this.skipCommas = df.skipCommas;
      this.withTilde = df.withTilde;
      this.showPrefixSymbol = df.showPrefixSymbol;
      this.prefix = df.prefix;
      this.postfix = df.postfix;
      this.formatTemplate = df.formatTemplate;
      this.isSwissFranc = df.isSwissFranc;
    }

    /**
     * The j2objc annotation fixes the Objective-C selector name used when this builder is
     * translated.
     */
    @ObjectiveCName("place:")
    public Builder place(int place) {
      this.place = place;
      return this;
    }

    @ObjectiveCName("skipCommas:")
    public Builder skipCommas(boolean skipCommas) {
      this.skipCommas = skipCommas;
      return this;
    }

    @ObjectiveCName("withTilde:")
    public Builder withTilde(boolean withTilde) {
      this.withTilde = withTilde;
      return this;
    }

    @ObjectiveCName("showPrefixSymbol:")
    public Builder showPrefixSymbol(boolean showPrefixSymbol) {
      this.showPrefixSymbol = showPrefixSymbol;
      return this;
    }

    @ObjectiveCName("prefix:")
    public Builder prefix(String prefix) {
      this.prefix = prefix;
      return this;
    }

    @ObjectiveCName("postfix:")
    public Builder postfix(String postfix) {
      this.postfix = postfix;
      return this;
    }

    @ObjectiveCName("formatTemplate:")
    public Builder formatTemplate(String formatTemplate) {
      this.formatTemplate = formatTemplate;
      return this;
    }

    /**
     * The setter and its selector are named swissFranc, but the field it sets is isSwissFranc.
     */
    @ObjectiveCName("swissFranc:")
    public Builder swissFranc(boolean swissFranc) {
      this.isSwissFranc = swissFranc;
      return this;
    }

    public DecimalFlavor build() {
      // Each call creates a new instance from the builder's current state, so one Builder can
      // produce several flavors.
      return new DecimalFlavor(this);
    }
  }
}
