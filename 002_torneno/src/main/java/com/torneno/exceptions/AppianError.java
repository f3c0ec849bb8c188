/*
 * Defines an immutable error value and its builder. The builder takes the code and the message up
 * front, the title from either constructor or from a setter, and the details and cause from
 * setters. build copies these fields into a new AppianError.
 */
package com.torneno.exceptions;

import com.torneno.core.Constants;

import javax.xml.namespace.QName;

/**
 * An error as shown to a user: the error code, the message and title in the user's locale,
 * optional details and the error that caused it. Instances are immutable; build them with
 * {@link Builder}.
 */
public final class AppianError {

  /**
   * The qualified name in the namespace from Constants, with the local part AppianError.
   */
  public static final QName QNAME = new QName(Constants.TYPE_APPIAN_NAMESPACE, "AppianError");

  private final String code;
  private final String message;
  private final String title;
  private final String details;
  private final AppianError cause;

  private AppianError(Builder builder) {
    this.code = builder.code;
    this.message = builder.message;
    this.title = builder.title;
    this.details = builder.details;
    this.cause = builder.cause;
  }

  public String getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }

  public String getTitle() {
    return title;
  }

  public String getDetails() {
    return details;
  }

  public AppianError getCause() {
    return cause;
  }

  @Override
  public String toString() {
    // Recurses through the cause chain, leaving out the title and the details: the code E1 with
    // message m, caused by E2 with message n, prints as "E1: m caused by E2: n".
    return code + ": " + message + (cause == null ? "" : " caused by " + cause);
  }

  public static final class Builder {
    private final String code;
    private final String message;
    private String title;
    private String details;
    private AppianError cause;

    public Builder(String code, String message) {
      // The two-argument form leaves the title null until setTitle is called.
      this(code, message, null);
    }

    public Builder(String code, String message, String title) {
      this.code = code;
      this.message = message;
      this.title = title;
    }

    public Builder setTitle(String title) {
      this.title = title;
      return this;
    }

    public Builder setDetails(String details) {
      this.details = details;
      return this;
    }

    public Builder setCause(AppianError cause) {
      this.cause = cause;
      return this;
    }

    /**
     * Each call creates a new instance from the builder's current fields, so later setter calls do
     * not change errors that were already built.
     */
    public AppianError build() {
      return new AppianError(this);
    }
  }
}
