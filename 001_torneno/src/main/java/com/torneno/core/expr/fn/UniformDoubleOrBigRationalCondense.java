/*
 * Evaluates a numeric function over Double or BigRational values, picking one family of types from
 * the condensed argument types. In the scalar step, each finite value passes through unchanged and
 * each null, NaN or infinite value becomes zero. The static helpers let subclasses write one
 * formula for both number kinds. Each helper uses BigNumber arithmetic when its operands are
 * BigNumbers and double arithmetic otherwise.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.data.BigNumber;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Condense;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * A UniformFunction which operates on Doubles and BigRationals.
 */
public abstract class UniformDoubleOrBigRationalCondense extends PublicDynamicUniformFunction {
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // The combined type of all arguments decides whether the whole call runs in BigRational or
    // Double mode. It is computed once, before any scalar is evaluated.
    Type returnType = Condense.condenseType(getTypeArray(value));
    UniformFunctionParameters args;

    // When the condensed type is BigRational or a list of it, every parameter and return type
    // becomes BigRational; any other condensed type gives the Double set.
    if (Type.BIG_RATIONAL.equals(returnType) || Type.LIST_OF_BIG_RATIONAL.equals(returnType)) {
      args = new UniformFunctionParameters(true, Type.BIG_RATIONAL, Type.LIST_OF_BIG_RATIONAL, Type.BIG_RATIONAL, Type.BIG_RATIONAL, null);
    } else {
      args = new UniformFunctionParameters(true, Type.DOUBLE, Type.LIST_OF_DOUBLE, Type.DOUBLE, Type.DOUBLE, null);
    }

    return eval1(evalPath, value, context, args);
  }

  @Override
  public Value evalScalar(Value value, AppianScriptContext context, UniformFunctionParameters args) throws ScriptException {
    // This branch follows each value's runtime storage, not the mode chosen in eval.
    if (value.getValue() instanceof BigNumber) {
      BigNumber internalValue = Type.BIG_RATIONAL.castStorage(value, context.getSession());
      // A value whose cast yields null becomes zero of the same number kind, not a null result.
      if (internalValue == null) {
        return Type.BIG_RATIONAL.valueOf(BigNumber.valueOf(0));
      }
      BigNumber v = internalValue;
      // A usable value returns the original Value, not the cast copy.
      if (use(v)) {
        return value;
      }
      return Type.BIG_RATIONAL.valueOf(BigNumber.valueOf(0));
    } else {
      Double internalValue = Type.DOUBLE.castStorage(value, context.getSession());
      if (internalValue == null) {
        return Type.DOUBLE.valueOf(0d);
      }
      double v = (double) internalValue;
      if (use(v)) {
        return value;
      }
    }

    // Reached only from the Double branch, when the value is NaN or infinite; for example, NaN
    // becomes 0.0.
    return Type.DOUBLE.valueOf(0d);
  }

  /**
   * Returns false for NaN or infinite BigNumbers and doubles, and true for every other number.
   */
  protected static boolean use(Number v) {
    if (v instanceof BigNumber) {
      final BigNumber bigNumber = (BigNumber) v;
      if (bigNumber.isNaN()) {
        return false;
      } else if (bigNumber.isInfinite()) {
        return false;
      } else {
        return true;
      }
    } else {
      Double d = v.doubleValue();
      if (Double.isNaN(d)) {
        return false;
      } else if (v instanceof Double && Double.isInfinite(d)) {
        return false;
      }
      return true;
    }
  }

  /**
   * If either operand is not a BigNumber, both are widened to double; for example, a BigNumber 1
   * plus a Double 0.5 returns the Double 1.5.
   */
  protected static Number addition(Number a, Number b) {
    if (a instanceof BigNumber && b instanceof BigNumber) {
      return ((BigNumber) a).add((BigNumber) b);
    } else {
      return a.doubleValue() + b.doubleValue();
    }
  }

  protected static Number subtraction(Number a, Number b) {
    if (a instanceof BigNumber && b instanceof BigNumber) {
      return ((BigNumber) a).subtract((BigNumber) b);
    } else {
      return a.doubleValue() - b.doubleValue();
    }
  }

  /**
   * The divisor is an int. On the double path a zero divisor gives infinity or NaN rather than
   * throwing.
   */
  protected static Number division(Number a, int b) {
    if (a instanceof BigNumber) {
      return ((BigNumber) a).divide(BigNumber.valueOf(b));
    } else {
      return a.doubleValue() / b;
    }
  }

  protected static Number multiply(Number a, Number b) {
    if (a instanceof BigNumber && b instanceof BigNumber) {
      return ((BigNumber) a).multiply((BigNumber) b);
    } else {
      return a.doubleValue() * b.doubleValue();
    }
  }

  protected static Number pow(Number a, int b) {
    if (a instanceof BigNumber) {
      return ((BigNumber) a).pow(b);
    } else {
      return Math.pow(a.doubleValue(), b);
    }
  }

  /**
   * The result follows compareTo sign rules: negative, zero or positive as a is below, equal to or
   * above b.
   */
  protected static int compare(Number a, int b) {
    if (a instanceof BigNumber) {
      return ((BigNumber) a).compareTo(BigNumber.valueOf(b));
    } else {
      return Double.compare(a.doubleValue(), b);
    }
  }

  @Override
  protected boolean supportsVariants() {
    return false;
  }
}
