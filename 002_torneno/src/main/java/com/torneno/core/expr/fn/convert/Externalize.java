/*
 * Turns a value into a hex string holding a synchronous request message. eval first converts the
 * argument to its external form using the session. externalize then prepares the value, its type
 * id and a format version as parameters. It writes an 8-byte header plus the parameter data into
 * one buffer and hex-encodes the result.
 */
package com.torneno.core.expr.fn.convert;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.kougar.driver.ipc.IpcProtocolHandler;
import com.torneno.kougar.driver.ipc.data.DataHandler;
import com.torneno.kougar.mapper.parameters.ParameterPreparer;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.core.expr.fn.serialization.HexUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Externalize extends Function implements Constants {
  
  // The external data version that will be used in Kougar
  private static final int EXTERNALIZE_VERSION = 2;
  
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 1, 1);

    try {
      Value externalValue = value[0];
      externalValue = externalValue.external(context.getSession());
      String hexdata = externalize(externalValue);
      return Type.STRING.valueOf(hexdata);
    } catch (InvalidTypeException e) {
      // Type errors are rethrown as FunctionException, keeping the original as the cause.
      throw new FunctionException("Invalid type: " + e.getMessage(), e);
    }
  }

  /**
   * Encodes the value as a Kougar synchronous request message and returns its bytes as hex.
   */
  public static String externalize(Value value) {
    long instanceType = value.getType().getTypeId();
    
    Object[] args = { value, instanceType, EXTERNALIZE_VERSION };
    Class<?> [] classes = { Value.class, Long.class, Integer.class };
    Object[] params = ParameterPreparer.prepareParameters(classes, args);
    
    Object v = params[0];
    // When the prepared value is an Object[], int[] or double[] of exactly two elements, only the
    // first element is kept; other shapes pass through unchanged.
    if (v instanceof Object[]) {
      Object[] va = (Object[]) v;
      if (va.length == 2) {
        params[0] = va[0];
      }
    } else if (v instanceof int[]) {
      int[] va = (int[]) v;
      if (va.length == 2) {
        params[0] = va[0];
      }
    } else if (v instanceof double[]) {
      double[] va = (double[]) v;
      if (va.length == 2) {
        params[0] = va[0];
      }
    }
    
    int sz = DataHandler.size(params);
    // The 8 header bytes hold the argument index, major and minor version, message type and a
    // 4-byte payload length, so with sz = 20 the array holds 28 bytes.
    byte[] data = new byte[8 + sz];
    ByteBuffer buffer = ByteBuffer.wrap(data);
    buffer.put((byte) 0); // Argument index.
    // The order is set before putInt so the 4-byte length is big-endian; single-byte writes do not
    // depend on byte order.
    buffer.order(ByteOrder.BIG_ENDIAN); // Message sent in Big Endian.
    buffer.put((byte) 0); // Major version.
    buffer.put((byte) 0); // Minor version.
    buffer.put((byte) IpcProtocolHandler.Message.Type.SYNCH_REQUEST.ordinal());
    buffer.putInt(sz);
    DataHandler.write(buffer, params);
    return HexUtils.bytesToHex(data);
  }
}
