/*
 * Collects the payloads of the Variant elements of an array, optionally keeping only those whose
 * type id equals that of a filter type, and turns them into a double array of the target list's
 * element type. A first pass gathers the kept payloads in an AList; a second pass allocates the
 * result, sized to the number kept, and writes each non-null payload as a Double.
 */
package com.torneno.core.type.list_of_doublefp;

import com.torneno.common.AList;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.type.TypeException;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

public class CastDoubleFilterVariant extends Cast {

  /**
   * A null id means no filtering, so every non-null variant's payload is kept.
   */
  private Long filterTypeId;
  /**
   * When true, a null array element throws TypeException instead of being skipped silently.
   */
  private boolean errorOnUntypedNull;

  public CastDoubleFilterVariant(final Type filterType) {
    this(filterType, false);
  }

  public CastDoubleFilterVariant(final Type filterType, final boolean errorOnUntypedNull) {
    this.filterTypeId = filterType != null ? filterType.getTypeId() : null;
    this.errorOnUntypedNull = errorOnUntypedNull;
  }

  @SuppressWarnings({ "cast", "unchecked" })
  @Override
  public <T> T cast(final Type<T> to, final Type from, final Object value_, final Session session)
      throws InvalidTypeException {
    if (value_ == null) {
      return null;
    } else {
      final int length = Array.getLength(value_);
      final AList alist = new AList();
      for (int i=0;i<length;i++) {
        Object cx = Array.get(value_, i);
        if (null != cx) {
          Variant var = (Variant) cx;
          // Comparing through Long.equals means a variant whose type id is null passes only when
          // no filter is set.
          if (filterTypeId == null || filterTypeId.equals(var.getLongType())) {
            alist.add(var.getValue());
          }
        } else if (errorOnUntypedNull) {
          throw new TypeException("Cannot cast untyped null from variant to double");
        }
      }
      final Type tt = to.typeOf();
      final int resultLength = alist.size();
      final Object result = tt.newArray(resultLength);
      for (int i=0;i<resultLength;i++) {
        Object cx = alist.get(i);
        if (null != cx) {
          // A null payload leaves its slot as newArray created it; a payload that is not a Number
          // throws ClassCastException.
          Array.set(result,i,Double.valueOf(((Number) cx).doubleValue()));
        }
      }
      return (T) result;
    }
  }
}
