/*
 * Collects the mutable options for a JsonContext. Each option starts at a default and is changed
 * through a setter that, apart from setVersion, returns the builder for chaining. JsonContext
 * copies the values out in its constructor, so one builder can seed several contexts, and later
 * edits affect only contexts built afterwards. The JSON key names come from a JsonConstants made
 * from one static JsonConstantsBuilder holding the default keys.
 */
package com.torneno.core.expr.portable;

import com.torneno.core.expr.portable.storage.TypeJsonEnum;

/**
 * Builder for {@link JsonContext}.
 */
public final class JsonContextBuilder {

  /**
   * Every year from 1000 to 9999 has four digits, which matches the yyyy patterns and the fixed
   * dot index 19 in JsonContext.
   */
  private static final int DEFAULT_MINIMUM_YEAR = 1000;
  private static final int DEFAULT_MAXIMUM_YEAR = 9999;
  /**
   * Static and never changed here, so every builder's initial JsonConstants comes from the same
   * default keys; use setJsonConstants to give one builder other keys.
   */
  private static final JsonConstantsBuilder jsonConstantsBuilder = new JsonConstantsBuilder();
  /**
   * A fresh JsonConstants is made for each builder instance when the builder is created.
   */
  private JsonConstants jsonConstants = new JsonConstants(jsonConstantsBuilder);
  private boolean reversible = true;
  private boolean annotateIds = false;
  private boolean shortcircuitCommonVariants = true;
  private int minimumYear = DEFAULT_MINIMUM_YEAR;
  private int maximumYear = DEFAULT_MAXIMUM_YEAR;
  private int version = 1;
  private boolean normalizeTime = true;
  private boolean skipNullField = true;
  private boolean skipAtNil = false;
  private boolean flattenAttributes = false;
  private boolean flattenUnion = false;
  private boolean ignoreOtherDataWhenNilIsTrue = true;
  private boolean flattenVariant = false;
  private boolean skipNullArrayElements = false;
  /**
   * Null by default; JsonContext wraps it in Optional, so an unset override becomes empty.
   */
  private TypeJsonEnum typeJsonEnumOverride;

  public boolean isReversible() {
    return reversible;
  }

  public JsonContextBuilder setReversible(boolean reversible) {
    this.reversible = reversible;
    return this;
  }

  public boolean isNormalizeTime() {
    return normalizeTime;
  }

  public JsonContextBuilder setNormalizeTime(boolean state) {
    this.normalizeTime = state;
    return this;
  }

  public boolean isSkipAtNil() {
    return skipAtNil;
  }

  public JsonContextBuilder setSkipAtNil(boolean state) {
    this.skipAtNil = state;
    return this;
  }

  public JsonContextBuilder setSkipNullArrayElements(boolean state) {
    this.skipNullArrayElements = state;
    return this;
  }

  public boolean isSkipNullArrayElements() {
    return this.skipNullArrayElements;
  }

  public boolean isFlattenVariant() {
    return flattenVariant;
  }

  public JsonContextBuilder setFlattenVariant(boolean state) {
    this.flattenVariant = state;
    return this;
  }

  public boolean isFlattenUnion() {
    return flattenUnion;
  }

  public JsonContextBuilder setFlattenUnion(boolean state) {
    this.flattenUnion = state;
    return this;
  }

  public boolean isFlattenAttributes() {
    return this.flattenAttributes;
  }

  public JsonContextBuilder setFlattenAttributes(boolean state) {
    this.flattenAttributes = state;
    return this;
  }

  public boolean isIgnoreOtherDataWhenNilIsTrue() {
    return this.ignoreOtherDataWhenNilIsTrue;
  }

  public JsonContextBuilder setIgnoreOtherDataWhenNilIsTrue(boolean state) {
    this.ignoreOtherDataWhenNilIsTrue = state;
    return this;
  }

  public boolean isSkipNullField() {
    return skipNullField;
  }

  public JsonContextBuilder setSkipNullField(boolean skipNullField) {
    this.skipNullField = skipNullField;
    return this;
  }

  public int getVersion() {
    return version;
  }

  /**
   * Returns void, so it cannot be chained; call it as its own statement before passing the builder
   * to JsonContext.
   */
  public void setVersion(int version) {
    this.version = version;
  }

  public boolean isAnnotateIds() {
    return annotateIds;
  }

  public JsonContextBuilder setAnnotateIds(boolean annotateIds) {
    this.annotateIds = annotateIds;
    return this;
  }

  public boolean isShortcircuitCommonVariants() {
    return shortcircuitCommonVariants;
  }

  public JsonContextBuilder setShortcircuitCommonVariants(
      boolean shortcircuitCommonVariants) {
    this.shortcircuitCommonVariants = shortcircuitCommonVariants;
    return this;
  }

  /**
   * Widens the valid year range to every int value.
   */
  public JsonContextBuilder setAllYearsValid() {
    // A later setMinimumYear or setMaximumYear call overrides one bound. Nothing checks that the
    // minimum is at most the maximum; if it ends up above, JsonContext.isValidYear rejects every
    // year.
    minimumYear = Integer.MIN_VALUE;
    maximumYear = Integer.MAX_VALUE;
    return this;
  }

  public int getMinimumYear() {
    return minimumYear;
  }

  public JsonContextBuilder setMinimumYear(int minimumYear) {
    this.minimumYear = minimumYear;
    return this;
  }

  public int getMaximumYear() {
    return maximumYear;
  }

  public JsonContextBuilder setMaximumYear(int maximumYear) {
    this.maximumYear = maximumYear;
    return this;
  }

  public JsonConstants getJsonConstants() {
    return jsonConstants;
  }

  /**
   * Replaces the per-builder default, and each JsonContext built afterwards stores this same
   * reference.
   */
  public JsonContextBuilder setJsonConstants(JsonConstants jsonConstants) {
    this.jsonConstants = jsonConstants;
    return this;
  }

  public TypeJsonEnum getTypeJsonEnumOverride() {
    return typeJsonEnumOverride;
  }

  public JsonContextBuilder setTypeJsonEnumOverride(
      TypeJsonEnum typeJsonEnumOverride) {
    this.typeJsonEnumOverride = typeJsonEnumOverride;
    return this;
  }

}
