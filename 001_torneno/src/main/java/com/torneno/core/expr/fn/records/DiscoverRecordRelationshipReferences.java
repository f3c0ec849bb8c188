/*
 * Implements a one-argument system-domain expression function that reports record relationship
 * references. It turns the argument into a parse tree with DiscoverRecordReferences.getParseTree
 * and runs DiscoverAllRecordBindings over that tree with the context's expression environment. It
 * returns only the recordRelationships entry of the visitor's result map, as a map value.
 */
package com.torneno.core.expr.fn.records;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;
import com.torneno.record.service.visitor.DiscoverAllRecordBindings;

import java.util.Map;

/**
 * Discovers all record relationship references in an Appian expression in the form of a
 * key-value dictionary structure containing all record relationship references in the model.
 */
public class DiscoverRecordRelationshipReferences extends com.torneno.core.expr.fn.Function {
  public static final String FN_NAME = "discoverRecordRelationshipReferences";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  @Override
  public Value eval(final EvalPath evalPath, final Value[] args, final AppianScriptContext asc) throws ScriptException {
    check(args, 1, 1);
    final Tree parseTree = DiscoverRecordReferences.getParseTree(args[0], asc);
    ExpressionEnvironment expressionEnvironment = asc.getExpressionEnvironment();
    // The false flag is passed through to the visitor unchanged; the results map it returns is
    // keyed by category name.
    final Map<String, ImmutableDictionary> recordReferenceVisitorResultsMap =
        DiscoverAllRecordBindings.getRecordReferenceVisitorResultsMap(expressionEnvironment, parseTree, false);
    // Only the recordRelationships key is read. If the visitor map lacks that key, get returns
    // null and that null is what valueOf receives.
    return Type.MAP.valueOf(recordReferenceVisitorResultsMap.get("recordRelationships"));
  }
}
