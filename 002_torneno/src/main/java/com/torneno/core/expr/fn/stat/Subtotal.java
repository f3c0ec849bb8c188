package com.torneno.core.expr.fn.stat;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.math.Product;
import com.torneno.core.expr.fn.math.Sum;
import com.torneno.core.expr.portable.Value;

/*
 * CBL Class
 *
 * @description: Performs calculations on a list of values.
 *
 * @param: function:Integer - The function that should be run on the list.
 *         Possible values are as follows:
 *         • 1 for average()
 *         • 2 or 3 for count()
 *         • 4 for max()
 *         • 5 for min()
 *         • 6 for product()
 *         • 7 for standard deviation
 *         • 8 for standard deviation of a population
 *         • 9 for sum()
 *         • 10 for variance()
 *         • 11 for variance of a population
 * @param: items:Variant... - A list of numbers to perform calculations on.
 *
 * @category: stat
 *
 */
public class Subtotal extends Function implements Constants
{
  @Override
  public Value eval(EvalPath parentEvalPath, Value[] arguments, AppianScriptContext appianScriptContext) throws ScriptException
  {
    check(arguments, 1);

    // The first argument selects the calculation. All remaining arguments are passed on unchanged
    // as that calculation's arguments.
    int subfunction = arguments[0].intValue();
    Value[] ps = new Value[arguments.length - 1];
    System.arraycopy(arguments, 1, ps, 0, ps.length);
    // Codes 2 and 3 both count. Each call builds a fresh function instance and passes no parent
    // eval path.
    switch (subfunction)
    {
      case 1:
        return new Average().eval(null, ps, appianScriptContext);
      case 2:
      case 3:
        return new Count().eval(null, ps, appianScriptContext);
      case 4:
        return new Max().eval(null, ps, appianScriptContext);
      case 5:
        return new Min().eval(null, ps, appianScriptContext);
      case 6:
        return new Product().eval(null, ps, appianScriptContext);
      case 7:
        return new StandardDeviation().eval(null, ps, appianScriptContext);
      case 8:
        return new StandardDeviationPopulation().eval(null, ps, appianScriptContext);
      case 9:
        return new Sum().eval(null, ps, appianScriptContext);
      case 10:
        return new Variance().eval(null, ps, appianScriptContext);
      case 11:
        return new VariancePopulation().eval(null, ps, appianScriptContext);
    }
    // Any code outside 1 to 11, including 0 and negatives, ends here.
    throw new FunctionException("Invalid subfunction ("+subfunction+"), valid is 1..11");
  }
}
