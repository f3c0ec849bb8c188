/*
 * Formats a single numeric argument with ContentUtils.toBinaryUnits, using the context locale, and
 * returns a string. A null argument gives a null string; any other argument raises
 * IllegalArgumentException. hideFromTrace returns true.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.content.util.ContentUtils;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class ToBinaryUnitsAppianInternal extends Function {
  public static final String FN_NAME = "tobinaryunits_appian_internal";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  @Override
  public boolean hideFromTrace() {
    return true;
  }

  @SuppressWarnings("boxing")
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    // Exactly one argument is accepted.
    check(value, 1, 1);
    if (value[0] == null || value[0].isNull()) {
      return Type.STRING.getNull();
    } else if (value[0] instanceof Number) {
      return Type.STRING.valueOf(ContentUtils.toBinaryUnits(value[0].doubleValue(), context.getLocale()));
    } else {
      throw new IllegalArgumentException("Invalid Argument. Not a Number: " + value[0]);
    }
  }
}
