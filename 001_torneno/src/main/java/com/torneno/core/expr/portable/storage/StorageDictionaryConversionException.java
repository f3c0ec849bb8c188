/*
 * Signals a dictionary-specific storage conversion failure and passes only its message to
 * StorageConversionException.
 */
package com.torneno.core.expr.portable.storage;

public class StorageDictionaryConversionException extends StorageConversionException {
  public StorageDictionaryConversionException(String msg) {
    super(msg);
  }
}
