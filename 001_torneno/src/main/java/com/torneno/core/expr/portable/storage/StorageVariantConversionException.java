/*
 * Conversion error raised by variant storage, carrying only a message.
 */
package com.torneno.core.expr.portable.storage;

public class StorageVariantConversionException extends StorageConversionException {
  public StorageVariantConversionException(final String msg) {
    super(msg);
  }
}
