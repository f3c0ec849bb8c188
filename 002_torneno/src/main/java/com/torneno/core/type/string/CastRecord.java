/*
 * Converts a record value to text. A null value becomes an empty string. A source datatype with a
 * non-empty mask hands the work to CastFieldAddressableMask.mask. Otherwise the record's fields
 * are listed as name=value pairs inside brackets, and each value is rendered by Data.toString
 * using its declared instance type and the session.
 */
package com.torneno.core.type.string;

import com.torneno.core.Data;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastRecord
  extends Cast
{
  public CastRecord()
  {
    super();
  }

  @SuppressWarnings("rawtypes")
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session)
    throws InvalidTypeException
  {
    if (value == null)
    {
      return (T)"";
    }

    String mask = null;
    try
    {
      mask = from.getDatatype().getMask();
    }
    catch (InvalidTypeException ite)
    {
    }
    if (mask != null && mask.length() != 0)
    {
      return (T) CastFieldAddressableMask.mask(from, (FieldAddressable) value, to.typeOf(), session, mask);
    }
    else
    {
      Record record = (Record)value;
      NamedTypedValue[] ntv = from.getDatatype().getInstanceProperties();
      StringBuilder sb = new StringBuilder();
      sb.append("[");
      int length = record.getFieldCount();
      // Field i is paired with instance property i by position. For a record with fields a=1 and
      // b=2, this builds [a=1, b=2].
      for (int i = 0; i < length; i++)
      {
        if (i != 0)
        {
          sb.append(", ");
        }
        sb.append(ntv[i].getName());
        sb.append("=");
        sb.append(Data.toString(Type.getType(ntv[i].getInstanceType()), record.getAtIndex(i), session));
      }
      sb.append("]");
      return (T)sb.toString();
    }
  }

}
