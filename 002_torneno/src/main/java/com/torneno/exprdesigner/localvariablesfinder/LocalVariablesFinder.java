package com.torneno.exprdesigner.localvariablesfinder;

import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.tree.AbstractLetFunction;
import com.torneno.exceptions.KeyNotFoundException;
import com.torneno.exprdesigner.data.VariableExpression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Finds the local variables in scope at a node of a parse model: those defined by the let functions
 * (localVariables, load, with) on the way from the root to the node. A let function's children are
 * its definitions ({@code local!x: 1}, or a keyword naming the variable) followed by its body; a
 * node inside a definition sees only the definitions before it.
 */
public class LocalVariablesFinder {

  private static final char DOMAIN_SEPARATOR = '!';

  /**
   * Let functions whose variables keep their value between evaluations and can be saved into.
   */
  private static final Set<String> SAVE_INTO_FUNCTIONS = Collections.unmodifiableSet(
      new HashSet<>(Arrays.asList("load", "localvariables")));

  private final ParseModel root;

  public LocalVariablesFinder(ParseModel root) {
    this.root = root;
  }

  /**
   * @param path the path of the node, from the root
   * @return every variable defined in scope at the node, in any domain, outermost first
   * @throws KeyNotFoundException when the path leads to no node
   */
  public List<VariableExpression> getAllDomainVariables(Object[] path) throws KeyNotFoundException {
    return findVariables(path, false);
  }

  /**
   * @param path the path of the node, from the root
   * @return the local-domain variables in scope at the node that can be saved into (those of
   *         localVariables and load), outermost first
   * @throws KeyNotFoundException when the path leads to no node
   */
  public List<VariableExpression> getLocalDomainSaveIntoVariables(Object[] path) throws KeyNotFoundException {
    return findVariables(path, true);
  }

  private List<VariableExpression> findVariables(Object[] path, boolean saveIntoOnly) throws KeyNotFoundException {
    List<VariableExpression> variables = new ArrayList<>();
    ParseModel current = root;
    for (Object key : path) {
      ParseModel child = current.getChild(key);
      String letFunction = letFunctionName(current);
      if (letFunction != null && (!saveIntoOnly || SAVE_INTO_FUNCTIONS.contains(letFunction))) {
        List<ParseModel> children = current.getChildren();
        int childIndex = children.indexOf(child);
        // The last child is the body; definitions before the path's child are in scope.
        int definitions = childIndex < 0 ? children.size() - 1 : Math.min(childIndex, children.size() - 1);
        for (int i = 0; i < definitions; i++) {
          VariableExpression variable = definedVariable(children.get(i));
          if (variable != null && (!saveIntoOnly || Domain.LOCAL.isDomain(variable.getDomain()))) {
            variables.add(variable);
          }
        }
      }
      current = child;
    }
    return variables;
  }

  /**
   * @return the lower-case let function name of the node without domain prefix, or null when the
   *         node calls no let function
   */
  private static String letFunctionName(ParseModel node) {
    if (!node.isCallable() || node.getName() == null) {
      return null;
    }
    String name = node.getName();
    String bareName = name.substring(name.indexOf(DOMAIN_SEPARATOR) + 1).toLowerCase(Locale.ROOT);
    return AbstractLetFunction.LOCAL_DEFINITION_FUNCTIONS.contains(bareName) ? bareName : null;
  }

  private static VariableExpression definedVariable(ParseModel definition) {
    String keyword = definition.getElementName();
    if (keyword != null) {
      VariableExpression variable = VariableExpression.create(Domain.LOCAL, keyword);
      if (variable.isValidVariable()) {
        return variable;
      }
    }
    VariableExpression variable = VariableExpression.create(Domain.LOCAL, definition.getValue());
    return variable.isValidVariable() ? variable : null;
  }
}
