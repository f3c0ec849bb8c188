package com.torneno.core.expr.fn.stat;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.Arrays;
import java.util.Objects;

/**
 * Calculate the requested quartile for function: quartile(referencesInList, quartile)
 * This will be either the 0th, 1st, 2nd, 3rd or 4th quartile. (Values less than 0 or greater than 4 are invalid request)
 *
 * ex: quartile({1, 2, 3, 4, 5, 6, 7, 8, 9}, 2) => 5
 * ex: quartile({1, 2, 3, 4, 5, 6, 7, 8, 9}, 3) => 7
 */

public class Quartile extends PublicSignature {
  public static final String FN_NAME = "quartile";


  /**
   * Create new instance of Quartile function
   */

  public Quartile() {
    super(Type.DOUBLE, new Type[] { Type.LIST_OF_DOUBLE, Type.INTEGER }, new boolean[] { true, false } );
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
    final Integer q = (Integer) params[1].getValue();
    return Type.DOUBLE.valueOf(quartile(array, q));
  }


  /**
   * Calculate the requested Quartile within the reference set
   *
   * @param reference
   * @param quartile
   * @return Double the quartile
   */
  public static Double quartile(Double[] reference, final Integer quartile) {

    if (reference == null || quartile == null) {
      return null;
    }
    reference = Arrays.stream(reference).filter(Objects::nonNull).toArray(Double[]::new);

    // Null items are dropped, as percentile does. An empty list gives 0.0. A single element is
    // returned for any quartile, even one outside 0..4, because the switch is never reached.
    if (reference.length == 0) {
      return 0.0;
    } else if (reference.length == 1) {
      return reference[0];
    }

    switch (quartile) {

      case 0:
        final int length = reference.length;
        if (length == 0) {
          return null;
        }
        // This scans the unsorted input directly.
        Double min = reference[0];
        for (int i = 1; i < length; i++) {
          min = Math.min(min, reference[i]);
        }
        return min;

      case 1:
        // Example from the class doc: for {1..9}, 0.75 gives pos 6 and element 7, with fraction
        // zero.
        return Percentile.percentile(reference,0.25);

      case 2:
        // The median goes through percentile at 0.5 rather than through Median.
        return Percentile.percentile(reference,0.50);

      case 3:
        return Percentile.percentile(reference,0.75);

      case 4:
        final int size = reference.length;
        if (size == 0) {
          return null;
        }
        // As with quartile 0, this scans the input directly.
        Double max = reference[0];
        for (int i = 1; i < size; i++) {
          max = Math.max(max, reference[i]);
        }
        return max;

    }

    // if we made it this far, the quartile value requested is out of range
    throw new FunctionException("Invalid quartile: " + quartile);
  }

}
