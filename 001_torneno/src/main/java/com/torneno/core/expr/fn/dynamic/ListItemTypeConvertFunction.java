/*
 * Takes a type id, given as an integer or a list of integers, looks up the matching type and
 * returns, as an integer value, whatever number the supplied converter maps it to. For a list only
 * the first element is used, so {5, 7} converts the same as 5. Null, an empty list or any other
 * input type raises the same invalid-parameter error naming typeId.
 */
package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.PortablePreconditions;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class ListItemTypeConvertFunction extends PublicFunction {

  private static final long serialVersionUID = -2623760288300923416L;

  private static final String TYPE_ID = "typeId";

  private ListItemTypeConverter converter;

  public ListItemTypeConvertFunction(ListItemTypeConverter converter) {
    // A converter is required at construction, so convertTypeId never works with a null converter.
    PortablePreconditions.checkNotNull(converter);
    this.converter = converter;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    super.check(value, 1);
    // convertTypeId yields a Long; intValue keeps only its low 32 bits if the converted id is
    // larger.
    return Type.INTEGER.valueOf(convertTypeId(value[0]).intValue());
  }

  public Long convertTypeId(Value typeIdValue) throws ScriptException {
    if (Value.isNull(typeIdValue)) {
      throw nullOrNotIntException();
    }

    // Unwrapping to the runtime value lets a wrapped integer be matched on its actual type.
    typeIdValue = typeIdValue.getRuntimeValue();
    Type inputType = typeIdValue.getType();
    Type innerType;
    if (inputType.equals(Type.INTEGER)) {
      Integer innerValue = (Integer) typeIdValue.getValue();
      innerType = Type.getType(innerValue);
    } else if (inputType.equals(Type.LIST_OF_INTEGER)) {
      Integer[] innerValue = (Integer[]) typeIdValue.getValue();
      if (innerValue.length == 0) {
        throw nullOrNotIntException();
      }
      innerType = Type.getType(innerValue[0]);
    } else {
      throw nullOrNotIntException();
    }
    return converter.convert(innerType);
  }

  private static AppianRuntimeException nullOrNotIntException() {
    return new AppianRuntimeException(ErrorCode.EE_INVALID_PARAM_NULL_INT, new Object[]{TYPE_ID});
  }
}
