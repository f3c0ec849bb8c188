/*
 * Implements the externalize expression function: it rejects values holding a type that cannot be
 * externalized, converts the value to its external form for the session, and encodes it as hex
 * text. The bytes are an 8-byte header followed by a list of the value's first tuple element, its
 * type id and a format version, each serialized by DataHandler.
 */
package com.torneno.core.expr.fn.serialization;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.fn.info.TypenameForDisplay;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;

public class Externalize extends PublicFunction {
  public static final String FN_NAME = "externalize";
  private TypenameForDisplay typenameForDisplay;

  public Externalize(TypenameForDisplay typenameForDisplay) {
    this.typenameForDisplay = typenameForDisplay;
  }

  private static final int EXTERNALIZE_VERSION = (2);
  private static final byte SYNCH_REQUEST = (byte) 1;

  @Override
  public Value eval(final EvalPath fnPath, final Value[] value, final AppianScriptContext context) {
    check(value, 1, 1);
    try {
      Value externalValue = value[0];
      // Reports the offending type by its display name in the context's locale instead of
      // serializing any part of the value.
      if (externalValue.containsNonExternalizableType()) {
        Optional<Type> nonExternalizableType = externalValue.getNonExternalizableType();
        Type type = nonExternalizableType.get();
        ResourceBundle.Control control = context.getExpressionEnvironment().getResourceBundleControl();
        String typeName = typenameForDisplay.typeToStringWithControl(type.getTypeId().intValue(), context.getLocale(), control);
        throw new AppianRuntimeException(ErrorCode.EXTERNALIZE_INVALID_TYPE, new Object[]{typeName});
      }
      externalValue = externalValue.external(context.getSession());
      String hexdata = externalize(externalValue);
      return Type.STRING.valueOf(hexdata);

    } catch (InvalidTypeException e) {
      throw new FunctionException("Invalid type: " + e.getMessage(), e);
    }
  }

  public static String externalize(Value value) {
    byte[] data = externalizeToBytes(value);
    return HexUtils.bytesToHex(data);
  }

  /**
   * Only the first element of an array tuple is kept. A non-array tuple gives null, which
   * serializes with the null type, and an empty array raises ArrayIndexOutOfBoundsException.
   */
  private static Object convertValueToParameter(Value value) {
    Object parameterTuple = value.asParameterTuple();
    if (parameterTuple instanceof Object[]) {
      Object[] va = (Object[]) parameterTuple;
      return va[0];
    }
    else if(parameterTuple instanceof int[]) {
      int[]  va = (int[]) parameterTuple;
      return va[0];
    }
    else if(parameterTuple instanceof double[]) {
      double[]  va = (double[]) parameterTuple;
      return va[0];
    }
    return null;
  }

  /**
   * Writes just the bare value, with no header, type id or version; a LocaleString is passed as
   * its encoded string so that the String handler accepts it. The result is exactly size bytes
   * long.
   */
  public static byte[] externalizeValueOnlyToBytes(final Value value) {
    Object parameter = convertValueToParameter(value);

    if (parameter instanceof LocaleString) {
      parameter = ((LocaleString) parameter).toEncodedString();
    }

    int sz = DataHandler.size(parameter);
    ByteBuffer buffer = ByteBuffer.allocate(sz);
    DataHandler.write(buffer, parameter);

    return buffer.array();
  }

  private static byte[] externalizeToBytes(final Value value) {
    Long typeId = value.getType().getTypeId();
    // A missing type id is written as Integer.MIN_VALUE, so the list still has three entries.
    int integerTypeId = (typeId != null) ? typeId.intValue() : Integer.MIN_VALUE;

    Object parameter = convertValueToParameter(value);

    final Object[] params = new Object[] { parameter, integerTypeId, EXTERNALIZE_VERSION };
    // For an Integer 5 with type id 1, each of the three items takes 8 bytes and the list header
    // takes 8 more, so sz is 32 and data is 40 bytes.
    int sz = DataHandler.size(params);

    // 8-byte header followed by the serialized params
    final byte[] data = new byte[8 + sz];
    final ByteBuffer buffer = ByteBuffer.wrap(data);

    buffer.put((byte) 0); // byte order: 0 = big endian
    buffer.order(ByteOrder.BIG_ENDIAN);
    buffer.put((byte) 0); // flags (unused)
    buffer.put((byte) 0); // flags (unused)
    buffer.put(SYNCH_REQUEST); // synchronous request
    // The size stored in the header counts only the serialized params, not these 8 header bytes.
    buffer.putInt(sz);

    DataHandler.write(buffer, params);
    return data;
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
