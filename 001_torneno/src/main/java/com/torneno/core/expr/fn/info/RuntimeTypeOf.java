package com.torneno.core.expr.fn.info;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

/**
 * Usually users should just use {@link TypeOf} except in the rare circumstance when you need the type of the runtime type of the provided
 * parameter.
 * 
 * A use case for this would be if you are writing an expression with an expression rule input of type ANY, but need to provide behavior
 * based on the underlying type of the provided parameter.
 * 
 */
public class RuntimeTypeOf extends PublicFunction {
  public static final String FN_NAME = "runtimetypeof";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 1);
    // A single argument gives a scalar integer. Several give a list with one type id per argument,
    // in argument order.
    if (value.length == 1) {
      return Type.INTEGER.valueOf(typeOf(value[0]));
    }
    Integer[] result = new Integer[value.length];
    int length = value.length;
    for (int i = 0; i < length; i++) {
      result[i] = typeOf(value[i]);
    }
    return Type.LIST_OF_INTEGER.valueOf(result);
  }

  /**
   *
   * This function returns runtime type of variant that is in a scalar union.
   */

  private Integer typeOf(Value value) {
    // A variant reports the type id of its content. A null value whose declared type has a union
    // foundation reports null. Anything else reports its declared type id.
    Object v = value.getValue();
    // If this is a scalar runtime, then it is certainly a variant at runtime.
    if (v instanceof Variant) {
      Variant variant = (Variant) v;
      Type type = variant.getType();
      return type.getTypeId().intValue();
    }

    // Non runtime variants are NULL (contents of variant) and INSTANCES (e.g. boxes)
    Type t = value.getType();
    if (v == null) {
      /*
       * This is a bit awkward: you can have no content. In this case, what do you do? It turns out the variant will not
       * deserialize, but it will still registers as a runtime variant. The intent of this function is to be the
       * type of the contents of the variant. So what should it be for NULL?
       */
      Type foundation = t.getFoundation();
      // In the multi-argument form this null becomes a null element of the result list.
      if (Type.UNION.equals(foundation)) {
        return null;
      }
    }

    // Non-variant values, including null non-union values, fall through to their declared type id.
    return t.getTypeId().intValue();
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
