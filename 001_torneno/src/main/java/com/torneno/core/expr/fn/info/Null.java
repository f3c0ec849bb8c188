package com.torneno.core.expr.fn.info;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.fn.LiteralFunction;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

/**
 * <p>
 * Return the NULL of the type specified (based on a type id), or a list of nulls
 * when a list of type ids is given.
 * </p>
 */
public class Null extends PublicFunction implements LiteralFunction {
  public static final String FN_NAME = "null";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);
  public final static Id FN_ALTERNATIVE_ID = new Id(Domain.DEFAULT, FN_NAME);

  @Override
  public Value eval(EvalPath path, Value[] value, AppianScriptContext context) {
    // Accepts zero to two arguments.
    nullCheck(value, 0, 2);
    if (value.length == 0) {
      // Return a null variant
      return Type.NULL.valueOf(null);
    }
    
    boolean forceNonDeprecatedNull = false;
    // The second argument must be a boolean. Its stored Integer is true when non-null and
    // non-zero.
    if (value.length == 2) {
      if (!Type.BOOLEAN.equals(value[1].getType())) {
        throw new ExpressionRuntimeException("Invalid argument for null function");
      }
      Integer forceSimpleNullInteger = (Integer) value[1].getValue();
      forceNonDeprecatedNull = forceSimpleNullInteger != null && forceSimpleNullInteger != 0;
    } 

    // Return the null value of the given type
    Value parameter = value[0];
    Type parameterType = parameter.getType();
    // A list of type ids gives a list of variants. Each holds its own clone of that type's null.
    // The second argument has no effect on this path.
    if (parameterType.isListType()) {
      Value typeValueList = Type.LIST_OF_INTEGER.cast(parameter, context.getSession());
      Type[] typeArray = Type.getType((Integer[])typeValueList.getValue());
      Variant[] nullValues = new Variant[typeArray.length];
      for (int i = 0; i < typeArray.length; i++) {
        Type type = typeArray[i];
        nullValues[i] = new Variant(type.nullValue().clone());
      }
      return Type.LIST_OF_VARIANT.valueOf(nullValues);
    } else {     
      // A single type id is cast to an integer before lookup.
      Value typeValue = Type.INTEGER.cast(parameter, context.getSession());
      Type type = Type.getType((Integer) typeValue.getValue());

      // With a true second argument, the storage's non-deprecated null is used instead of the type's null
      return type.valueOf(forceNonDeprecatedNull ? type.getStorage().getNull() : type.nullOf());
    }
  }

  @Override
  public Value evalAsLiteral(EvalPath evalPath, String[] keywords, Value[] value,
      AppianScriptContext context) {
    // Literal evaluation ignores keywords and behaves exactly like eval.
    return eval(evalPath, value, context);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
