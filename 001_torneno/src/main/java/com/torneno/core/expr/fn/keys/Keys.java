package com.torneno.core.expr.fn.keys;

import com.torneno.core.data.FieldAddressable;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.lang.reflect.Array;

/**
 * Returns a list of the keys of the variable v,
 * where v is a list or an object.
 *
 * If v is an object, the keys are the property names.
 * If v is a list, the keys are the array indexes 1 through length.
 */
public class Keys extends PublicFunction {

  public static final String FN_NAME = "keys_appian_internal";

  /*
   * The script engine lays down parameters for function call evaluations like:
   *   fn(expr0, expr1...)
   * So, the values v[] are assumed by the called function to be the evaluations of
   * each expr[] evaluation piece within the paren.
   */
  @Override
  public Value eval(
      EvalPath evalPath,
      final Value[] v,
      final AppianScriptContext c)
      throws ScriptException {

    check(v, 1, 1);

    return getKeys(v[0]);
  }

  // Static API

  public static Value getKeys(final Value v) {
    // A null input yields an empty integer list, not a string list, whatever its declared type.
    if (Value.isNull(v)) {
      return Type.LIST_OF_INTEGER.valueOf(new Integer[0]);
    }
    if (v.getType().isListType()) {
      Object o = v.getValue();
      final int n = Array.getLength(o);
      final Integer[] indices = new Integer[n];
      // Keys are 1-based, so a list of length 3 gives {1, 2, 3}.
      for (int i = 0; i < n; i++) {
        indices[i] = i + 1;
      }
      return Type.LIST_OF_INTEGER.valueOf(indices);
    } else if (v.getType().isFieldAddressable()) {
      final FieldAddressable<?> fa = (FieldAddressable<?>) v.getValue();
      // A field-addressable type holding no value yields an empty string list instead of failing.
      if (fa == null) {
        return Type.LIST_OF_STRING.valueOf(new String[0]);
      }
      return fa.getKeysAsValue();
    } else {
      throw new AppianRuntimeException(
          ErrorCode.EE_UNEXPECTED_PARAMETER_TYPES,
          new Object[] {v.getType().getTypeName()});
    }
  }

  /**
   * Names follow the order of getInstanceProperties, and a type reporting null properties gives an
   * empty array.
   */
  static final String[] getKeys(final Type<?> type) {
    PropertyDescriptor[] props = type.getInstanceProperties();
    if (props != null) {
      int n = props.length;
      String[] keys = new String[n];
      for (int i = 0; i < n; i++) {
        keys[i] = props[i].getName();
      }
      return keys;
    }
    return new String[0];
  }
}
