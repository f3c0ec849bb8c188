/*
 * Discovers record references in one expression and returns them as a map with four entries:
 * recordActions, userFilters, recordFields and recordRelationships. Action and user filter UUIDs
 * come from designer-rule discovery bindings run over the parse tree. Fields and relationships
 * come from a single VisitorHelper over a tree parsed again from the same argument. The static
 * parsing and discovery helpers are shared with DiscoverRecordActionReferences and
 * DiscoverRecordFieldReferences.
 */
package com.torneno.core.expr.fn.records;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.discovery.Discovery;
import com.torneno.core.expr.discovery.TopLevelDiscoveryBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;
import com.torneno.core.util.FluentImmutableDictionary;
import com.torneno.record.service.visitor.DiscoverAllRecordBindings;
import com.torneno.record.service.visitor.RecordReferenceVisitor;
import com.torneno.record.service.visitor.VisitorHelper;

import java.util.Map;
import java.util.Set;

public class DiscoverRecordReferences extends Function {

    public static final Id FN_ID = new Id(Domain.SYS, "discoverRecordReferences");
    static final String RECORD_ACTIONS_KEY = "recordActions";
    static final String USER_FILTERS_KEY = "userFilters";
    static final String RECORD_FIELDS_KEY = "recordFields";
    static final String RECORD_RELATIONSHIPS_KEY = "recordRelationships";

    @Override
    public Value eval(EvalPath evalPath, Value[] params, AppianScriptContext context) throws ScriptException {
        check(params, 1, 1);
        // Parses the argument and runs discovery once; the bindings feed both the actions and the
        // user filters entries.
        final TopLevelDiscoveryBindings discoveryBindings = getBindingsFromValue(params[0], context);

        final FluentImmutableDictionary topDictionary = FluentImmutableDictionary.create();

        topDictionary.put(RECORD_ACTIONS_KEY, Type.MAP.valueOf(getRecordActionsDictionary(discoveryBindings)));
        topDictionary.put(USER_FILTERS_KEY, Type.MAP.valueOf(getUserFiltersDictionary(discoveryBindings)));

        // Record field and relationship references are both taken from one visitor helper
        final Tree parseTree = getParseTree(params[0], context);
        final ExpressionEnvironment expressionEnvironment = context.getExpressionEnvironment();
        final VisitorHelper helper = new VisitorHelper(
                parseTree,
                false,
                expressionEnvironment,
                RecordReferenceVisitor.SUPPLIER,
                DiscoverAllRecordBindings.OBSERVER);

        topDictionary.put(RECORD_FIELDS_KEY, Type.MAP.valueOf(DiscoverAllRecordBindings.getRecordFieldsMap(helper)));
        topDictionary.put(
                RECORD_RELATIONSHIPS_KEY, Type.MAP.valueOf(DiscoverAllRecordBindings.getRecordRelationshipsMap(helper)));

        return Type.MAP.valueOf(topDictionary.toImmutableDictionary());
    }

    /**
     * Turns each key's set of action UUIDs into a list of strings; a key mapped to {a, b} gets a
     * two-string list in the set's iteration order.
     */
    static ImmutableDictionary getRecordActionsDictionary(TopLevelDiscoveryBindings discoveryBindings) {
        final Map<String, Set<String>> dependencies = discoveryBindings.getRecordActionUuids();
        FluentImmutableDictionary dictionary = FluentImmutableDictionary.create();
        dependencies.forEach((key, values) -> dictionary.put(
                key, Type.LIST_OF_STRING.valueOf(values.toArray(new String[0]))));

        return dictionary.toImmutableDictionary();
    }

    /**
     * Same conversion as getRecordActionsDictionary, applied to the user filter UUIDs.
     */
    private static ImmutableDictionary getUserFiltersDictionary(TopLevelDiscoveryBindings discoveryBindings) {
        final Map<String, Set<String>> dependencies = discoveryBindings.getUserFilterUuids();
        FluentImmutableDictionary dictionary = FluentImmutableDictionary.create();
        dependencies.forEach((key, values) -> dictionary.put(
                key, Type.LIST_OF_STRING.valueOf(values.toArray(new String[0]))));

        return dictionary.toImmutableDictionary();
    }

    static TopLevelDiscoveryBindings getBindingsFromValue(Value val, AppianScriptContext ctx)
            throws ScriptException {
        return getBindingsFromTree(getParseTree(val, ctx));
    }

    /**
     * A string is parsed into a tree; any other value is coerced with Type.PARSE_TREE.castStorage.
     */
    static Tree getParseTree(Value val, AppianScriptContext ctx) throws ScriptException {
        final Tree evalTree;
        if (Type.STRING.equals(val.getType())) {
            String expr = Type.STRING.castStorage(val, ctx);
            Parse parse = ParseFactory.create(expr);
            evalTree = parse.getParseTree();
        } else {
            evalTree = Type.PARSE_TREE.castStorage(val, ctx);
        }

        return evalTree;
    }

    private static TopLevelDiscoveryBindings getBindingsFromTree(Tree evalTree) throws ScriptException {

        // Bindings are created with the default session, a null second argument and the EVALUABLE
        // limit; a null tree returns them without running discovery.
        TopLevelDiscoveryBindings bindings = Discovery.createDesignerRuleDiscoveryBindings(
                DefaultSession.getDefaultSession(), null, Discovery.Limit.EVALUABLE);
        if (evalTree == null) {
            return bindings;
        }
        // discover records references into the bindings while walking the tree, so the same object
        // is returned afterwards.
        evalTree.discover(bindings);
        return bindings;
    }
}
