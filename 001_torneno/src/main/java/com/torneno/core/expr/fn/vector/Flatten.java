/*
 * Flattens nested variant values into one list for the flatten function. A single null argument
 * gives an empty list of the matching list type. Any other input is walked recursively: variants
 * and lists of variants are opened up, null variants are kept as null variant entries, and every
 * other value is wrapped whole as one variant. Condense.flattenList then builds the final list
 * from those variants using the session.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Condense;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Flatten extends PublicFunction {
  public static final String FN_NAME = "flatten";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  public Flatten() {}

  public Value eval(EvalPath evalPath, Value[] body, AppianScriptContext context) {
    check(body, 1, 1);
    // The evaluation context is handed to flatten as its Session.
    return flatten(context, body);
  }

  public static Value flatten(Session session, Value... body) {
    // This case has to be handled first, because the recursive walk below reads arg.getValue() and
    // casts it.
    if (isSingleNull(body)) {
      return flattenNull(body[0]);
    }

    return Condense.flattenList(toOneDimensionalList(body), session);
  }

  private static boolean isSingleNull(Value[] body) {
    return body != null && body.length == 1 && Value.isNull(body[0]);
  }

  private static Value flattenNull(Value<?> value) {
    // A Java null element, as opposed to a null-valued Value, has no type to copy, so an empty
    // list of variants is returned instead.
    if (value == null) {
      return Type.LIST_OF_VARIANT.valueOf(new Variant[0]);
    }

    Type valueType = value.getType();
    if (valueType.isListType()) {
      return valueType
        .valueOf(value.getType().emptyOf());
    } else {
      // A null scalar of type T becomes an empty list of T, so the caller still gets a list of the
      // expected element type.
      Type listType = valueType.listOf();
      return listType
        .valueOf(listType.emptyOf());
    }
  }

  private static Value<?>[] toOneDimensionalList(Value<?> ... args) {
    List<Variant> asVariants = new ArrayList<Variant>();
    for (Value<?> arg : args) {
      toOneDimensionalList(asVariants, arg);
    }
    return asVariants.toArray(new Value[asVariants.size()]);
  }

  /**
   * Non-variant values, typed lists included, are added as one Variant each and are not split up
   * here; only variant layers are opened recursively.
   */
  private static void toOneDimensionalList(List<Variant> asVariants, Value arg) {
    Type argType = arg.getType();
    if(argType.isVariantOrListOfVariant()) {
      if(argType.isVariant()) {
        if(arg.getValue() == null) {
          // A null variant is added as a null entry instead of being skipped, so the flattened
          // list keeps its positions.
          asVariants.add(Type.VARIANT.nullOf()); // preserve variants that contain null values
        } else
          toOneDimensionalList(asVariants, (Variant) arg.getValue());
      } else {
        for(Variant variant : (Variant[]) arg.getValue()) {
          if(variant == null) {
            asVariants.add(Type.VARIANT.nullOf()); // preserve variants that contain null values
          } else
            toOneDimensionalList(asVariants, variant);
        }
      }
    } else
      asVariants.add(new Variant(arg));
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
