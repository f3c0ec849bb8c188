/*
 * Converts between UserFilter objects and the forms they arrive in. Null passes through and a
 * UserFilter is cast. A String is decoded by LiteralObjectReferencePropertyEncoder into an
 * object-property UUID and an object UUID, and the filter is then built by the literal storage
 * type factory from EvaluationEnvironment. Dot selection reads a named property from the filter
 * and keeps selecting into it with the rest of the index path. Identifiers starting with an
 * underscore go to a separate special-property path. Each non-null filter weighs 1 and is written
 * to byte streams by its hashCode.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.LiteralObjectReferencePropertyEncoder;
import com.torneno.core.data.UserFilter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.tree.Select;
import com.torneno.core.util.ByteProcessingOutputStream;
import com.torneno.core.util.PortableArrayUtils;

public class StorageUserFilter extends StorageLiteralObjectReference<UserFilter> {
  private static final StorageUserFilter INSTANCE = new StorageUserFilter();
  private static final int MEMORY_WEIGHT = 1;

  public static StorageUserFilter getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageArray getArrayStorage() {
    // Returns null for array storage, even though StorageUserFilterArray names this class as its
    // component storage.
    return null;
  }

  @Override
  public Class<UserFilter> getStorageClass() {
    return UserFilter.class;
  }

  @Override
  public boolean isInstance(Object storageValue) {
    return storageValue instanceof UserFilter;
  }

  @Override
  public UserFilter[] newArray(int length) {
    return new UserFilter[length];
  }

  @Override
  public long getMemoryWeight(UserFilter storageValue) {
    // Null weighs 0; any filter weighs a flat 1 regardless of its contents.
    return storageValue == null ? 0 : MEMORY_WEIGHT;
  }

  @Override
  public UserFilter toTypedValueStorage(Type<UserFilter> type, Object storageValue) {
    if (storageValue == null) {
      return null;
    } else if (storageValue instanceof UserFilter) {
      return (UserFilter) storageValue;
    } else {
      throw new StorageConversionException("Unhandled storage type: " + storageValue.getClass());
    }
  }

  @Override
  public UserFilter fromTypedValueStorage(Type<UserFilter> type, Object typedValueStorage) {
    if (typedValueStorage == null) {
      return null;
    } else if (typedValueStorage instanceof String) {
      // Unlike toTypedValueStorage, this accepts an encoded String. An empty string yields null;
      // any other string is decoded and used to create the filter.
      if ("".equals(typedValueStorage)) {
        return null;
      }
      LiteralObjectReferencePropertyEncoder.DecodedObjectProperty decodedUserFilterUuid =
          LiteralObjectReferencePropertyEncoder.decodeUuid((String) typedValueStorage);
      return EvaluationEnvironment.getLiteralStorageTypeFactory().createUserFilter(decodedUserFilterUuid.getObjectPropertyUuid(), decodedUserFilterUuid.getObjectUuid());
    } else if (typedValueStorage instanceof UserFilter) {
      return (UserFilter) typedValueStorage;
    } else {
      throw new StorageConversionException("Unhandled storage type: " + typedValueStorage);
    }
  }
  
  @Override
  public Object asParameter(Type type, Object storageValue) {
    if (storageValue == null) {
      return null;
    }
    return ((UserFilter) storageValue).asParameter();
  }

  @Override
  public UserFilter storageValueOf(Type expectedType, Object obj) {
    if (obj == null) {
      return null;
    } else if (obj instanceof UserFilter) {
      return (UserFilter) obj;
    } else if (obj instanceof String) {
      LiteralObjectReferencePropertyEncoder.DecodedObjectProperty decodedUuid =
          LiteralObjectReferencePropertyEncoder.decodeUuid((String) obj);
      return EvaluationEnvironment.getLiteralStorageTypeFactory().createUserFilter(decodedUuid.getObjectPropertyUuid(), decodedUuid.getObjectUuid());
    } 
    throw storageValueOfError(expectedType, obj);
  }
  
  @Override
  protected Value doSelect(
          Value<UserFilter> storageValueToSelectFrom,
          Select.SelectIndex[] indexes,
          Value valueToUseWhenNull,
          Session session,
          boolean isInsideSysRule) {
    if (!isInsideSysRule) {
      // Outside a system rule the superclass selection runs first, but its return value is
      // discarded, so only its side effects or exceptions count here.
      super.doSelect(storageValueToSelectFrom, indexes, valueToUseWhenNull, session, isInsideSysRule);
    }
    if (storageValueToSelectFrom.isNull()) {
      // A null filter yields the caller's fallback, or the null type's value when no fallback was
      // given.
      return valueToUseWhenNull == null ? Type.NULL.valueOf(null) : valueToUseWhenNull;
    }
    UserFilter userFilter = storageValueToSelectFrom.getValue();
    // Expects at least one index; the first one names the property. For a path like .name.x, the
    // identifier is "name" and the index x is then selected from that property's value.
    String identifier = indexes[0].getIndexValue().toString();
    boolean isSpecialProp = identifier.startsWith("_");
    // Only a non-dot index on a name without a leading underscore is rejected; underscore names
    // pass with any index type.
    if (indexes[0].getIndexType() != Select.SelectIndex.IndexType.DOT && !isSpecialProp) {
      // The only Selection Type available for use on a UserFilter is DOT
      throw new UnsupportedOperationException("User Filters can only be indexed into using dot indexing");
    } else { // indexType.DOT
      // Drops the first index, so three indexes become two, and those two are applied to the
      // property value.
      Select.SelectIndex[] newIndexes = PortableArrayUtils.removeAtIndexInto(indexes, 0,
          new Select.SelectIndex[indexes.length - 1]);
      if (isSpecialProp) {
        // Special properties start with an underscore
        return doSelect_fromSpecialProperties(storageValueToSelectFrom, identifier, newIndexes, valueToUseWhenNull, session, isInsideSysRule);
      } else {
        try {
          Value value = userFilter.getProperty(identifier);
          return value.select(newIndexes, valueToUseWhenNull, session, isInsideSysRule);
        } catch (IllegalArgumentException iae) {
          // If the property lookup or nested select rejects the name, a non-null fallback is
          // handed to Storage.FallbackToDefault.signalIfNotNull before the exception is rethrown.
          Storage.FallbackToDefault.signalIfNotNull(valueToUseWhenNull);
          throw iae;
        }
      }
    }
  }

  @Override
  public void writeBytesOfValue(ByteProcessingOutputStream byteStream, Type<UserFilter> type, UserFilter value) {
    // Only the hashCode is written, so two filters with equal hash codes produce identical bytes;
    // value must not be null here.
    byteStream.writeInt(value.hashCode());
  }
}
