/*
 * Strips Variant wrappers from a value and, for a list of variants whose elements share one type,
 * rebuilds it as a typed list. Any value it cannot convert comes back as it stands. eval is the
 * script entry point, and the static overloads serve direct callers, with the flag deciding
 * whether a one-element list stays a list.
 */
package com.torneno.core.expr.fn.ref;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class Devariant  extends PublicFunction {

  public static final String FN_NAME = "devariant_appian_internal";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);
  private static final long serialVersionUID = 1;

  @Override
  public Value eval(EvalPath evalPath, Value[] args, AppianScriptContext context) {
    check(args, 1);
    return devariant(args[0]);
  }

  public static Value devariant(Value value) {
    return devariant(value, false);
  }

  public static Value devariant(Value value, boolean preserveListType) {
    try {
      // Unwraps nested layers, since a Variant may hold another Variant.
      while (value.getValue() instanceof Variant) {
        value = (Variant) value.getValue();
      }

      if (!Type.LIST_OF_VARIANT.equals(value.getType())) {
        return value;
      }
      Object arrayObject = value.getValue();
      if (!(arrayObject instanceof Object[])) {
        return value;
      }
      Object[] array = (Object[]) arrayObject;
      int length = array.length;
      if (length == 0) {
        return value;
      }

      Variant variant = (Variant) array[0];

      // A single element is returned by itself, for example integer 5 from a one-entry variant
      // list. With preserveListType a non-list result is rewrapped as a one-entry list of its own
      // type, giving {5}.
      if (length == 1) {
        value = variant;
        while (value.getValue() instanceof Variant) {
          value = (Variant) value.getValue();
        }
        if (!value.getType().isListType() && preserveListType) {
          return value.getType().listOf().valueOf(new Object[] {value.getValue()});
        }
        return value;
      }

      // The first element's type decides the result type, and a non-list type is turned into its
      // list type.
      Type targetListType = variant.getType();
      if (!targetListType.isListType()) {
        targetListType = targetListType.listOf();
      }
      if (targetListType == null) {
        return value;
      }
      Type targetComponentType = targetListType.typeOf();
      if (targetComponentType == null) {
        return value;
      }
      Object[] target = targetComponentType.newArray(length);
      // Each element is unwrapped and normalized, and a null entry stays null. A non-null
      // non-Variant entry, or one whose type differs from the component type, aborts the rebuild:
      // integers {1, 2} become an integer list, while {1, "a"} comes back unchanged.
      for (int i=0; i < length; i++) {
        Object o = array[i];
        if (o instanceof Variant) {
          variant = (Variant) o;
          while (variant.getValue() instanceof Variant) {
            variant = (Variant) variant.getValue();
          }
          variant = Variant.toVariant(variant.getType().valueOf(variant.getValue()));
          if (!variant.getType().equals(targetComponentType)) {
            return value;
          }
          target[i] = variant.getValue();
        } else {
          if (o != null) {
            return value;
          }

        }
      }
      return targetListType.valueOf(target);
    } catch (Exception e) {
      //ignore
    }
    // If any step throws, the variable is returned in its current state, which may already be
    // partly unwrapped.
    return value;
  }
}
