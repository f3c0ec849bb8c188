package com.torneno.core.expr.tree.visitor;

import com.torneno.core.expr.Tree;
import com.torneno.core.expr.reaction.Save;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.tree.AbstractLetFunction;
import com.torneno.core.expr.tree.ControlPanelInterfaceTypeCall;
import com.torneno.core.expr.tree.FreeformRule;
import com.torneno.core.expr.tree.FunctionCall;
import com.torneno.core.expr.tree.ListAtIndices;
import com.torneno.core.expr.tree.Literal;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.core.expr.tree.RecordBasedLiteralObjectReference;
import com.torneno.core.expr.tree.RecordFieldMetadataCall;
import com.torneno.core.expr.tree.Select;
import com.torneno.core.expr.tree.SpecialFunction;
import com.torneno.core.expr.tree.TypeCall;
import com.torneno.core.expr.tree.Variable;
import com.torneno.core.expr.tree.match.Match;
import com.torneno.expr.lor.records.LiteralRecordFieldReference;

/**
 * A TreeVisitor is used to iterate over Trees combining children into the parent result
 * @param <T> the class of the children branches
 */
public interface TreeVisitor<T> {
  /**
   * A method that allows the visitor to provide individual visitor logic for different kinds of Trees. Any Trees not
   * specified by overriding methods should default to this method.
   * @param tree the tree
   */
  default void visit(Tree tree) { }

  /**
   * Returns the result of visiting the children of the Tree currently being visited.
   * Visitors may provide result combining logic for each child here or they may provide result combining logic
   * in {@link #getResult}.
   * @param childResult The result of visiting the Tree
   */
  void visitChildResult(T childResult);

  /**
   * Returns the result of visiting a Tree and it's children, this is to be called after calls to visitChildResult
   * and after all children of the Tree have been visited.
   * In some cases it may be easier to do the result combining logic in this method then in visitChildResult. Either
   * could be done in either but the given Visitor's logic may be easiest to support by implementing one vs. the other.
   * @return The result of the Tree and it's children
   */
  T getResult();

  /**
   * Creates a TreeContext object which provides context based on the location of a Tree within the tree being visited.
   * @param childTree The Tree to create a TreeContext for
   * @param childTreeIndex The index of the context of the Tree to create a TreeContext for
   * @return A TreeContext object specific to the Tree at the given index
   */
  default TreeContext createChildTreeContext(Tree childTree, int childTreeIndex, String keyword) {
    // Returns null by default; createChildVisitor then receives a null context, which visitors
    // without positional needs can ignore.
    return null;
  }

  /**
   * Creates a TreeVisitor that visits a child Tree. This could be just the same Visitor with it's childTreeContext
   * changed or a new TreeVisitor could be created here. Creating a new Visitor tends to be cleaner as results between
   * Trees can be more easily separated.
   * @param childTreeContext The TreeContext for the child that is being visited.
   * @return A TreeVisitor capable of visiting a given child Tree
   */
  TreeVisitor<T> createChildVisitor(TreeContext childTreeContext);

  /**
   * A hook for any logic that needs to be run but doesn't fit into visitChildResult or getResult.
   * Ideally, this should be avoided so visitChildResult and getResult concepts are better understood
   * but in the case where it's really needed a Visitor implementation can override this method.
   * @param tree The tree should contain all children within its Tree structure
   */
  default void postVisitActions(Tree tree) {}

  /**
   * A method that allows the visitor to provide individual visitor logic for different kinds of Trees. Any Trees not
   * specified by overriding methods should default to this method.
   * @param abstractLetFunction the tree
   */
  default void visit(AbstractLetFunction abstractLetFunction) {
    // The cast selects visit(Tree); without it, the call would resolve to this same overload and
    // recurse without end. Overriding only visit(Tree) therefore sees every kind of tree that has
    // no more specific override.
    visit((Tree)abstractLetFunction);
  }

  /**
   * A method that allows the visitor to provide individual visitor logic for different kinds of Trees. Any Trees not
   * specified by overriding methods should default to this method.
   * @param freeformRule the tree
   */
  default void visit(FreeformRule freeformRule) {
    // RuleTraversingTreeVisitor replaces this default, so its implementers never reach visit(Tree)
    // for a FreeformRule.
    visit((Tree)freeformRule);
  }

  /**
   * A method that allows the visitor to provide individual visitor logic for different kinds of Trees. Any Trees not
   * specified by overriding methods should default to this method.
   * @param functionCall the tree
   */
  default void visit(FunctionCall functionCall) {
    // RuleTraversingTreeVisitor replaces this default as well, so for its implementers a
    // FunctionCall does not reach visit(Tree).
    visit((Tree)functionCall);
  }

  /**
   * A method that allows the visitor to provide individual visitor logic for different kinds of Trees. Any Trees not
   * specified by overriding methods should default to this method.
   * @param specialFunction the tree
   */
  default void visit(SpecialFunction specialFunction) {
    visit((Tree)specialFunction);
  }

  /**
   * A method that allows the visitor to provide individual visitor logic for different kinds of Trees. Any Trees not
   * specified by overriding methods should default to this method.
   * @param variable the tree
   */
  default void visit(Variable variable) {
    // Also replaced in RuleTraversingTreeVisitor, which handles variables in the rule, sys and
    // default domains as rule references.
    visit((Tree)variable);
  }

  /**
   * A method that allows the visitor to provide individual visitor logic for different kinds of Trees. Any Trees not
   * specified by overriding methods should default to this method.
   * @param typeCall the tree
   */
  default void visit(TypeCall typeCall) {
    visit((Tree) typeCall);
  }

  /**
   * A method that allows the visitor to provide individual visitor logic for different kinds of Trees. Any Trees not
   * specified by overriding methods should default to this method.
   * @param flatLiteralObjectReference the tree
   */
  default void visit(LiteralObjectReference flatLiteralObjectReference) {
    // Record-based references and record field references also end here, through the chain below,
    // before reaching visit(Tree).
    visit((Tree) flatLiteralObjectReference);
  }

  /**
   * Goes up one level, not straight to Tree, so a visitor overriding visit(LiteralObjectReference)
   * also receives record-based references.
   */
  default void visit(RecordBasedLiteralObjectReference recordBasedLiteralObjectReference) {
    visit((LiteralObjectReference) recordBasedLiteralObjectReference);
  }

  /**
   * Two steps up: a record field reference is offered to visit(RecordBasedLiteralObjectReference),
   * then visit(LiteralObjectReference), then visit(Tree).
   */
  default void visit(LiteralRecordFieldReference literalRecordFieldReference) {
    visit((RecordBasedLiteralObjectReference) literalRecordFieldReference);
  }

  /**
   * A method that allows the visitor to provide individual visitor logic for different kinds of Trees. Any Trees not
   * specified by overriding methods should default to this method.
   * @param recordFieldMetadataCall the tree
   */
  default void visit(RecordFieldMetadataCall recordFieldMetadataCall) {
    visit((Tree) recordFieldMetadataCall);
  }

  /**
   * A method that allows the visitor to provide individual visitor logic for different kinds of Trees. Any Trees not
   * specified by overriding methods should default to this method.
   * @param controlPanelInterfaceTypeCall the tree
   */
  default void visit(ControlPanelInterfaceTypeCall controlPanelInterfaceTypeCall) {
    visit((Tree) controlPanelInterfaceTypeCall);
  }

  /**
   * A method that allows the visitor to provide individual visitor logic for different kinds of Trees. Any Trees not
   * specified by overriding methods should default to this method.
   * @param select the tree
   */
  default void visit(Select select) {
    visit((Tree) select);
  }

  /**
   * A method that allows the visitor to provide individual visitor logic for different kinds of Trees. Any Trees not
   * specified by overriding methods should default to this method.
   * @param literal the tree
   */
  default void visit(Literal literal) {
    visit((Tree) literal);
  }

  /**
   * A method that allows the visitor to provide individual visitor logic for different kinds of Trees. Any Trees not
   * specified by overriding methods should default to this method.
   * @param save the tree
   */
  default void visit(Save save) {
    visit((Tree) save);
  }

  /**
   * A hook for any logic that needs to be run but doesn't fit into visitChildResult or getResult.
   * Ideally, this should be avoided so visitChildResult and getResult concepts are better understood
   * but in the case where it's really needed a Visitor implementation can override this method.
   * @param abstractLetFunction The tree should contain all children within its Tree structure
   */
  default void postVisitActions(AbstractLetFunction abstractLetFunction) {
    // The postVisitActions overloads follow the same rule. The cast picks postVisitActions(Tree),
    // which does nothing by default, so one override of that method covers every kind.
    postVisitActions((Tree)abstractLetFunction);
  };

  /**
   * A hook for any logic that needs to be run but doesn't fit into visitChildResult or getResult.
   * Ideally, this should be avoided so visitChildResult and getResult concepts are better understood
   * but in the case where it's really needed a Visitor implementation can override this method.
   * @param freeformRule The tree should contain all children within its Tree structure
   */
  default void postVisitActions(FreeformRule freeformRule) {
    postVisitActions((Tree)freeformRule);
  };

  /**
   * A hook for any logic that needs to be run but doesn't fit into visitChildResult or getResult.
   * Ideally, this should be avoided so visitChildResult and getResult concepts are better understood
   * but in the case where it's really needed a Visitor implementation can override this method.
   * @param functionCall The tree should contain all children within its Tree structure
   */
  default void postVisitActions(FunctionCall functionCall) {
    postVisitActions((Tree)functionCall);
  }

  /**
   * A hook for any logic that needs to be run but doesn't fit into visitChildResult or getResult.
   * Ideally, this should be avoided so visitChildResult and getResult concepts are better understood
   * but in the case where it's really needed a Visitor implementation can override this method.
   * @param save The tree should contain all children within its Tree structure
   */
  default void postVisitActions(Save save) {
    postVisitActions((Tree) save);
  }


  /**
   * A hook for any logic that needs to be run but doesn't fit into visitChildResult or getResult.
   * Ideally, this should be avoided so visitChildResult and getResult concepts are better understood
   * but in the case where it's really needed a Visitor implementation can override this method.
   * @param variable The tree should contain all children within its Tree structure
   */
  default void postVisitActions(Variable variable) {
    postVisitActions((Tree)variable);
  }

  /**
   * Match has a post-visit hook but no visit overload here; without an override, it lands in
   * postVisitActions(Tree).
   */
  default void postVisitActions(Match match) {
    postVisitActions((Tree) match);
  }

  /**
   * A hook for any logic that needs to be run but doesn't fit into visitChildResult or getResult.
   * Ideally, this should be avoided so visitChildResult and getResult concepts are better understood
   * but in the case where it's really needed a Visitor implementation can override this method.
   * @param select The tree should contain all children within its Tree structure
   */
  default void postVisitActions(Select select) {
    postVisitActions((Tree) select);
  }

  /**
   * A hook for any logic that needs to be run but doesn't fit into visitChildResult or getResult.
   * Ideally, this should be avoided so visitChildResult and getResult concepts are better understood
   * but in the case where it's really needed a Visitor implementation can override this method.
   * @param rule The rule that will be traversed in order to process its' children
   */
  default void postRuleActions(Rule rule) { }

    /**
     * A method that allows the visitor to provide individual visitor logic for different kinds of Trees. Any Trees not
     * specified by overriding methods should default to this method.
     * @param listAtIndices the tree
     */
    default void visit(ListAtIndices listAtIndices) {
        // ListAtIndices falls back to visit(Tree) like the others; the cast again prevents
        // self-recursion.
        visit((Tree)listAtIndices);
    }
}
