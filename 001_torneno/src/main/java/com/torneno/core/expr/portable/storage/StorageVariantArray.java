/*
 * Stores lists of variants as Variant[] arrays, where each element carries its own type and value,
 * and adds per-element behaviour on top of StorageArray. Memory weight, the lambda check, the
 * three non-serializable/externalizable/plugin type searches and descendant streaming all walk the
 * elements and each deals with null elements explicitly. Selection first derives one element type
 * with Condense.condenseType. When that type allows it, the whole array is cast to a typed list
 * and the selection is handed to that list's storage; otherwise the base array selection runs.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.UpdateMode;
import com.torneno.core.expr.portable.Condense;
import com.torneno.core.expr.portable.RecordProxyDatatypeUtils;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.tree.Select;
import com.torneno.exceptions.InvalidIndexException;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

public class StorageVariantArray extends StorageArray<Variant> {

  private static final long serialVersionUID = 1L;
  private static final StorageVariantArray INSTANCE = new StorageVariantArray();

  /**
   * Protected rather than private so that StorageVariantLocalObjectArray can extend this class;
   * callers reach the shared instance through getInstance.
   */
  protected StorageVariantArray() {
  }

  public static StorageVariantArray getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageVariant getComponentStorage() {
    return StorageVariant.getInstance();
  }

  @Override
  public long getMemoryWeight(Variant[] storageValue) {
    // A null or empty list weighs 0.
    if (storageValue == null || storageValue.length == 0) {
      return 0L;
    }
    long sum = 0L;

    //Add memory weight of each variant. If null, assume 0.
    for (Variant variant : storageValue) {
      // The weight comes from each element's runtime value, so elements weighing 10, 20 and 5 give
      // a total of 35.
      sum += variant == null ? 0L : variant.getRuntimeValue().getMemoryWeight();
    }
    return sum;
  }

  @Override
  public Class getStorageClass() {
    return Variant[].class;
  }

  @Override
  public boolean isInstance(Object o) {
    return o instanceof Variant[];
  }

  @Override
  public Variant[][] newArray(int size) {
    // Creates the outer array for a list of lists; each of the size rows stays null until it is
    // filled.
    return new Variant[size][];
  }

  @Override
  public Variant[] getDefault() {
    // An absent list defaults to the shared empty variant array from StorageVariant, not to null.
    return StorageVariant.EMPTY_ARRAY;
  }

  @Override
  public boolean isVariant() {
    // A list of variants is not itself a variant, but it still counts as
    // variant-or-list-of-variant below.
    return false;
  }

  @Override
  public boolean isVariantOrListOfVariant() {
    return true;
  }

  @Override
  protected Value doSelect_stringIndex(Value<Variant[]> value, String stringIndex, Select.SelectIndex[] remainingIndices,
      Value defaultValue, Session session, boolean isInsideSysRule) {
    Variant[] vItems = value.getValue();
    if (vItems == null) {
      // A supplied default gets its chance before the NullPointerException is raised for a null
      // array.
      Storage.FallbackToDefault.signalIfNotNull(defaultValue);
      throw new NullPointerException("Cannot index into null variant array");

    }

    // Condensing derives one type from all elements; a non-variant result means the elements can
    // be read as a uniform list.
    Type elementType = Condense.condenseType(vItems);
    if (!elementType.isVariantOrListOfVariant()) {
      // The elements share a non-variant type: cast the whole array to a list of that type and select from it
      // as a single value.
      Type listType = elementType.isListType() ? elementType : elementType.listOf();
      Value newValue = listType.cast(value, session);
      return listType.getStorage().doSelect_stringIndex(newValue, stringIndex, remainingIndices, defaultValue, session, isInsideSysRule);
    } else if (vItems.length == 0) {
      Storage.FallbackToDefault.signalIfNotNull(defaultValue);
      throw new InvalidIndexException(stringIndex, value.getType());
    }

    // A non-empty list of mixed variants resolves the string index through the special properties
    // handled by the base storage.
    return doSelect_fromSpecialProperties(value, stringIndex, remainingIndices, defaultValue, session, isInsideSysRule);
  }

  @Override
  protected Value doSelect(
      Value<Variant[]> value,
      Select.SelectIndex[] indices,
      Value defaultValue,
      Session session,
      boolean isInsideSysRule) {
    Variant[] vItems = value.getValue();
    if (vItems == null) {
      Storage.FallbackToDefault.signalIfNotNull(defaultValue);
      throw new NullPointerException("Cannot index into null variant array");
    }
    Type elementType = Condense.condenseType(vItems);
    // Only the first index decides this route, so for list[field][1] it is the type of field that
    // matters.
    if (RecordProxyDatatypeUtils.isRecordProxyDatatype(elementType) && isValidRecordTypeValue(indices, session)) {
      // Record proxy elements indexed by a record field or search result: cast the whole array to a
      // record proxy list before selecting.
      Type listType = elementType.isListType() ? elementType : elementType.listOf();
      Value newValue = listType.cast(value, session);
      return listType.getStorage().doSelect(newValue, indices, defaultValue, session, isInsideSysRule);
    }

    // Otherwise fall back to the default array selection
    return super.doSelect(value, indices, defaultValue, session, isInsideSysRule);
  }

  /**
   * Reads indices[0], so indices must be non-empty. The index goes through devariantIndex first; a
   * null result gives false.
   */
  private boolean isValidRecordTypeValue(Select.SelectIndex[] indices, Session session) {
    Select.SelectIndex currentIndex = indices[0];
    Value indexValue = devariantIndex(currentIndex.getIndexValue(), session);
    if (indexValue.isNull()) {
      return false;
    }
    // The check uses the type of the index value's type, which must equal RECORD_FIELD or
    // RECORD_SEARCH_RESULT.
    Type indexValueType = indexValue.getType().typeOf();
    return Type.RECORD_FIELD.equals(indexValueType) || Type.RECORD_SEARCH_RESULT.equals(indexValueType);
  }

  @Override
  protected Value doUpdate_StringIndex_ForList(Value value, String stringIndex, Value[] idx, Value assignValue,
      UpdateMode updateMode, Session session)
      throws InvalidTypeException {
    // typeOf is the element type of the list; it builds placeholders for null slots and rewraps
    // each updated element.
    Type typeOf = value.getType().typeOf();
    Variant[] array = (Variant[]) value.getValue();
    int length = array.length;
    Variant[] result = new Variant[length];
    boolean assignFromList = assignValue.getType().isListType();
    // A list assignment must match element for element, so assigning 2 values to a 3-element list
    // throws; a non-list value is applied to every element.
    if (assignFromList && ((Object[]) assignValue.getValue()).length != length) {
      throw new IllegalArgumentException(
          "Invalid index: Cannot update value of length " + length + " by assigning value of length " +
              ((Object[]) assignValue.getValue()).length);
    }
    for (int i = 0; i < length; i++) {
      Value assignElement = assignFromList ? assignValue.getType().typeOf().valueOf(((Object[]) assignValue.getValue())[i]) : assignValue;
      Variant variantToUpdate = array[i];
      // A null slot is replaced by the element type's value of null so that the update has
      // something to work on.
      if (variantToUpdate == null) {
        variantToUpdate = (Variant) typeOf.valueOf(null);
      }
      // Rebuilding a value from the variant's own type sends the update to the storage of the type
      // the variant holds.
      Value valueToUpdate = variantToUpdate.getType().valueOf(variantToUpdate.getValue());
      Value v = valueToUpdate.getType().getStorage().doUpdate_StringIndex(valueToUpdate, stringIndex,
          idx, assignElement,
          updateMode, session);
      // Each result is wrapped back into a Variant in a new array; the input array is never
      // written.
      result[i] = (Variant) typeOf.valueOf(new Variant(v)).getValue();
    }
    return value.getType().valueOf(result);
  }

  @Override
  public Variant[] storageValueOf(Type expectedType, Object value) {
    // Null stays null, an existing Variant[] is returned as the same array without copying, and
    // any other object is converted by the base storage.
    if (value == null) {
      return null;
    } else if (isInstance(value)) {
      // optimize if value is already a Variant[]
      return (Variant[]) value;
    } else {
      return super.storageValueOf(expectedType, value);
    }
  }

  @Override
  public boolean containsOnlyLambdas(Variant[] values) {
    // A null or empty list is not "only lambdas"; one null element or one element that is not only
    // lambdas also gives false.
    if (values == null || values.length == 0) {
      return false;
    }

    for (Variant v : values) {
      if (v == null || !v.getRuntimeValue().containsOnlyLambdas()) {
        return false;
      }
    }
    return true;
  }

  @Override
  public Optional<Type> getNonSerializableType(Variant[] values, Type<Variant[]> type) {
    return getTypeThatApplies(values, type, Value::getNonSerializableType);
  }

  @Override
  public Optional<Type> getNonExternalizableType(Variant[] values, Type<Variant[]> type) {
    return getTypeThatApplies(values, type, Value::getNonExternalizableType);
  }

  @Override
  public Optional<Type> getNonPluginType(Variant[] value, Type<Variant[]> type) {
    return getTypeThatApplies(value, type, Value::getNonPluginType);
  }

  /**
   * Shared scan for the three type checks above: it applies hasType to each non-null element in
   * order and returns the first present result, or empty.
   */
  private Optional<Type> getTypeThatApplies(Variant[] values, Type<Variant[]> type, Function<Value,Optional<Type>> hasType) {
    if (values == null || values.length == 0) {
      return Optional.empty();
    }

    for (Variant v : values) {
      if (v != null) {
        Optional<Type> optionalTypeThatApplies = hasType.apply(v);
        if (optionalTypeThatApplies.isPresent()) {
          return optionalTypeThatApplies;
        }
      }
    }
    return Optional.empty();
  }

  @Override
  public Stream<Value> streamDescendantValues(Value<Variant[]> value) {
    Variant[] arrayValues = value.getValue();
    if (arrayValues != null) {
      // Null elements add no descendants; every other element's descendants come from its own
      // type's storage.
      Stream arrayValuesChildren = Arrays.stream(arrayValues).flatMap(
          arrayValue -> arrayValue == null ? Stream.<Value>empty()
              : arrayValue.getType().getStorage().streamDescendantValues(arrayValue));
      // Elements come first, nulls included, then the descendants, so for [a, b] the order is a,
      // b, a's descendants, b's descendants.
      return Stream.concat(Arrays.stream(arrayValues), arrayValuesChildren);
    } else {
      return Stream.empty();
    }
  }
}
