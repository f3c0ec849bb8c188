package com.torneno.core.type.list_of_doublefp;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.core.type.TypeException;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.ArrayList;

/**
 * Convert a list of variants to list of double
 * Filter elements to those whose type matches the filter type (all elements if there is no filter type).
 * Null values stay null; untyped nulls are skipped, or rejected when errorOnUntypedNull is set.
 */
public class CastDoubleFilterVariant
    extends Cast
{
  private Long filterTypeId;
  private boolean errorOnUntypedNull;

  public CastDoubleFilterVariant(Type filterType)
  {
    this(filterType, false);
  }

  public CastDoubleFilterVariant(Type filterType, boolean errorOnUntypedNull)
  {
    // A null filter type leaves filterTypeId null, which makes cast keep every non-null variant.
    this.filterTypeId = filterType != null ? filterType.getTypeId() : null;
    this.errorOnUntypedNull = errorOnUntypedNull;
  }

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session)
      throws InvalidTypeException
  {
    if (value == null)
    {
      return null;
    }
    int length = PortableArray.getLength(value);
    ArrayList alist = new ArrayList();

    for (int i = 0; i < length; i++)
    {
      Object item = PortableArray.get(value, i);
      if (item != null)
      {
        // Non-null elements must be Variants, or the cast throws ClassCastException.
        Variant v = (Variant) item;
        if (filterTypeId == null || filterTypeId.equals(v.getLongType()))
        {
          alist.add(v.getValue());
        }
      }
      else
      {
        // Null elements are skipped, so the result can be shorter than the input. With
        // errorOnUntypedNull set, a null element fails the whole cast instead.
        if (errorOnUntypedNull)
        {
          throw new TypeException("Cannot cast untyped null from variant to double");
        }
      }
    }

    // TO child -> ARRAY of double
    Type componentType = to.typeOf();
    int resultLength = alist.size();
    Object[] result = componentType.newArray(resultLength);
    for (int i = 0; i < resultLength; i++)
    {
      Object item = alist.get(i);
      // A variant holding a null value leaves its slot in the result null.
      if (item != null)
      {
        result[i] = ((Number) item).doubleValue(); // booleans are numbers! (with a lowercase n)
      }
    }
    return (T) result;
  }
}
