/*
 * Storage for an activity class parameter that acts as a list or as a dictionary depending on the
 * stored object. It extends the single-parameter storage, so string-index selection, byte output
 * and memory weight come from there, and it reports itself as a list whose elements use
 * StorageActivityClassParameter. Integer-index selection and all updates check the stored object
 * at call time: an array is handed to StorageActivityClassParameterArray, and anything else goes
 * to the inherited behavior. Length, element access, hashing and conversions use the pseudo-array
 * storage from EvaluationEnvironment.getThunk(), while methods not overridden here, such as
 * getStorageClass and isInstance, forward through the parent's own dispatch.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.UpdateMode;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.JsonRuntimeException;
import com.torneno.core.expr.portable.PortableNamedTypedValueWithChildren;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.tree.Select;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * Can store either:
 * - null,
 * - a PortableNamedTypedValueWithChildren[], so it will behave like a List
 * or
 * - a PortableNamedTypedValueWithChildren, so it will behave like a Dictionary.
 */
public class StorageActivityClassPseudoArrayParameter extends StorageActivityClassParameter {

  private static final long serialVersionUID = 1L;

  private static final StorageActivityClassPseudoArrayParameter INSTANCE = new StorageActivityClassPseudoArrayParameter();

  public static StorageActivityClassPseudoArrayParameter getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageActivityClassParameter getComponentStorage() {
    // Elements of the list form are single activity class parameters, matching the element type of
    // StorageActivityClassParameterArray.
    return StorageActivityClassParameter.getInstance();
  }

  @Override
  public boolean isList() {
    // Always true, even when the stored object is a single parameter and behaves like a
    // dictionary.
    return true;
  }

  private static Storage getDispatch() {
    // A different thunk entry from the parent's private method of the same name; only the methods
    // declared in this class use this one.
    return EvaluationEnvironment.getThunk().getStorageActivityClassPseudoArrayParameter();
  }

  @Override
  public int hash(Type type, Object value) {
    try {
      // A null type or null value hashes to 0, as does any exception thrown while computing the
      // hash.
      if (type == null || isNull(value)) {
        return 0;
      } else {
        int typeHashCode = type.getTypeId().hashCode();
        int valueHashCode = getLength(value);
        // Multiplication binds tighter than XOR, so this is typeHash ^ (21 * length). Example: a
        // type id hash of 5 and length 2 give 5 ^ 42 = 47. Values of the same type and length
        // therefore hash alike, whatever their contents.
        return (typeHashCode ^ 21 * valueHashCode);
      }
    } catch (Exception e) {
      return 0;
    }
  }
  @Override
  public int getLength(Object value) {
    // Length and element access come from the thunk's pseudo-array storage, which is handed both
    // the array and the single-parameter form.
    return getDispatch().getLength(value);
  }

  @Override
  public Object getElementAt(Object value, int index) {
    return getDispatch().getElementAt(value, index);
  }

  @Override
  public Object storageValueOf(Type expectedType, Object value) {
    return getDispatch().storageValueOf(expectedType, value);
  }

  @Override
  public Object fromTypedValueStorage(Type expectedType, Object typedValueStorage) {
    return getDispatch().fromTypedValueStorage(expectedType, typedValueStorage);
  }

  @Override
  public Object toTypedValueStorage(Type expectedType, Object storageValue) {
    return getDispatch().toTypedValueStorage(expectedType, storageValue);
  }

  /**
   * The doSelect and doUpdate methods need to know what type of object is in the storage value.
   * If the value is an array of {@link PortableNamedTypedValueWithChildren} objects, the operation
   * is treated as a list index lookup and delegated to {@link StorageActivityClassParameterArray};
   * otherwise it is handled as a dictionary lookup.
   */
  @Override
  protected Value doSelect_integerScalarIndex(Value value, int scalarIndex, Select.SelectIndex[] remainingIndices, Value defaultValue, Session session, boolean isInsideSysRule) {
    Object storageObject  = value.getValue();
    if (storageObject instanceof PortableNamedTypedValueWithChildren[]) {
      return StorageActivityClassParameterArray.getInstance().doSelect_integerScalarIndex(value, scalarIndex, remainingIndices, defaultValue, session, isInsideSysRule);
    }
    // A single parameter or null falls through to the inherited integer-index select.
    return super.doSelect_integerScalarIndex(value, scalarIndex, remainingIndices, defaultValue, session, isInsideSysRule);
  }

  @Override
  protected Value doSelect_integerListIndex(Value value, List listIndex, Select.SelectIndex[] remainingIndices, Value defaultValue, Session session, boolean isInsideSysRule) {
    // As with a scalar index, a list of integer indices goes to the array storage only when the
    // stored object is an array.
    Object storageObject  = value.getValue();
    if (storageObject instanceof PortableNamedTypedValueWithChildren[]) {
      return StorageActivityClassParameterArray.getInstance().doSelect_integerListIndex(value, listIndex, remainingIndices, defaultValue, session, isInsideSysRule);
    }
    return super.doSelect_integerListIndex(value, listIndex, remainingIndices, defaultValue, session, isInsideSysRule);
  }

  @Override
  protected Value doUpdate_StringIndex(Value value, String stringIndex, Value[] idx, Value assignValue, UpdateMode updateMode, Session session) throws InvalidTypeException {
    // Updating by name on an array is routed to the array storage, even though selecting by name
    // on an array uses the inherited name search.
    Object storageObject  = value.getValue();
    if (storageObject instanceof PortableNamedTypedValueWithChildren[]) {
      return StorageActivityClassParameterArray.getInstance().doUpdate_StringIndex(value, stringIndex, idx, assignValue, updateMode, session);
    }
    return super.doUpdate_StringIndex(value, stringIndex, idx, assignValue, updateMode, session);
  }

  @Override
  protected Value doUpdate_integerScalarIndex(Value value, ExtractedIndex scalarIndex, Value[] idx, Value assignValue, UpdateMode updateMode, Session session) {
    // Integer updates follow the same rule: an array goes to the array storage, anything else to
    // the inherited update.
    Object storageObject  = value.getValue();
    if (storageObject instanceof PortableNamedTypedValueWithChildren[]) {
      return StorageActivityClassParameterArray.getInstance().doUpdate_integerScalarIndex(value, scalarIndex, idx, assignValue, updateMode, session);
    }
    return super.doUpdate_integerScalarIndex(value, scalarIndex, idx, assignValue, updateMode, session);
  }

  @Override
  protected Value doUpdate_integerListIndex(Value value, Integer[] listIndex, Value[] idx, Value assignValue, UpdateMode updateMode, Session session) {
    Object storageObject  = value.getValue();
    if (storageObject instanceof PortableNamedTypedValueWithChildren[]) {
      return StorageActivityClassParameterArray.getInstance().doUpdate_integerListIndex(value, listIndex, idx, assignValue, updateMode, session);
    }
    return super.doUpdate_integerListIndex(value, listIndex, idx, assignValue, updateMode, session);
  }

  @Override
  public void toJson(
          JsonContext jsonContext, Writer writer, Object value, Type type)
          throws IOException {
    // Same null-only JSON handling as the parent: any non-null value, in list or dictionary form,
    // throws.
    if (value != null) {
      throw JsonRuntimeException.receivedButExpected(value, JsonReader.NULL);
    }
    writer.write("null");
  }

  @Override
  public Object fromJson(Type type, JsonReader reader) throws IOException {
    reader.expectKeyword(JsonReader.NULL);
    return null;
  }

  @Override
  public boolean isImmutable() {
    // Declared mutable, as in the parent.
    return false;
  }

}
