/*
 * Immutable holder for one object input of a page: its uuid, input name, URL parameter name,
 * default value and whether a query parameter may supply it. Instances come only from
 * Builder.build(), which copies the builder's current fields.
 */
package com.torneno.core.data;

public final class ObjectInputData {
  private final String uuid;
  private final String urlParamName;
  private final boolean allowQueryParameter;
  private final String defaultValue;
  private final String inputName;

  private ObjectInputData(Builder builder) {
    this.uuid = builder.uuid;
    this.urlParamName = builder.urlParamName;
    this.allowQueryParameter = builder.allowQueryParameter;
    this.defaultValue = builder.defaultValue;
    this.inputName = builder.inputName;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getUuid() {
    return uuid;
  }

  public String getUrlParamName() {
    return urlParamName;
  }

  public String getInputName() {
    return inputName;
  }

  public boolean isAllowQueryParameter() {
    return allowQueryParameter;
  }

  public String getDefaultValue() {
    return defaultValue;
  }

  public static final class Builder {
    private String uuid;
    private String urlParamName;
    /**
     * Unset fields keep Java defaults, null for the strings and false for this flag; build()
     * checks nothing.
     */
    private boolean allowQueryParameter;
    private String defaultValue;
    private String inputName;

    /**
     * Each call copies the current values, so later setter calls leave instances already built
     * unchanged and one builder can make several instances.
     */
    public ObjectInputData build() {
      return new ObjectInputData(this);
    }

    public Builder uuid(String uuid) {
      this.uuid = uuid;
      return this;
    }

    public Builder urlParamName(String urlParamName) {
      this.urlParamName = urlParamName;
      return this;
    }

    public Builder allowQueryParameter(boolean allowQueryParameter) {
      this.allowQueryParameter = allowQueryParameter;
      return this;
    }

    public Builder defaultValue(String defaultValue) {
      this.defaultValue = defaultValue;
      return this;
    }

    public Builder inputName(String inputName) {
      this.inputName = inputName;
      return this;
    }
  }
}
