/*
 * Exposed as the sys function hassafervrecordusage, this takes exactly one argument, parses it as
 * an expression and answers whether the record-variable references it finds are indexed. eval
 * builds the tree and starts the two-argument walk. The walk recurses through
 * doChildrenOnlyHaveRvRecordWithIndexing and hands any node named for the record variable to
 * doesRvRecordUsageHaveIndexing. The only state carried down is a flag saying the parent is an
 * index call. The flag is recomputed at each level, so it reaches direct children only.
 */
package com.torneno.core.expr.fn.records;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.RecordVariableBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.FunctionCall;
import com.torneno.core.expr.tree.Select;
import com.torneno.core.expr.tree.Variable;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class HasSafeRvRecordUsage extends Function {

    public static final Id FN_ID = new Id(Domain.SYS, "hassafervrecordusage");

    /**
     * Both the namespaced and the bare spelling count as an index call; matching here is exact,
     * unlike the case-insensitive record name check.
     */
    private static final Set<String> INDEX_FN_CALL_LIST = Stream.of("fn!index", "index").collect(Collectors.toSet());

    @Override
    public Value eval(EvalPath evalPath, Value[] args, AppianScriptContext context) throws ScriptException {
        check(args, 1, 1);
        Tree parseTree;
        try {
            parseTree = DiscoverRecordReferences.getParseTree(args[0], context);
        } catch (Exception e) {
            // An argument that cannot be parsed yields true rather than an error.
            return Type.getBooleanValue(true);
        }
        return Type.getBooleanValue(doesTreeOnlyHaveRvRecordWithIndexing(parseTree));
    }

    static boolean doesTreeOnlyHaveRvRecordWithIndexing(Tree tree) {
        return doesTreeOnlyHaveRvRecordWithIndexing(tree, false);
    }

    private static boolean doesTreeOnlyHaveRvRecordWithIndexing(Tree tree, boolean insideFnIndex) {
        if (tree == null) {
            return true;
        }
        // Nodes without an id get an empty name, so they fall through to the child check.
        String nodeName = tree.getId() == null ? "" : tree.getId().getName();

        if (RecordVariableBindings.RV_RECORD.getName().equalsIgnoreCase(nodeName)) {
            return doesRvRecordUsageHaveIndexing(tree, insideFnIndex);
        } else {
            return doChildrenOnlyHaveRvRecordWithIndexing(nodeName, tree);
            // check to see if the children of the current node only have true so that we know if the current node is okay to return from the Tree
        }
    }

    private static boolean doChildrenOnlyHaveRvRecordWithIndexing(String nodeName, Tree tree) {
        Tree[] theseChildren = tree.getBody();
        if (theseChildren == null || theseChildren.length == 0) {
            return true;
        }
        // Example: for index(rv!record, 1) this is true, so the rv!record Variable child is
        // accepted; for rv!record alone the flag stays false and it is rejected.
        boolean isCurrentTreeFnIndex = tree instanceof FunctionCall && INDEX_FN_CALL_LIST.contains(nodeName);
        for (Tree theseChild : theseChildren) {
            if (!doesTreeOnlyHaveRvRecordWithIndexing(theseChild, isCurrentTreeFnIndex)) {
                return false;
            }
        }
        return true;
    }

    private static boolean doesRvRecordUsageHaveIndexing(Tree tree, boolean insideFnIndex) {
        if (tree instanceof Select) {
            Tree[] treeChildren = tree.getBody();
            if (treeChildren == null || treeChildren.length < 2) {
                return false;
            }
            // Only the second body element is walked, with the flag reset to false; the first
            // element is not inspected.
            return doesTreeOnlyHaveRvRecordWithIndexing(treeChildren[1]);
        } else if (tree instanceof Variable) {
            return insideFnIndex;
        } else {
            return true;
        }
    }
}
