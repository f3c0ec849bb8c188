/*
 * Casts a list to a list of references. A list whose element type already matches is returned as
 * is. An empty array is returned for a union or variant source, an empty input, or a target
 * element base that is neither variant nor a union containing the reference type. Otherwise it
 * keeps only the reference values held by Variant items.
 */
package com.torneno.core.type.list_of_reference;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.PropertyDescriptorValue;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.ArrayList;

public class CastList extends Cast {
  @Override
  public <T> T cast(final Type<T> to, final Type from, final Object value, final Session session) throws InvalidTypeException {
    if (value == null) {
      return null;
    }

    if (to.typeOf().equals(from.typeOf())) {
      return (T) value;
    }

    // a union or variant source yields an empty array
    final Type fromBase = from.typeOf().getBase();
    // The source base is checked before the length, so even a non-empty union or variant list
    // yields an empty array.
    if (Type.UNION.equals(fromBase) || Type.VARIANT.equals(fromBase)) {
      return (T) to.newArray(0);
    }

    final int length = PortableArray.getLength(value);
    if (length == 0) {
      return (T) to.newArray(0);
    }

    Type tbase = to.typeOf().getBase();
    final Long referenceTypeId = Type.REFERENCE.getTypeId();
    // A union target counts as a variant target when its "types" property lists the reference type
    // id. For example, types {5, referenceTypeId} sets found, but types {5, 6} leaves tbase as a
    // union, so the method returns an empty array at the end.
    if (Type.UNION.equals(tbase)) {
      final PropertyDescriptorValue types = to.typeOf().getDatatype().getTypeProperty("types");
      final Number[] typeIds = (Number[]) types.getValue().getValue();
      boolean found = false;
      for (Number type : typeIds){
        if (referenceTypeId.equals(type.longValue())){
          found = true;
          break;
        }
      }

      if (found){
        tbase = Type.VARIANT;
      }
    }

    final ArrayList<Integer> alist = new ArrayList<Integer>();

    // Only variants that hold a reference are kept, and all others are dropped. So 3 items with 1
    // reference give an array of length 1. Null items are skipped; every other item must be a Variant.
    if (Type.VARIANT.equals(tbase)) {
      for (int i = 0; i < length; ++i) {
        final Object item = PortableArray.get(value, i);
        final Variant variant = (Variant) item;
        if (variant != null && variant.getLongType().equals(referenceTypeId)) {
          alist.add((Integer) variant.getValue());
        }
      }
      // Each kept value is cast to Integer, and the typed array from to.newArray sets the runtime
      // element type of the result.
      return (T) alist.toArray((Object[]) to.newArray(alist.size()));
    }

    return (T) to.newArray(0);
  }

}
