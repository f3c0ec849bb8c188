/*
 * Holds the settings for pretty printing a value, built through a nested builder that can be
 * filled one setter at a time or all at once from a Dictionary. The builder starts with internal
 * types hidden, the type name appended, and no character limit or truncation message. build copies
 * the builder's current fields into a new immutable options object.
 */
package com.torneno.type.formatter;

import com.torneno.core.Constants;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.string.Strings;

/**
 * Options used for pretty printing values. The shouldAppendType determines whether or not the
 * type name is appended.
 */
public final class PrettyPrintOptions extends ValueFormatterOptions {
  private final boolean shouldAppendType;
  private final Integer maxCharCount;
  private final String truncationMessage;

  /**
   * Copies each builder field once, so changing the builder later does not affect options already
   * built.
   */
  private PrettyPrintOptions(PrettyPrintOptionsBuilder builder) {
    super(builder.shouldDisplayInternalTypes);
    this.shouldAppendType = builder.shouldAppendType;
    this.maxCharCount = builder.maxCharCount;
    this.truncationMessage = builder.truncationMessage;
  }

  boolean getShouldAppendType() {
    return shouldAppendType;
  }

  Integer getMaxCharCount() {
    return this.maxCharCount;
  }

  String getTruncationMessage() {
    return this.truncationMessage;
  }

  public static PrettyPrintOptionsBuilder builder() {
    return new PrettyPrintOptionsBuilder();
  }

  public static class PrettyPrintOptionsBuilder {
    static final String SHOULD_APPEND_TYPE_KEY = "shouldAppendType";
    static final String MAX_CHAR_COUNT_KEY = "maxCharCount";
    static final String TRUNCATION_MESSAGE_KEY = "truncationMessage";
    static final String ENABLE_TRUNCATION_MESSAGE_KEY = "enableTruncationMessage";
    private boolean shouldDisplayInternalTypes = false;
    private boolean shouldAppendType = true;
    private Integer maxCharCount = null;
    private String truncationMessage = null;

    public PrettyPrintOptions build() {
      return new PrettyPrintOptions(this);
    }

    public PrettyPrintOptionsBuilder setOptions(Dictionary options) {
      this.shouldDisplayInternalTypes(getBoolean(options, SHOULD_DISPLAY_INTERNAL_TYPES_KEY, false));
      this.shouldAppendType(getBoolean(options, SHOULD_APPEND_TYPE_KEY, true));
      // The cast throws ClassCastException if a non-Integer value is stored under this key.
      this.maxCharCount((Integer) options.getAtKey(MAX_CHAR_COUNT_KEY));
      String truncationMessage = (String) options.getAtKey(TRUNCATION_MESSAGE_KEY);
      boolean enableTruncationMessage = getBoolean(options, ENABLE_TRUNCATION_MESSAGE_KEY, true);
      // Turning the message off stores an empty string, which is kept apart from null. With
      // enableTruncationMessage false, "" wins even if a message was given. A blank message while
      // enabled becomes null instead.
      if (!enableTruncationMessage) {
        truncationMessage = "";
      } else if (Strings.isBlank(truncationMessage)) {
        truncationMessage = null; // param might be blank
      }
      this.truncationMessage(truncationMessage);
      return this;
    }

    public PrettyPrintOptionsBuilder shouldDisplayInternalTypes(boolean shouldDisplayInternalTypes) {
      this.shouldDisplayInternalTypes = shouldDisplayInternalTypes;
      return this;
    }

    public PrettyPrintOptionsBuilder shouldAppendType(boolean shouldAppendType) {
      this.shouldAppendType = shouldAppendType;
      return this;
    }

    public PrettyPrintOptionsBuilder maxCharCount(Integer maxCharCount) {
      this.maxCharCount = maxCharCount;
      return this;
    }

    public PrettyPrintOptionsBuilder truncationMessage(String truncationMessage) {
      this.truncationMessage = truncationMessage;
      return this;
    }

    /**
     * Booleans are stored in the dictionary as Integer values. The default is used only when
     * getAtKey yields null.
     */
    private static boolean getBoolean(Dictionary options, String key, boolean bDefault) {
      Integer b = (Integer) options.getAtKey(key);
      if (b == null) {
        return bDefault;
      } else {
        // Only a value equal to Constants.BOOLEAN_TRUE reads as true, and every other integer
        // reads as false.
        return Constants.BOOLEAN_TRUE.equals(b);
      }
    }
  }
}
