/*
 * Implements a system function that parses its single argument as an expression and reports
 * whether each rv!record use in the resulting tree is indexed. Parsing goes through
 * DiscoverRecordReferences, and the tree check is done by TreeOnlyHasRvRecordWithIndexingHelper in
 * its plain (non-field) mode.
 */
package com.torneno.core.expr.fn.records;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class IsRvRecordOnlyUsedWithIndexing extends Function {

  public static final Id FN_ID = new Id(Domain.SYS, "isRvRecordOnlyUsedWithIndexing");

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 1, 1);

    Tree parseTree = null;
    try {
      parseTree = DiscoverRecordReferences.getParseTree(value[0], context);
    } catch (Exception e) {
      // An expression that can't be parsed is reported as true.
      return Type.getBooleanValue(true);
    }

    // A null parse tree passes the helper's check and also gives true.
    return Type.getBooleanValue(
        TreeOnlyHasRvRecordWithIndexingHelper.doesTreeOnlyHaveRvRecordWithIndexing(parseTree));
  }
}
