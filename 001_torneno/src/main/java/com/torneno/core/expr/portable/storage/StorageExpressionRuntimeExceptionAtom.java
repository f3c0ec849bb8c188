/*
 * Holds ExpressionRuntimeException objects as evaluation-error values, with
 * StorageExpressionRuntimeExceptionArray as the matching array storage. These values have no
 * typed-value form, since both conversions return null. JSON carries only the exception message,
 * and reading it back builds a new ExpressionRuntimeException from that text, so only the message
 * is restored.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.util.ByteProcessingOutputStream;

import java.io.IOException;
import java.io.Writer;

public final class StorageExpressionRuntimeExceptionAtom extends StorageAtom<ExpressionRuntimeException> {
  private static final long serialVersionUID = 1L;

  private static final StorageExpressionRuntimeExceptionAtom INSTANCE = new StorageExpressionRuntimeExceptionAtom();
  static final ExpressionRuntimeException[] EMPTY_ARRAY = new ExpressionRuntimeException[0];
  /**
   * Each non-null exception counts as one unit in getMemoryWeight, whatever its message length,
   * and null counts as zero.
   */
  private static final int MEMORY_WEIGHT = 1;

  private StorageExpressionRuntimeExceptionAtom() {}

  public static StorageExpressionRuntimeExceptionAtom getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageExpressionRuntimeExceptionArray getArrayStorage() {
    return StorageExpressionRuntimeExceptionArray.getInstance();
  }

  @Override
  public Class getStorageClass() {
    return ExpressionRuntimeException.class;
  }

  @Override
  public boolean isInstance(Object o) {
    return o instanceof ExpressionRuntimeException;
  }

  @Override
  public ExpressionRuntimeException[] newArray(int size) {
    // Zero-size requests share EMPTY_ARRAY, which the array storage also uses as its default.
    return size != 0 ? new ExpressionRuntimeException[size] : EMPTY_ARRAY;
  }

  @Override
  public long getMemoryWeight(ExpressionRuntimeException storageValue) {
    return storageValue == null ? 0 : MEMORY_WEIGHT;
  }

  @Override
  public boolean isEvaluationErrorType() {
    return true;
  }

  @Override
  public ExpressionRuntimeException fromTypedValueStorage(Type<ExpressionRuntimeException> expectedType, Object typedValueStorage) {
    // The conversion discards the value: any input, null or not, yields null.
    return null;
  }

  @Override
  public ExpressionRuntimeException toTypedValueStorage(Type<ExpressionRuntimeException> expectedType, Object storageValue) {
    return null;
  }

  @Override
  public ExpressionRuntimeException deepCopyOf(ExpressionRuntimeException object) {
    // Exceptions are shared by reference, not copied, so the copy is the same object.
    return object;
  }

  @Override
  public void writeBytesOfValue(ByteProcessingOutputStream outputStream, Type<ExpressionRuntimeException> type, ExpressionRuntimeException value) {
    // Throwable.toString puts the class name in front of the message, so these bytes differ from
    // the message-only JSON form; the value must not be null.
    outputStream.writeString(value.toString());
  }

  @Override
  public void toJson(JsonContext jsonContext, Writer writer,
      ExpressionRuntimeException value, Type type) throws IOException {
    StorageString.toJsonWriter(writer, value != null ? value.getMessage() : null);
  }

  @Override
  public ExpressionRuntimeException fromJson(Type type, JsonReader reader) throws IOException {
    String string = reader.nextString();
    // A null string from the reader stands for JSON null and gives a null exception.
    if (string == null) {
      return null;
    }
    return new ExpressionRuntimeException(string);
  }
}
