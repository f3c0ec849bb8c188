/*
 * Array storage for lists of immutable parse models, with the scalar storage as its component.
 * Selecting a field name across the list returns one list holding that field from every element,
 * typed as a list of the field's type; names that match no field go to the special-property
 * lookup.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.ImmutableParseModel;
import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.tree.Select;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class StorageImmutableParseModelArray extends StorageArray<ImmutableParseModel> {
  private static final StorageImmutableParseModelArray INSTANCE = new StorageImmutableParseModelArray();

  @SuppressFBWarnings("MS_EXPOSE_REP")
  public static StorageImmutableParseModelArray getInstance() {
    return INSTANCE;
  }

  @Override
  public Class<ImmutableParseModel[]> getStorageClass() {
    return ImmutableParseModel[].class;
  }

  @Override
  public StorageAtom getComponentStorage() {
    return StorageImmutableParseModel.getInstance();
  }

  @Override
  public ImmutableParseModel[][] newArray(int size) {
    return new ImmutableParseModel[size][];
  }

  @Override
  protected Value doSelect_stringIndex(Value<ImmutableParseModel[]> value, String stringIndex, Select.SelectIndex[] remainingIndices, Value defaultValue, Session session, boolean isInsideSysRule) {
    final Type<?> type = Type.getType(ImmutableParseModel.LEGACY_PARSE_MODEL_QNAME);
    PropertyDescriptor[] iprops = type.getDatatype().getInstanceProperties();
    if (iprops != null && iprops.length > 0) {
      int index = StorageRecord.findPropertyIndexSelect(stringIndex, iprops);
      if (index >= 0) {
        Type sliceType = iprops[index].getType();
        Type listOfSliceType = sliceType.listOf();
        // A field with no list type cannot be gathered across elements. A supplied default is
        // signalled for fallback first; otherwise the exception is thrown.
        if (listOfSliceType == null) {
          Storage.FallbackToDefault.signalIfNotNull(defaultValue);
          throw new IllegalArgumentException(
            "Cannot index \"" + stringIndex + "\" because it is an array type (" + sliceType.getDescription() +
              "). Only fields with scalar types can be indexed from an array.");
        }
        int length = value.getLength();
        // The result has one slot per element, in order, and a null element gives a null slot. For
        // three models with a null in the middle, the result is [field0, null, field2].
        Object result[] = sliceType.newArray(length);

        for (int j = 0; j < length; j++) {
          Object item = value.getElementAt(j);
          ImmutableParseModel parseModel = (ImmutableParseModel) item;
          item = (parseModel != null) ? parseModel.getAtIndex(index) : null;
          result[j] = item;
        }
        return listOfSliceType.valueOf(result)
          .select(remainingIndices, defaultValue, session, isInsideSysRule);
      }
    }

    // Reached when the type has no instance properties or the name matches none of them.
    return doSelect_fromSpecialProperties(value, stringIndex, remainingIndices, defaultValue, session, isInsideSysRule);
  }
}
