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
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * @InternalFunction
 *
 * internal function for discovering binding dependencies for given domains
 */
public class DiscoverVariableBindingsInDomains extends Function {
    public static final String FN_NAME = "discovervariablebindingsindomains_appian_internal";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    /**
     *
     * @param evalPath
     * @param value parameter array which contains the following as positional arguments:
     *              - tree or expression text
     *              - list of domains
     *              - a boolean to indicate if the default domain should be included
     *              - a boolean to indicate if we should return literal index domain bindings
     *
     * @param context
     * @return list of data dependencies for a given set of domains
     * @throws ScriptException
     */
    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        // Two to four positional arguments; when the optional third and fourth are omitted, both
        // count as true.
        check(value, 2, 4);

        Value treeOrExpressionValue = value[0];
        // A null first argument returns an empty list before any type check, so a null of any type
        // is accepted.
        if (treeOrExpressionValue.isNull()) {
            return Type.LIST_OF_STRING.valueOf(new String[]{});
        }
        Type type = treeOrExpressionValue.getType();

        // Only a parse tree or expression text is accepted; any other type is rejected here
        // instead of failing a cast below.
        if (!Type.PARSE_TREE.equals(type) && !Type.STRING.equals(type)) {
            throw new InvalidTypeException("Invalid Type: Expected Tree or Text but received: " + type);
        }
        TopLevelDiscoveryBindings discoveryBindings;
        if(Type.PARSE_TREE.equals(type)) {
            discoveryBindings = Discovery.discover(false, DefaultSession.getDefaultSession(), null, null, (Tree) treeOrExpressionValue.getValue());
        } else {
            discoveryBindings = Discovery.discover(false, DefaultSession.getDefaultSession(), null, null, (String) treeOrExpressionValue.getValue());
        }
        // Domain names are resolved into a set, so duplicate names collapse into a single entry.
        Set<Domain> includeDomains = convertToSetOfDomains((String[])value[1].getValue());
        // The default domain is added when the third argument is absent or true, e.g. ["local"]
        // with no third argument queries both local and the default domain.
        if(value.length < 3 || value[2].booleanValue()) {
            includeDomains.add(Domain.DEFAULT);
        }
        // Literal index bindings are returned unless a fourth argument is given and is false.
        boolean includeLiteralIndices = true;
        if(value.length == 4 && !value[3].booleanValue()) {
            includeLiteralIndices = false;
        }
        // The caller's default domain is passed on alongside the requested domains.
        Set<String> dataDependencies = discoveryBindings.getDataDependenciesForDomains(includeDomains, context.getDefaultDomain(), includeLiteralIndices);
        return Type.LIST_OF_STRING.valueOf(dataDependencies.toArray(new String[dataDependencies.size()]));
    }

    private static Set<Domain> convertToSetOfDomains(String[] domainNames) {
        return Arrays.asList(domainNames).stream().map(domainName -> Domain.getDomain(domainName)).collect(Collectors.toSet());
    }
}
