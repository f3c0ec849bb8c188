/*
 * Sends each traversal callback to a fixed list of visitors that share a result type, so one walk
 * of a tree drives all of them. Results are lists aligned by position with the visitors. getResult
 * gathers one entry per visitor in list order, and visitChildResult gives the i-th entry to the
 * i-th visitor. Child composites are built by asking each visitor for its child visitor and
 * wrapping those with one shared child context. That context comes only from the composite's own
 * context, never from the individual visitors.
 */
package com.torneno.core.expr.tree.visitor;

import com.torneno.core.expr.Tree;
import com.torneno.core.expr.tree.AbstractLetFunction;
import com.torneno.core.expr.tree.FreeformRule;
import com.torneno.core.expr.tree.FunctionCall;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.core.expr.tree.SpecialFunction;
import com.torneno.core.expr.tree.TypeCall;
import com.torneno.core.expr.tree.Variable;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

/**
 * Uses multiple visitors to traverse the tree simultaneously.
 * @param <T> - The class of childResult and result.  All visitors will share the same output and child type
 */
public final class CompositeTreeVisitor<T> implements TreeVisitor<List<T>> {

  /**
   * Its order fixes where each visitor's result appears in the lists that are produced and
   * consumed.
   */
  private List<TreeVisitor<T>> visitors;
  /**
   * May be null; in that case every child tree context is null.
   */
  private final TreeContext treeContext;

  public static <T> CompositeTreeVisitor buildCompositeTreeVisitor(List<TreeVisitor<T>> visitors) {
    // Without a context, every child created through this composite receives a null tree context.
    return buildCompositeTreeVisitor(visitors, null);
  }

  public static <T> CompositeTreeVisitor buildCompositeTreeVisitor(List<TreeVisitor<T>> visitors, TreeContext treeContext) {
    // The list is copied, so later changes to the caller's list do not affect the composite.
    return new CompositeTreeVisitor(ImmutableList.copyOf(visitors), treeContext);
  }

  private CompositeTreeVisitor(List<TreeVisitor<T>> visitors, TreeContext treeContext) {
    this.visitors = visitors;
    this.treeContext = treeContext;
  }

  @Override
  public void visit(Tree tree) {
    for (TreeVisitor visitor : visitors) {
      visitor.visit(tree);
    }
  }

  @Override
  public void visitChildResult(List<T> childResult) {
    for (int i = 0; i < visitors.size(); i++) {
      // childResult must hold at least one entry per visitor, in the same order as getResult
      // produces. For example, with visitors [A, B] and child result [a, b], A receives a and B
      // receives b; a shorter list throws.
      visitors.get(i).visitChildResult(childResult.get(i));
    }
  }

  @Override
  public List<T> getResult() {
    // Builds a new list on each call, holding one result per visitor in list order.
    List<T> results = new ArrayList<T>();
    for (TreeVisitor<T> visitor : visitors) {
      results.add(visitor.getResult());
    }
    return results;
  }

  /**
   * This will produce the same TreeContext for every visitor.  Therefore, this is not recommended if the TreeVisitors
   * have dependencies that require different TreeContexts for each visitor.
   */
  @Override
  public TreeContext createChildTreeContext(Tree childTree, int childTreeIndex, String keyword) {
    // The visitors' own createChildTreeContext methods are never called, so any visitor-specific
    // child context is lost.
    return treeContext == null ? null : treeContext.childTreeContext(childTree, childTreeIndex,  keyword);
  }

  @Override
  public TreeVisitor<List<T>> createChildVisitor(TreeContext childTreeContext) {
    ImmutableList.Builder<TreeVisitor<T>> newVisitors = ImmutableList.builder();
    for (TreeVisitor<T> visitor : visitors) {
      // Every visitor receives the same child context.
      newVisitors.add(visitor.createChildVisitor(childTreeContext));
    }
    // The child composite keeps the child context, so contexts for its own children derive from
    // it.
    return new CompositeTreeVisitor<>(newVisitors.build(), childTreeContext);
  }

  public List<TreeVisitor<T>> getVisitors() {
    return visitors;
  }

  @Override
  public void visit(AbstractLetFunction abstractLetFunction) {
    for (TreeVisitor visitor : visitors) {
      visitor.visit(abstractLetFunction);
    }
  }

  @Override
  public void visit(FreeformRule ruleTree) {
    for (TreeVisitor visitor : visitors) {
      visitor.visit(ruleTree);
    }
  }

  @Override
  public void visit(FunctionCall functionCallTree) {
    for (TreeVisitor visitor : visitors) {
      visitor.visit(functionCallTree);
    }
  }

  @Override
  public void visit(SpecialFunction specialFunctionTree) {
    for (TreeVisitor visitor : visitors) {
      visitor.visit(specialFunctionTree);
    }
  }

  @Override
  public void visit(Variable variable) {
    for (TreeVisitor visitor : visitors) {
      visitor.visit(variable);
    }
  }

  @Override
  public void visit(TypeCall typeCall) {
    for (TreeVisitor visitor : visitors) {
      visitor.visit(typeCall);
    }
  }

  @Override
  public void visit(LiteralObjectReference literalObjectReference) {
    for (TreeVisitor visitor : visitors) {
      visitor.visit(literalObjectReference);
    }
  }
}
