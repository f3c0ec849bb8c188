/*
 * Returns the record field references found in an expression given as text or a parse tree. The
 * tree comes from DiscoverRecordReferences.getParseTree, DiscoverAllRecordBindings walks it, and
 * only the recordFields entry of the resulting map is returned.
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

public class DiscoverRecordFieldReferences extends Function {

    public static final String FN_NAME = "discoverRecordFieldReferences";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    @Override
    public Value eval(EvalPath evalPath, Value[] params, AppianScriptContext context) throws ScriptException {
        check(params, 1, 1);

        // Text is parsed into a tree; any other value is coerced to a parse tree.
        final Tree parseTree = DiscoverRecordReferences.getParseTree(params[0], context);
        final ExpressionEnvironment expressionEnvironment = context.getExpressionEnvironment();
        Map<String, ImmutableDictionary> recordReferenceVisitorResultsMap =
                DiscoverAllRecordBindings.getRecordReferenceVisitorResultsMap(
                        expressionEnvironment, parseTree, false);
        // If the visitor results have no recordFields entry, get returns null and that null is
        // what is passed to Type.MAP.valueOf.
        return Type.MAP.valueOf(recordReferenceVisitorResultsMap.get("recordFields"));
    }
}
