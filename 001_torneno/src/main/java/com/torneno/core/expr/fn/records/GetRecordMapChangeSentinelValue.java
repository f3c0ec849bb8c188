/*
 * Implements a zero-argument system-domain expression function whose result is always the shared
 * HiddenAttributes.CHANGE_SENTINEL_VALUE constant. The constant is returned as it is, with no
 * conversion and no use of the evaluation context.
 */
package com.torneno.core.expr.fn.records;

import com.torneno.core.data.HiddenAttributes;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;

/**
 *  Returns the HiddenAttributes sentinel value that specifies a field was changed or not
 */
public class GetRecordMapChangeSentinelValue  extends Function {
  public static final String FN_NAME = "getRecordMapChangeSentinelValue";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  @Override
  public Value eval(final EvalPath evalPath, final Value[] args, final AppianScriptContext asc) throws ScriptException {
    // Any argument at all is rejected, since both the minimum and maximum argument counts are
    // zero.
    check(args, 0, 0);
    return HiddenAttributes.CHANGE_SENTINEL_VALUE;
  }
}
