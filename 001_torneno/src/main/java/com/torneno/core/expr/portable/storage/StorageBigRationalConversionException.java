/*
 * Signals a typed value that StorageBigRational cannot convert to BigNumber.
 */
package com.torneno.core.expr.portable.storage;

public class StorageBigRationalConversionException extends StorageConversionException {
  public StorageBigRationalConversionException(String msg) {
    super(msg);
  }
}
