/*
 * Dispatches to one of several aggregate functions. The first argument is an integer code, and the
 * remaining arguments are passed unchanged to a fresh instance of the chosen function. Codes 1
 * through 11 are accepted, with 2 and 3 both mapping to Count.
 */
package com.torneno.core.expr.fn.stat;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.fn.math.Product;
import com.torneno.core.expr.fn.math.Sum;
import com.torneno.core.expr.portable.Value;

public class Subtotal extends PublicFunction {
  public static final String FN_NAME = "subtotal";

  @Override
  public Value eval(final EvalPath evalPath, final Value[] value, final AppianScriptContext asc) throws ScriptException {
    // check is called with 1 before value[0] is read. With zero arguments, the array size below
    // would be -1 and the copy could not be built.
    check(value, 1);
    int fn = value[0].intValue();
    // trim value by one to remove function selector
    Value[] body = new Value[ value.length - 1 ];
    // Example: subtotal(9, a, b) copies {a, b} into body and returns Sum over those two values.
    System.arraycopy(value, 1, body, 0, body.length);
    switch (fn) {
    case 1:
      // A new instance is built for every call, and a null evalPath is passed to it.
      return new Average().eval(null, body, asc);
    case 2:
    case 3:
      return new Count().eval(null, body, asc);
    case 4:
      return new Max().eval(null, body, asc);
    case 5:
      return new Min().eval(null, body, asc);
    case 6:
      return new Product().eval(null, body, asc);
    case 7:
      return new StandardDeviation().eval(null, body, asc);
    case 8:
      return new StandardDeviationPopulation().eval(null, body, asc);
    case 9:
      return new Sum().eval(null, body, asc);
    case 10:
      return new Variance().eval(null, body, asc);
    case 11:
      return new VariancePopulation().eval(null, body, asc);
    default:
      throw new FunctionException("Invalid subfunction (" + fn + "), valid is 1..11");
    }
  }
}
