/*
 * Lexes an expression at a given index, ignoring lex errors, and reuses the dependency analyzer's
 * scope stack to report the locally defined variables in scope, either as ids or as formatted
 * names.
 */
package com.torneno.core.expr;

import com.torneno.exprdesigner.variablebindingsutils.VariableBindingsNameFormatter;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public final class LocalVariablesFinder {

  private LocalVariablesFinder() {};

  public static Set<Id> getScopedLocalVariablesUpToExpressionIndex(String expression, int index) {
    Lex lex = new Lex(expression, false, Lex.LexExceptionHandler.IGNORE_LEX_EXCEPTION, index);
    Deque<Set<Id>> localVarStack = new ArrayDeque<>();
    LexDependencyAnalyzer.determineLocalDependencies(lex, Collections.emptySet(), Collections.emptySet(), new String[0], true, localVarStack);
    // Each opening bracket pushes a copy of the enclosing scope onto the head, so the head left
    // after analysis is the innermost unclosed scope and holds every local visible there.
    if (!localVarStack.isEmpty()) {
      return localVarStack.pop();
    } else {
      return new HashSet<>();
    }
  }

  public static List<String> getScopedLocalVariableNamesUpToExpressionIndex(String expression, int index) {
    Set<Id> localVarSet = getScopedLocalVariablesUpToExpressionIndex(expression, index);
    // Scoped variables are stored under both their own domain and a twin domain, so keeping only
    // LOCAL ids drops the default-domain twins and any chain or rule-input names.
    return localVarSet.stream().filter(id -> id.getDomain().equals(Domain.LOCAL)).map(id -> {
      return VariableBindingsNameFormatter.formatExpressionableName(id.getOriginalKey(), false);
    }).collect(Collectors.toList());
  }

}
