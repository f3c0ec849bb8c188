/*
 * Walks an expression parse tree to decide whether each rv!record node is used only in indexed
 * form. An indexed form is either a Select such as rv!record[...] or a bare variable that is a
 * direct argument of index() or fn!index(). Each node goes through
 * doesTreeOnlyHaveRvRecordWithIndexing, which hands rv!record nodes to
 * doesRvRecordUsageHaveIndexing and all other nodes to doChildrenOnlyHaveRvRecordWithIndexing.
 * Only an index call sets the insideFnIndex flag, and only for its direct children. In field mode,
 * the index must also be a literal record field reference. The Expression entry point compiles the
 * expression first and then runs the plain check.
 */
package com.torneno.core.expr.fn.records;

import com.torneno.core.expr.AppianScriptEngine;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.RecordVariableBindings;
import com.torneno.core.expr.portable.environment.DefaultExpressionEnvironment;
import com.torneno.core.expr.tree.FunctionCall;
import com.torneno.core.expr.tree.Select;
import com.torneno.core.expr.tree.Variable;
import com.torneno.expr.lor.records.LiteralRecordFieldReference;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class TreeOnlyHasRvRecordWithIndexingHelper {
  private TreeOnlyHasRvRecordWithIndexingHelper() {}

  /**
   * Matched against a node's name, so both the prefixed and the bare spelling of the index
   * function count.
   */
  private static final Set<String> INDEX_FN_CALL_LIST =
      Stream.of("fn!index", "index").collect(Collectors.toSet());

  public static boolean doesTreeOnlyHaveRvRecordWithIndexing(Tree tree) {
    return doesTreeOnlyHaveRvRecordWithIndexing(tree, false, false);
  }

  public static boolean doesTreeOnlyHaveRvRecordWithFieldIndexing(Tree tree) {
    return doesTreeOnlyHaveRvRecordWithIndexing(tree, false, true);
  }

  private static boolean doesTreeOnlyHaveRvRecordWithIndexing(Tree tree, boolean insideFnIndex, boolean fieldIndexingOnly) {
    // A missing subtree contains no rv!record use, so it passes.
    if (tree == null) {
      return true;
    }

    Id nameObj = tree.getId();
    // Nodes without an Id get an empty name, which matches neither rv!record nor an index
    // function.
    String nodeName = nameObj == null ? "" : nameObj.getName();

    if (RecordVariableBindings.RV_RECORD.getName().equalsIgnoreCase(nodeName)) {
      return doesRvRecordUsageHaveIndexing(tree, insideFnIndex, fieldIndexingOnly);
    }

    return doChildrenOnlyHaveRvRecordWithIndexing(nodeName, tree, fieldIndexingOnly);
  }

  private static boolean doChildrenOnlyHaveRvRecordWithIndexing(String nodeName, Tree tree,
      boolean fieldIndexingOnly) {
    Tree[] body = tree.getBody();
    if (body == null || body.length == 0) {
      return true;
    }

    // The flag is computed per node and passed only to direct children. In index(foo(rv!record),
    // 1), foo is not an index call, so the variable under it fails.
    boolean isCurrentTreeFnIndex = (tree instanceof FunctionCall && INDEX_FN_CALL_LIST.contains(nodeName));
    // Field mode with rv!record as the first index argument: index(rv!record) fails, and so does
    // any second argument that is not a literal field reference. Later arguments are not inspected
    // in this branch.
    if (fieldIndexingOnly && isCurrentTreeFnIndex && RecordVariableBindings.RV_RECORD.equals(body[0].getId())) {
      if (body.length == 1) {
        return false;
      }
      Tree fnIndexSecondParameter = body[1];
      if (!(fnIndexSecondParameter instanceof LiteralRecordFieldReference)) {
        return false;
      }
    } else {
      // Every child is checked, and the first failing subtree ends the walk with false.
      for (Tree subtree : body) {
        if (!doesTreeOnlyHaveRvRecordWithIndexing(subtree, isCurrentTreeFnIndex, fieldIndexingOnly)) {
          return false;
        }
      }
    }
    return true;
  }

  private static boolean doesRvRecordUsageHaveIndexing(Tree tree, boolean insideFnIndex, boolean fieldIndexingOnly) {
    if (tree instanceof Select) {
      Select select = (Select) tree;
      if (fieldIndexingOnly && !isSelectWithFieldReference(select)) {
        return false;
      }
      Tree[] body = tree.getBody();
      // A Select needs at least two body nodes to carry an index; with fewer it counts as
      // unindexed.
      if (body == null || body.length < 2) {
        return false;
      } else {
      /*
       * Checking that the Select tree doesn't contain any more RV_RECORD usages.
       * This handles cases with more than one index call.
       */
        return doesTreeOnlyHaveRvRecordWithIndexing(body[1], false, fieldIndexingOnly);
      }
    }
    // A bare rv!record passes only when it is a direct argument of an index call.
    if (tree instanceof Variable) {
      // if reached a variable, it means that rv!record usage case occurred outside of an index call.
      return insideFnIndex;
    }
    // Any other rv!record node is accepted.
    return true;
  }

  private static boolean isSelectWithFieldReference(Select select) {
    // Only the first index is examined, so rv!record[field][1] qualifies but rv!record[1][field]
    // does not.
    return select.getIndices() != null && select.getIndices().length > 0 && select.getIndices()[0] instanceof LiteralRecordFieldReference;
  }

  /**
   * Any compile error propagates to the caller instead of being reported as a result.
   */
  public static boolean doesTreeOnlyHaveRvRecordWithIndexing(Expression contextExpr) {
    Tree contextExprParseTree = AppianScriptEngine.get()
                                      .compile(contextExpr, DefaultExpressionEnvironment.DEFAULT, null)
                                      .getParseTree();
    return doesTreeOnlyHaveRvRecordWithIndexing(contextExprParseTree);
  }

}
