/*
 * Expression function that takes a parse tree and a domain name, runs binding discovery over that
 * tree for the domain using the default session, and returns that domain's data dependencies as a
 * list of strings.
 */
package com.torneno.core.expr.fn.variablebindings;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.discovery.Discovery;
import com.torneno.core.expr.discovery.TopLevelDiscoveryBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.Set;

/**
 * @InternalFunction
 *
 * internal function for discovering binding dependencies of a tree in a given domain
 */
public class DiscoverVariableBindings extends PublicFunction {

    public static final String FN_NAME = "discovervariablebindings_appian_internal";
    public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
            check(value, 2);

            try {
                // A first argument that is not a Tree fails this cast, and the catch below reports
                // it as an InvalidTypeException.
                Tree evalTree = (Tree) value[0].getValue();
                Domain domain = Domain.getDomain(value[1].toString());
                // The leading flag is true here, whereas DiscoverVariableBindingsInDomains passes
                // false and no domain.
                TopLevelDiscoveryBindings discoveryBindings = Discovery.discover(true, DefaultSession.getDefaultSession(), domain, null, evalTree);
                Set<String> rfDataDependencies = discoveryBindings.getDataDependenciesForDomain(domain);
                // The set is copied into an array of exactly its size, so no dependencies yield an
                // empty list.
                return Type.LIST_OF_STRING.valueOf(rfDataDependencies.toArray(new String[rfDataDependencies.size()]));
            }
            catch(ClassCastException ex) {
                // Any ClassCastException inside the try block lands here, and the message names
                // the first argument's type.
                throw new InvalidTypeException("Invalid Type: Expecting Tree Actual: " + value[0].getType());
            }
    }
}
