/*
 * Produces uniform random doubles in [0, 1): no arguments give one double, and one argument gives
 * a list whose length comes from getCountFromValue. The generator is the script context's, after
 * recording the RANDOM capability, or a fresh time-seeded Random when there is no context. The
 * function is impure and uncacheable, and analyze mirrors the argument count in its declared
 * result type.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Capability;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.ImpureFunction;
import com.torneno.core.structure.StructureType;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Random;
import java.util.Set;

public class RandomValue extends PublicFunction implements ImpureFunction {
  public static final String FN_NAME = "rand";

  @Override
  public Value eval(final EvalPath evalPath, final Value[] args, final AppianScriptContext asc) {
    check(args, 0, 1);
    Random random = null;
    if (asc != null) {
      asc.useCapability(Capability.RANDOM);
      random = asc.getRandom();
    } else {
      random = new Random(System.currentTimeMillis());
    }

    if (args.length == 0) {
      return Type.DOUBLE.valueOf(random.nextDouble());
    }

    int count = getCountFromValue(args[0]);
    // More than 1,000,000 values are refused with the evaluation-limit error. A negative count
    // gives an empty list, because the array size is floored at 0 and the loop never runs.
    if (count > 1000000) {
      throw new ExpressionRuntimeException(ErrorCode.EXPRESSION_EVALUATION_LIMIT_EXCEEDED);
    }

    Double[] result = new Double[Math.max(count, 0)];
    for (int i = 0; i < count; i++) {
      result[i] = random.nextDouble();
    }

    return Type.LIST_OF_DOUBLE.valueOf(result);
  }

  private int getCountFromValue(Value v) {
    if (v.isNull()) {
      throw new IllegalStateException("value cannot be null");
    }

    // A list argument sums its entries into a long, so {2, 3} means 5 values. An empty or null
    // list means 0, an entry that is null or Integer.MIN_VALUE throws, and the sum is clamped to
    // int range before the limit check in eval.
    if (v.getType().isListType()) {
      // List of Numbers
      long count = 0;
      if (v.getValue() == null || ((Object[])v.getValue()).length == 0) {
        return 0;
      }
      Integer[] values = (Integer[])v.getValue();
      for (int i = 0; i < values.length; i++) {
        if (values[i] == null || values[i] == Integer.MIN_VALUE) {
          throw new IllegalStateException("value cannot be null");
        }

        count += values[i];
      }

      return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, count));
    } else {
      // scalar value
      if (v.intValue() == Integer.MIN_VALUE) {
        throw new IllegalStateException("value cannot be null");
      }

      return v.intValue();
    }
  }

  @Override
  public boolean isCacheable() {
    return false;
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] path, Structure... argumentTypes) {
    if (argumentTypes.length == 0) {
      return new StructureType(Type.DOUBLE);
    }
    return new StructureType(Type.LIST_OF_DOUBLE);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
