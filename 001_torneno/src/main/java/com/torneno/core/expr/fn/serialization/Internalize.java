/*
 * Implements the internalize expression function, the inverse of externalize. It takes hex text,
 * decodes the 8-byte header and the serialized message, and rebuilds a typed value from the
 * message's first element and the type id in its second. An optional second argument is returned
 * instead of raising when anything fails.
 */
package com.torneno.core.expr.fn.serialization;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Set;

public class Internalize extends PublicFunction {
  public static final String FN_NAME = "internalize";

  @Override
  public Value eval(final EvalPath fnPath, final Value[] value, final AppianScriptContext context) {
    check(value, 1, 2);
    try {
      Object valueObject = value[0].getValue();
      String hexdata;

      // The text comes from either a single string or the first element of a string list; any
      // other argument type fails and, when two arguments are given, yields the fallback.
      if (valueObject instanceof String) {
        hexdata = (String) valueObject;
      } else {
        if (valueObject instanceof String[]) {
          hexdata = ((String[]) valueObject)[0];
        } else {
          throw new ExpressionRuntimeException("Cannot internalize type " + value[0].getType());
        }
      }
      Value internal = internalize(hexdata);

      assertInternalizableType(internal);

      // Only a Variant wrapping the null type is rewritten; every other result is returned as
      // decoded.
      if (!(internal.getValue() instanceof Variant)) {
        return internal;
      }

      Variant examine = (Variant) internal.getValue();

      // A variant holding null becomes a null of the value's own type.
      if (!Type.NULL.equals(examine.getType())) {
        return internal;
      }

      return internal.getType().valueOf(null);
    } catch (Exception e) {
      // Catches every Exception, including those from the type check above, so the fallback
      // argument covers all decoding failures.
      if (value.length == 2) {
        return value[1];
      }
      throw new FunctionException("Cannot internalize data: " + e.getMessage(), e);
    }
  }

  public static Value internalize(String externalized) {
    byte[] bytes = HexUtils.hexToBytes(externalized);

    return internalizeFromBytes(bytes);
  }

  public static Value internalizeFromBytes(byte[] externalized) {

    ByteBuffer buffer = ByteBuffer.wrap(externalized);
    // A first byte of 1 selects little endian; any other value, including the 0 that externalize
    // writes, selects big endian.
    buffer.order(buffer.get() == 1 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);

    buffer.get(); // skip flags
    buffer.get(); // skip flags
    buffer.get(); // skip synchronous flag
    // The stored size is not used; reading relies on the type ids and counts inside the message.
    buffer.getInt(); // skip size

    // NOTE: buffer.position() == 8 now
    final Object msg = DataHandler.read(buffer);

    Object valueObj, typeObj;
    int length;
    if (msg instanceof Object[]) {
      Object[] array = (Object[]) msg;
      length = array.length;
      if (length < 2 || length > 3) {
        return Type.STRING.fromDeserializedStorage(""); // return an empty string instead of exception
      }
      valueObj = array[0];
      typeObj = array[1];
    }
    else if(msg instanceof int[]) {
      int[] array = (int[]) msg;
      length = array.length;
      if (length < 2 || length > 3) {
        return Type.STRING.fromDeserializedStorage(""); // return an empty string instead of exception
      }
      // Elements of an int[] message are boxed to Integer, so the later cast to Number still
      // holds.
      valueObj = array[0];
      typeObj = array[1];
    }
    else {
      throw new IllegalArgumentException("Invalid type for internalize: " + msg.getClass());
    }

    // Only a three-element message with a non-null type id is decoded; the third element must be
    // present but is not inspected.
    if (length > 2 && typeObj != null) {
      Type type = Type.getType((Number) typeObj);
      if (type == null) {
        return Type.STRING.fromDeserializedStorage("");
      }
      return type.fromDeserializedStorage(valueObj);
    } else {
      throw new IllegalArgumentException("Appian 4.x serialization format not supported");
    }
  }

  /**
   * Raises when the decoded value contains a type that cannot be externalized, the same rule that
   * externalize applies before writing.
   */
  private static void assertInternalizableType(final Value<?> internalValue) {
    if (internalValue.containsNonExternalizableType()) {
      throw new AppianRuntimeException(ErrorCode.INTERNALIZE_INVALID_TYPE, new Object[] { internalValue.getNonExternalizableType().get() });
    }
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
