package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.UpdateMode;
import com.torneno.core.expr.portable.NullExpansion;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * Storage implementation for unions. A union's storage value is a variant.
 * This class performs some post processing after the {@link StorageVariant}
 * class manipulates a union. When attempting to store a storage value, the
 * storage class inspects the new type for that storage value, and if that type
 * is not an acceptable member of the union then {@link #validateUnion(Type, Variant)}
 * will throw an exception.
 */
public class StorageUnion extends StorageVariant {
  private static final long serialVersionUID = 1L;
  private static final StorageUnion INSTANCE = new StorageUnion();

  /**
   * The constructor is protected rather than private, so subclasses can extend this storage.
   */
  protected StorageUnion() {}

  public static StorageUnion getInstance() {
    return INSTANCE;
  }

  /**
   * Determines if the storage value inside a variant matches one of the types in a union.
   * Returns the inputted variant if the types match and throws the error from storageValueOfError if not.
   *
   * @param expectedType The union type that the variant should match
   * @param storageValue The storage value  (could be a variant or a atom)
   * @return The storage value that was passed in
   */
  public Variant validateUnion(Type expectedType, Variant storageValue) {
    // A null variant passes through as null. A variant whose type is null is accepted without
    // checking the members.
    if (storageValue == null) {
      return null;
    }
    Type storageValueType = storageValue.getType();
    if (storageValueType == null) {
      return storageValue;
    }
    // A member matches only on exact Type equality. Any other type throws.
    for (Type memberType : expectedType.unionTypes()) {
      if (storageValueType.equals(memberType)) {
        return storageValue;
      }
    }
    throw storageValueOfError(expectedType, storageValue);
  }

  @Override
  protected Value<Variant> doDelete(Value<Variant> storageValueToDeleteFrom, Value[] indexes, Session session) {
    indexes = handleSentinel(indexes);
    Value dataOperatorResult = storageValueToDeleteFrom.getValue().delete(indexes, session);
    return handleDataOperatorResult(storageValueToDeleteFrom.getType(), dataOperatorResult);
  }

  @SuppressWarnings("rawtypes")
  @Override
  protected Value doInsert(Value<Variant> storageValueToInsertInto, Value[] indexes, Value toInsert, Session session) {
    indexes = handleSentinel(indexes);
    Value dataOperatorResult = storageValueToInsertInto.getValue().insert(indexes, toInsert, session, NullExpansion.NULL);
    return handleDataOperatorResult(storageValueToInsertInto.getType(), dataOperatorResult);
  }

  /**
   * The union type itself is returned unchanged, and a member type is wrapped in a Variant and
   * valued as the union. Any other result type throws IllegalArgumentException. This method has no
   * Type.NULL branch, unlike doUpdate.
   */
  private Value<Variant> handleDataOperatorResult(Type<Variant> originalUnionType, Value dataOperatorResult) {
    Type dataOperatorResultType = dataOperatorResult.getType();
    // If the result of the insert/delete is the same type as the union, then we can just return without wrapping in a variant
    if (dataOperatorResultType.equals(originalUnionType)) {
      return dataOperatorResult;
    }
    // If the result of the insert/delete is one of the union's member types,
    // return this result but wrap it in a variant
    for (Type innerType : originalUnionType.unionTypes()) {
      if (dataOperatorResultType.equals(innerType)) {
        return originalUnionType.valueOf(new Variant(dataOperatorResult));
        
      }
    }
    throw new IllegalArgumentException("Invalid value of type '" + dataOperatorResultType + "' assigned to union of type '" + originalUnionType + "'");
  }
    
  @Override
  protected Value doUpdate(Value storageValue, Value[] indexes, Value value, UpdateMode updateMode, Session session) throws InvalidTypeException {
    Type storageValueType = storageValue.getType();
    // A whole-value replacement with no indexes, when variants are not preserved, returns the new
    // value without checking it against the union members.
    if (!updateMode.shouldPreserveVariants() && indexes.length == 0) {
      return value;
    } else {
      indexes = handleSentinel(indexes);
      // The update is applied to the value held inside the variant, not to the union wrapper.
      Value dataOperatorResult = ((Value)storageValue.getValue()).update(indexes, value, updateMode, session);
      Type dataOperatorResultType = dataOperatorResult.getType();
      // A null result takes the union type's null value, since the null type
      // matches none of the union's member types
      if (Type.NULL.equals(dataOperatorResultType)) {
        return storageValueType.nullValue();
      }
      Type[] members = storageValueType.unionTypes();
      for (Type memberType : members) {
        if (dataOperatorResultType.equals(memberType)) {
          return storageValueType.valueOf(new Variant(dataOperatorResult));
        }
      }
      // The result may already be of the union type itself
      if (dataOperatorResultType.equals(storageValueType)) {
        return dataOperatorResult;
      }
      throw new IllegalArgumentException("Invalid value of type '" + dataOperatorResultType + "' assigned to union of type '" + storageValueType + "'");
    }
  }
}
