/*
 * Returns the record-field data dependencies of an expression tree as a list of strings. eval
 * takes one Tree argument and rebuilds its expression text with getExpressionFromTree. It passes
 * that text to Discovery.discover under the default session with the RECORD_FIELD domain, then
 * reads back the dependencies for that domain.
 */
package com.torneno.core.expr.fn.records;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.discovery.Discovery;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.discovery.TopLevelDiscoveryBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.Set;

public class DiscoverRecordBindings extends PublicFunction {
    public static final String FN_NAME = "discoverrecordbindings_appian_internal";
    public static final Id FN_ID = new Id(Domain.FN, FN_NAME); 

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        check(value, 1);

        try {
            // If the argument is not a Tree, this cast fails and the catch turns it into an
            // InvalidTypeException that names the actual type.
            Tree evalTree = (Tree) value[0].getValue();
            StringBuilder sb = new StringBuilder();
            String expression = getExpressionFromTree(evalTree, sb).toString();

            TopLevelDiscoveryBindings discoveryBindings = Discovery.discover(true, true, DefaultSession.getDefaultSession(), Domain.RECORD_FIELD, null, expression);
            Set<String> rfDataDependencies = discoveryBindings.getDataDependenciesForDomain(Domain.RECORD_FIELD);
            return Type.LIST_OF_STRING.valueOf(rfDataDependencies.toArray(new String[rfDataDependencies.size()]));
        } catch(ClassCastException e){
            throw new InvalidTypeException("Invalid Type: Expecting Tree Actual: "+value[0].getType());
        }

    }

    /**
     * Depth-first walk into one shared builder. A node with a source appends its expression text,
     * and its children are not visited. A node without a source recurses into each body child in
     * order. For example, a root without a source whose two children hold a and b produces ab,
     * with no separator.
     */
    private StringBuilder getExpressionFromTree(Tree evalTree, StringBuilder sb) {
        if ((evalTree.getSource()) != null) {
            sb.append(evalTree.getSource().getExpression());
        } else {
            for (Tree inner : evalTree.getBody()) {
                getExpressionFromTree(inner, sb);
            }
        }
        return sb;
    }

}
