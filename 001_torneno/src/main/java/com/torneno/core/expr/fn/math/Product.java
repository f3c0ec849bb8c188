package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformDoubleOrBigRationalCondense;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

public class Product extends UniformDoubleOrBigRationalCondense {
  public static final String FN_NAME = "product";

  @Override
  public Value evalList(final Value list, final AppianScriptContext asc, final UniformFunctionParameters args) {

    return args.getReturnType().valueOf(product((Number[])list.getValue()));
  }

  /**
   * Only non-null entries are multiplied. An empty or all-null array gives Double 1.0. The first
   * non-null entry that use accepts seeds the product, so a one-element array comes back as that same Number.
   */
  public static Number product(final Number[] a) {
    Number product = Double.valueOf(1);
    int len = a.length;
    if (len > 0) {

      int firstIndex = 0;
      for (; firstIndex < len; firstIndex++) {
        if (a[firstIndex] != null && use(a[firstIndex])) {
          product = a[firstIndex];
          break;
        }
      }

      // If no non-null entry exists, firstIndex equals len and this loop does not run.
      for (int i = firstIndex + 1; i < len; i++) {
        Number element = a[i];
        if (element != null && use(element)) {
          product = multiply(product, element);
        }
      }
    }
    return product;
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }

}
