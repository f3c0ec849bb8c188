package com.torneno.exceptions;

/**
 * Exception for cases where an object can not be converted to a Value.
 */
public class ConversionNotSupportedException extends IllegalArgumentException {
  private final Object value;

  public ConversionNotSupportedException(Object value, Exception exception) {
    // The message reads the value's class, so value must be non-null.
    super(getMessage(value), exception);
    this.value = value;
  }

  public ConversionNotSupportedException(Object value) {
    // No cause is attached in this form.
    this(value, null);
  }

  /**
   * Returns the unsupported value.
   * 
   * @return the unsupported value.
   */
  public Object getValue() {
    return value;
  }

  /**
   * Returns the class of the unsupported value.
   * 
   * @return the class of the unsupported value.
   */
  public Class<?> getUnsupportedClass() {
    // This throws NullPointerException if value is null.
    return value.getClass();
  }

  private static String getMessage(Object value) {
    return "Cannot convert object of class " + value.getClass().getName() + " to Value.";
  }
}
