/*
 * Returns, as a map, the record action UUIDs referenced by an expression given as text or a parse
 * tree. Parsing, discovery and building the dictionary are all delegated to
 * DiscoverRecordReferences, so the result matches that function's recordActions entry.
 */
package com.torneno.core.expr.fn.records;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.discovery.TopLevelDiscoveryBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class DiscoverRecordActionReferences extends Function {

    public static final String FN_NAME = "discoverRecordActionReferences";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    @Override
    public Value eval(EvalPath evalPath, Value[] params, AppianScriptContext context) throws ScriptException {
        // Exactly one argument, the expression, is accepted.
        check(params, 1, 1);

        TopLevelDiscoveryBindings discoveryBindings = DiscoverRecordReferences.getBindingsFromValue(params[0], context);
        return Type.MAP.valueOf(DiscoverRecordReferences.getRecordActionsDictionary(discoveryBindings));
    }
}
