package com.torneno.core.expr.fn.viewmodel;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.Dictionary;
import com.torneno.core.util.FluentDictionary;
import com.torneno.exprdesigner.data.VariableId;
import com.torneno.exprdesigner.data.VariableSignature;
import com.torneno.exprdesigner.presentation.VariableCollection;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Class for interacting with variables within an expression tree.
 *
 * Extract the set of all variables present in a set of existing variable collections.
 */
class VariablePool {

  /**
   * Holds the caller's array. addVariable for a new domain replaces it with a longer copy, so the
   * caller never sees that new collection. Additions to existing collections change the caller's
   * collection objects.
   */
  private VariableCollection[] variables;

  /**
   * Create a new pool from a set of supplied collections
   *
   * @param variables
   *          variables to use as initial values inside the pool
   */
  public VariablePool(VariableCollection[] variables) {
    this.variables = variables;
  }

  /**
   * Retrieve all variable names as expressions in the pool.
   *
   * @return array of name expressions in all domains. Format: "domain.variableName"
   */
  public String[] getVariableExpressions() {
    List<String> values = Lists.newArrayList();
    // Both name methods walk collections and variables in the same order, so index i of each array
    // refers to the same variable.
    for (VariableCollection variableCollection : variables) {
      for (VariableSignature variable : variableCollection.getVariables()) {
        values.add(variable.getExpressionWithDomain());
      }
    }
    return values.toArray(new String[values.size()]);
  }

  public String[] getVariableDisplayNames() {
    List<String> values = Lists.newArrayList();
    for (VariableCollection variableCollection : variables) {
      for (VariableSignature variable : variableCollection.getVariables()) {
        values.add(variable.toString());
      }
    }
    return values.toArray(new String[values.size()]);
  }

  /**
   * Determine if a given variable exists in the pool
   *
   * @param variable
   *          variable to search existence of
   * @return true if variable present in the pool
   */
  public boolean containsVariable(VariableId variable) {
    Preconditions.checkNotNull(variable);

    for (VariableCollection variableCollection : variables) {
      // Domains are compared with ==, so only the same instance matches.
      if (variableCollection.getDomain() == variable.getDomain() && variableCollection.contains(variable.getName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Add a variable to the pool using whatever domain is specified by the domain
   * given in the variable.
   *
   * @param variable
   *          variable to be added to pool's <code>VariableCollection</code>
   *          associated with given domain
   * @return true if valid but not present in pool previously
   */
  public boolean addVariable(VariableId variable) {
    Preconditions.checkNotNull(variable);

    for (VariableCollection variableCollection : variables) {
      if (variableCollection.getDomain() == variable.getDomain()) {
        // The first collection with the domain wins; any later collection for that domain is never
        // used.
        return variableCollection.addVariable(variable);
      }
    }
    VariableCollection newCollection = new VariableCollection(variable.getDomain());
    // A domain absent from the pool gets a new collection appended to the end of the array.
    variables = ArrayUtils.add(variables,newCollection);
    return newCollection.addVariable(variable);
  }

  /**
   * Get a variable from the collection which matches the specified variable Id
   *
   * @param variable
   *          ID requested to be within the variable pool
   * @return variable signature or <code>null</code> if the pool has no
   *         collection for the variable's domain
   */
  public VariableSignature getVariable(VariableId variable) {
    Preconditions.checkNotNull(variable);

    for (VariableCollection variableCollection : variables) {
      if (variableCollection.getDomain() == variable.getDomain()) {
        // A missing name in a present domain returns whatever the collection returns for it.
        return variableCollection.getVariable(variable.getName());
      }
    }
    return null;
  }

  /**
   * Remove a variable from the pool.
   *
   * @param variable
   *          the variable to be removed
   * @return true if the variable was found and removed.
   */
  public boolean removeVariable(VariableId variable) {
    Preconditions.checkNotNull(variable);

    for (VariableCollection variableCollection : variables) {
      if (variableCollection.getDomain() == variable.getDomain()) {
        return  variableCollection.removeVariable(variable.getName());
      }
    }
    return false;
  }

  public Value<Dictionary> toBindingsDictionary() {
    FluentDictionary bindings = FluentDictionary.create();
    for (VariableCollection variableCollection : variables) {
      // Each collection is keyed by its domain name.
      bindings.put(variableCollection.getDomain().getDomainName(), variableCollection.toDictionaryListValue());
    }
    return bindings.toValue();
  }
}
