/*
 * Unchecked exception signalling that a value had a type a storage could not convert.
 */
package com.torneno.core.expr.portable.storage;

public class StorageConversionException extends RuntimeException {

  public StorageConversionException(final String msg) {
    super(msg);
  }
}
