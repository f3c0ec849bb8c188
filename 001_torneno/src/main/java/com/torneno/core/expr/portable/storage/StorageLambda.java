/*
 * Storage for lambda values held as LambdaEvaluable objects. They have no typed-value form: both
 * conversions always return null, and getNonSerializableType always reports Type.LAMBDA. Byte
 * output identifies a lambda by its rule's UUID, and copies share the same object.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.LambdaEvaluable;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.util.ByteProcessingOutputStream;

import java.util.Optional;

public final class StorageLambda extends StorageAtom<LambdaEvaluable> {
  private static final long serialVersionUID = 1L;
  private static final StorageLambda INSTANCE = new StorageLambda();
  static final LambdaEvaluable[] EMPTY_ARRAY = new LambdaEvaluable[0];
  private static final int MEMORY_WEIGHT = 1;

  public static StorageLambda getInstance() {
    return INSTANCE;
  }

  private StorageLambda() {
  }


  @Override
  public StorageArray getArrayStorage() {
    return StorageLambdaArray.getInstance();
  }
  
  @Override
  public Class<LambdaEvaluable> getStorageClass() {
    return LambdaEvaluable.class;
  }

  @Override
  public boolean isInstance(Object o) {
    return o instanceof LambdaEvaluable;
  }

  @Override
  public LambdaEvaluable[] newArray(int size) {
    // Size zero reuses the shared empty array.
    return size == 0 ? EMPTY_ARRAY : new LambdaEvaluable[size];
  }

  @Override
  public long getMemoryWeight(LambdaEvaluable storageValue) {
    // A null lambda weighs 0 and any other weighs MEMORY_WEIGHT, which is 1.
    return storageValue == null ? 0l : MEMORY_WEIGHT;
  }

  @Override
  public LambdaEvaluable toTypedValueStorage(Type<LambdaEvaluable> expectedType, Object storageValue) {
    return null;
  }

  @Override
  public LambdaEvaluable fromTypedValueStorage(Type<LambdaEvaluable> expectedType, Object typedValueStorage) {
    return null;
  }
  
  @Override
  public LambdaEvaluable deepCopyOf(LambdaEvaluable object) {
    return object;
  }

  @Override
  public void writeBytesOfValue(ByteProcessingOutputStream outputStream, Type<LambdaEvaluable> type,
      LambdaEvaluable value) {
    // The bytes written are only the UUID of the lambda's rule, so lambdas over the same rule
    // write the same bytes.
    outputStream.writeString(value.getRule().getUuid());
  }

  @Override
  public Optional<Type> getNonSerializableType(LambdaEvaluable value, Type<LambdaEvaluable> type) {
    return Optional.of(Type.LAMBDA);
  }

  @Override
  public boolean containsOnlyLambdas(LambdaEvaluable value) {
    // Every value stored here is a lambda, so this is always true.
    return true;
  }
}
