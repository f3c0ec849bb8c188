package com.torneno.core.type.union;

import com.torneno.core.Data;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.type.TypeCastException;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastDefault extends Cast
{
  @SuppressWarnings("unchecked")
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException
  {
    boolean isVariant = to.getBase().isVariantOrListOfVariant();
    // Variant targets go on with a null value so that the null can still be wrapped in a Variant.
    if (value == null && !isVariant)
    {
      return null;
    }

    NamedTypedValue types = to.getDatatype().getTypeProperty("types");

    if (types == null)
    {
      throw new TypeCastException(to, from, "Cannot cast to union type without 'types' type property defined.");
    }

    Long[] unionTypeIds = (Long[]) types.getValue();

    // A 'types' property with no ids gives null, not an error.
    if (unionTypeIds == null)
    {
      return null;
    }

    // First check for a cast with the exact same typeId
    for (Long typeId : unionTypeIds)
    {
      // An exact type match wins even when an earlier member could also take the value by
      // conversion.
      if (from.getTypeId().equals(typeId))
      {
        return (T) new Variant(Type.getType(from.getTypeId()).valueOf(value));
      }
    }

    // a null value whose type is not a member of the union casts to null
    if (from.isNull(value))
    {
      return null;
    }

    // otherwise try casting to each member type of the union in order
    for (Long typeId : unionTypeIds)
    {
      try
      {
        Object result = Data.cast(Type.getType(typeId), from, value, session);
        return (T) new Variant(Type.getType(typeId).valueOf(result));
      }
      catch (Exception e)
      {
        // A failed member cast is skipped. The first member that succeeds wins, so member order
        // matters.
        continue;
      }
    }

    // Reached only when every member cast failed.
    throw new TypeCastException(to, from, "CastInvalid");
  }

}
