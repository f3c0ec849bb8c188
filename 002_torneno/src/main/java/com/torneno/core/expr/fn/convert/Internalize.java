/*
 * Rebuilds an expression value from a hex string. eval accepts a string, or the first element of a
 * string array, and passes it to internalize. internalize reads a short header and then decodes a
 * two- or three-element array holding a value and a type code. When the result is a Variant whose
 * inner type is NULL, eval returns the outer type's null value instead. Any failure returns the
 * optional second argument, or throws FunctionException if there is none.
 */
package com.torneno.core.expr.fn.convert;

import com.torneno.core.API;
import com.torneno.core.Constants;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.kougar.driver.ipc.data.DataHandler;
import com.torneno.kougar.mapper.returns.ReturnPreparer;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.process.GenericTypedVariable;
import com.torneno.suiteapi.process.TypedVariable;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.TypeClassResolver;
import com.torneno.core.expr.fn.serialization.HexUtils;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Internalize extends Function implements Constants
{
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context)
  {
    check(value, 1, 2);
    try
    {
      Object valueObject = value[0].getValue();
      String hexdata;

      if (valueObject instanceof String)
      {
        hexdata = (String) valueObject;
      }
      else if (valueObject instanceof String[])
      {
        // Only the first element is used; an empty array throws here and goes to the catch below
        // like any other failure.
        hexdata = ((String[]) valueObject)[0];
      }
      else
      {
        throw new ExpressionRuntimeException("Cannot internalize type " + value[0].getType());
      }

      Value internal = internalize(hexdata);

      if (!(internal.getValue() instanceof Variant))
      {
        return internal;
      }

      Variant examine = (Variant) internal.getValue();

      // A Variant that wraps a NULL type is not returned as is; the code falls through to build a
      // plain null of the outer type.
      if (!Type.NULL.equals(examine.getType()))
      {
        return internal;
      }

      return internal.getType().valueOf(null);
    }
    catch (Exception e)
    {
      // Every exception from the steps above, including the unsupported-type error, lands here, so
      // a second argument acts as a fallback result.
      if (value.length == 2)
      {
        return value[1];
      }
      throw new FunctionException("Cannot internalize data: " + (e.getMessage()), e);
    }
  }

  public static Value internalize(String externalized)
  {
    byte[] bytes = HexUtils.hexToBytes(externalized);
    ByteBuffer buffer = ByteBuffer.wrap(bytes);
    // The first byte sets the byte order for all later multi-byte reads, such as the size int; 1
    // means little-endian and any other value means big-endian.
    buffer.order(buffer.get() == 1 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
    // These header fields are read only to move the position, so DataHandler.read starts at the
    // payload; their values are never checked.
    buffer.get(); // Get the format
    buffer.get(); // Get unused 0x00
    buffer.get(); // Get unused 0x00
    buffer.getInt(); // Message size

    Object msg = DataHandler.read(buffer);
    GenericTypedVariable variable = new GenericTypedVariable();
    int length = Array.getLength(msg);
    // A decoded array of any other length gives an empty string rather than an error.
    if (length < 2 || length > 3)
      return Type.STRING.valueOf("");

    Object valueObj = Array.get(msg, 0);
    Object typeObj = Array.get(msg, 1);

    // In the three-element form, a non-null type code is resolved through Type.getType, and an
    // unknown code gives an empty string.
    if (length > 2 && typeObj != null) {
      Type type = Type.getType((Number) typeObj);

      if (type == null)
        return Type.STRING.valueOf("");

      return type.valueOf(valueObj);
    }
    else {
      TypeService ts = ServiceLocator.getTypeService(ServiceLocator.getAdministratorServiceContext());
      Long type = (Long) ReturnPreparer.prepareReturn(Long.class, typeObj);

      variable.setMultiple(0);
      int multiple = 0;
      // Codes above 999 mark the multiple form. For example, 1003 becomes base type 3 with
      // multiple set to 1.
      if (type > 999L) {
        type = new Long(type.longValue() - 1000L);
        multiple = 1;
      }
      variable.setTypeMultiple(type, multiple);

      // The raw value is converted to the Java class that is resolved for the base type before it
      // is wrapped.
      Class<?> classMapping = TypeClassResolver.getTypeClass(type, ts);
      Object value = ReturnPreparer.prepareReturn(classMapping, valueObj);
      variable.setValue(value);

      return API.typedValueToValue((TypedValue) variable);
    }
  }
}
