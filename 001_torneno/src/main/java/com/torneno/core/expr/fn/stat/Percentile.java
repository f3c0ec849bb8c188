package com.torneno.core.expr.fn.stat;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.Arrays;
import java.util.Objects;

/**
 * Return the nth percentile of an array where the percentile is in the range 0..1 (inclusive). Note this uses linear interpolation to calculate an
 * interpolated result where requested results do not exist within the reference set.
 *
 * ex: the 0.5 percentile is the median
 * ex: the 0.25 percentile is the lower quartile
 * ex: the 0.75 percentile is the upper quartile
 */

public class Percentile extends PublicSignature {
  public static final String FN_NAME = "percentile";


 /**
  * Create new instance of Percentile function
  */
  public Percentile() {
    super(Type.DOUBLE, new Type[] { Type.LIST_OF_DOUBLE, Type.DOUBLE }, new boolean[] { true, false } );
  }


 /**
  * Do as very simple syntax check, exceptions will be handled by runtime
  *
  * @param evalPath
  * @param value
  * @param asc
  * @return Value math result
  * @throws ScriptException
  */
  @Override
  public Value eval(final EvalPath evalPath, final Value[] value, final AppianScriptContext asc) throws ScriptException {

    if (value.length >= 2) {
      try {
        // The percentile must be a single value. A list in the second position is rejected before
        // the generic evaluation.
        if (value[1].getType().isListType()){
          throw new IllegalArgumentException("Cannot operate on list for second argument");
        }
      } catch (InvalidTypeException e) {
        throw new IllegalArgumentException("Could not determine type of parameter");
      }
    }

    return super.eval(evalPath, value, asc);
  }



 /**
  * Execute function
  *
  * @param scalar
  * @param params
  * @return Value math result
  * @throws ScriptException
  */
  @Override
  protected Value op(final boolean[] scalar, final Value[] params) throws ScriptException {
    final Double[] array = (Double[]) params[0].getValue();
    final Double k = (Double) params[1].getValue();
    return Type.DOUBLE.valueOf(percentile(array, k));
  }



 /**
  * Calculate the nth percentile (0-100%) which has the same value of the percentile (0-1). Provide an ordered set of
  * base results but expect that the actual percentile needed will not exist in the reference set. Therefore,
  * interpolate the result to fill in the gaps of the reference set.
  *
  * @param refarray
  * @param percentile
  * @return Double the percentile
  */
  public static Double percentile(final Double[] refarray, final Double percentile) {

    Double[] array = refarray;
    final Double p = percentile;

    // A null array or null percentile gives null. Null items are dropped; then an empty array
    // gives 0.0, and a single element is returned whatever p is.
    if (array == null || p == null) {
      return null;
    }
    array = Arrays.stream(array).filter(Objects::nonNull).toArray(Double[]::new);

    if (array.length == 0) {
      return 0.0;
    } else {
      final int n = array.length;
      if (1 == n) {
        return array[0];
      } else {
        // The copy keeps the sort from reordering the caller's array.
        array = array.clone();
        Arrays.sort(array);
        // Example: {10, 20, 30, 40} with p = 0.5 gives pos 1.5, l = 20, u = 30 and fraction 0.5,
        // so the result is 25.
        double pos = p * (n - 1);
        if (!Double.isInfinite(pos)) {
          // One ulp upward keeps a product that rounded just below a whole index from truncating
          // to the index before. Infinity is skipped because -infinity plus ulp(-infinity) is NaN.
          pos += Math.ulp(pos);
        }
        final int fpos = (int) Math.floor(pos);
        // A percentile below the range clamps to the smallest element, and one above it clamps to
        // the largest. The infinity checks cover positions whose int cast saturates.
        if (fpos < 0 || p == Double.NEGATIVE_INFINITY) {
          return array[0];
        }
        if (fpos >= n - 1 || p == Double.POSITIVE_INFINITY) {
          return array[n - 1];
        }
        final double l = array[fpos];
        final double u = array[1 + fpos];

        double mod = pos % 1;
        // The % operator keeps the sign of pos, so a negative remainder is moved into 0..1.
        if (mod < 0) {
          mod += 1;
        }
        return l + mod * (u - l);
      }
    }
  }

}
