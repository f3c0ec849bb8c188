/*
 * Turns a type id into a related type id using the converter passed to the constructor, for
 * example between a list type and its item type. It accepts a single integer or a list of
 * integers, and for a list it uses only the first element.
 */
package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.common.base.Preconditions;

/**
 * Converts a type id with the given {@link ListItemTypeConverter}, e.g. between the type id of a list
 * and the type id of its items.
 *
 * This is private function for internal use.
 */
public class ListItemTypeConvertFunction extends Function {

  public static final String SCALAR_TO_VECTOR_FN_NAME = "scalarToVectorType_appian_internal";
  public static final String VECTOR_TO_SCALAR_FN_NAME = "vectorToScalarType_appian_internal";
  private static final long serialVersionUID = -2623760288300923416L;
  private static final String TYPE_ID = "typeId";

  /**
   * Set once in the constructor; null is rejected there.
   */
  private ListItemTypeConverter converter;

  public ListItemTypeConvertFunction(ListItemTypeConverter converter) {
    Preconditions.checkNotNull(converter);
    this.converter = converter;
  }
  
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    super.check(value, 1);
    // convertTypeId returns a Long, which is narrowed to int here to build an INTEGER value.
    return Type.INTEGER.valueOf(convertTypeId(value[0]).intValue());
  }

  /**
   * Looks up the Type for the id and passes that Type to the converter. A null value, an empty
   * list and any type other than INTEGER or LIST_OF_INTEGER all throw the same exception; for a
   * list such as {5, 7}, only 5 is converted.
   */
  public Long convertTypeId(final Value typeIdValue) throws ScriptException {
    if (Value.isNull(typeIdValue)) {
      throw nullOrNotIntException();
    }
    // Works on the runtime value so the INTEGER and LIST_OF_INTEGER checks see the underlying
    // type.
    final Value inputRuntimeValue = typeIdValue.getRuntimeValue();
    final Type inputType = inputRuntimeValue.getType();
    final Type innerType;
    if (inputType.equals(Type.INTEGER)) {
      Integer innerValue = (Integer)inputRuntimeValue.getValue();
      innerType = Type.getType(innerValue);
    }
    else if (inputType.equals(Type.LIST_OF_INTEGER)) {
      Integer[] innerValue = (Integer[])inputRuntimeValue.getValue();
      if (innerValue.length == 0) {
        throw nullOrNotIntException();
      }
      innerType = Type.getType(innerValue[0]);
    }
    else {
      throw nullOrNotIntException();
    }
    return converter.convert(innerType);
  }
  
  /**
   * Builds the EE_INVALID_PARAM_NULL_INT error naming the "typeId" parameter, so all three
   * invalid-input cases report the same way.
   */
  private static AppianRuntimeException nullOrNotIntException() {
    return new AppianRuntimeException(ErrorCode.EE_INVALID_PARAM_NULL_INT, new Object[]{TYPE_ID});
  }
}
