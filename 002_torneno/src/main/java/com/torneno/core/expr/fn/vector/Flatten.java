/*
 * Implements the flatten function, which turns its arguments, including nested variants and lists
 * of variants, into one flat list. A single null argument becomes an empty list of a matching
 * type. Otherwise each argument is walked recursively, every non-variant leaf is wrapped in a
 * Variant, and the collected array goes to Value.flattenList with the script context.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.List;

public class Flatten extends Function {
  public static final String FN_NAME = "flatten";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  @Override
  public Value eval(EvalPath path, Value[] parameters, AppianScriptContext asc) {
    check(parameters, 0, 1);
    if (isSingleNull(parameters)) {
      return flattenNull(parameters[0]);
    }
    return Value.flattenList(toOneDimensionalList(parameters), asc);
  }

  /**
   * Whether parameters consist of a single null value.
   */
  private boolean isSingleNull(Value[] parameters) {
    return parameters != null && parameters.length == 1 && Value.isNull(parameters[0]);
  }

  /**
   * A Java null gives an empty list of Variant, and a null list keeps its own list type. A null
   * scalar of some type T becomes an empty list of T.
   */
  private Value flattenNull(Value<?> nullParam) {
    if (nullParam == null) {
      return Type.LIST_OF_VARIANT.valueOf(new Variant[]{});
    }

    Type nullType = nullParam.getType();
    if (nullType.isListType()) {
      return nullType.valueOf(nullType.emptyOf());
    }

    Type listType = nullType.listOf();
    return listType.valueOf(listType.emptyOf());
  }

  /**
   * Leaves are collected in argument order into one array, which Value.flattenList receives as its
   * items.
   */
  private Value<?>[] toOneDimensionalList(Value<?>... parameters) {
    List<Variant> asVariants = new ArrayList<Variant>();
    for (Value<?> param : parameters) {
      toOneDimensionalList(asVariants, param);
    }
    return asVariants.toArray(new Value[asVariants.size()]);
  }

  /**
   * Recursion goes into a Variant's content and into each element of a list of Variant. A variant
   * holding a list of variants that hold scalars therefore ends as one entry per scalar, while any
   * other value, including a typed list, is added whole as one Variant.
   */
  private void toOneDimensionalList(List<Variant> asVariants, Value parameter) {
    Type paramType = parameter.getType();
    if (paramType.isVariantOrListOfVariant()) {
      if (paramType.isVariant()) {
        toOneDimensionalList(asVariants, (Variant) parameter.getValue());
      }
      else {
        for (Variant param : ((Variant[]) parameter.getValue())) {
          toOneDimensionalList(asVariants, param);
        }
      }
    }
    else {
      asVariants.add(new Variant(parameter));
    }
  }
}
