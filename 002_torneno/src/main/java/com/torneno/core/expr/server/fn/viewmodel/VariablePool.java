package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.torneno.exprdesigner.data.VariableId;
import com.torneno.exprdesigner.data.VariableSignature;
import com.torneno.exprdesigner.presentation.VariableCollection;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Maintains an ordered list of VariableCollections and provides convenience methods for adding and checking variables within the various VariableCollections.
 */
class VariablePool {

  /**
   * Collections are kept in order, and that order sets the order of expressions, display names and
   * dictionary keys. The array is replaced, not grown, when addVariable meets a new domain.
   */
  private VariableCollection[] variables;

  public VariablePool(VariableCollection[] variableCollections) {
    // The caller's array is held by reference until addVariable swaps in a longer one.
    variables = variableCollections;
  }

  /**
   * @return An array of variable expressions.
   */
  public String[] getVariableExpressions() {
    List<String> values = Lists.newArrayList();
    for (VariableCollection variableCollection : variables) {
      // Variables appear grouped by collection, in each collection's own order.
      for (VariableSignature variable : variableCollection.getVariables()) {
        values.add(variable.getExpressionWithDomain());
      }
    }
    return values.toArray(new String[values.size()]);
  }


  /** An array of indexed and prefixed variable names. Good as available variables to insert in the user-facing part of the designer. */
  public String[] getVariableDisplayNames() {
    List<String> values = Lists.newArrayList();
    for (VariableCollection variableCollection : variables) {
      for (VariableSignature variable : variableCollection.getVariables()) {
        values.add(variable.toString());
      }
    }
    return values.toArray(new String[values.size()]);
  }

  public boolean containsVariable(VariableId variable) {
    Preconditions.checkNotNull(variable);
    for (VariableCollection variableCollection : variables) {
      // Unlike add, get and remove, this checks every collection of the domain, not only the
      // first.
      if ((variableCollection.getDomain() == variable.getDomain()) && variableCollection.contains(variable.getName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Add a variable to the VariableCollection corresponding to the domain of the given variable. If no such collection exists, create a new VariableCollection.
   * 
   * @return true if add succeeded, false otherwise
   */
  public boolean addVariable(VariableId variable) {
    Preconditions.checkNotNull(variable);

    for (VariableCollection variableCollection : variables) {
      // Only the first collection with a matching domain is used. Its result is returned even when
      // false, so a second collection is never made for a domain that already has one.
      if (variableCollection.getDomain() == variable.getDomain()) {
        return variableCollection.addVariable(variable);
      }
    }

    VariableCollection newCollection = new VariableCollection(variable.getDomain());
    // New domains go at the end, so existing collections keep their position.
    variables = ArrayUtils.add(variables, newCollection);
    return newCollection.addVariable(variable);
  }

  /**
   * Get the VariableSignature in the VariablePool with the same VariableId.
   */
  public VariableSignature getVariable(VariableId variable){
    Preconditions.checkNotNull(variable);

    for (VariableCollection variableCollection : variables) {
      if (variableCollection.getDomain() == variable.getDomain()) {
        // Null when no collection has this domain, otherwise whatever the first matching
        // collection returns.
        return variableCollection.getVariable(variable.getName()) ;
      }
    }
    return null;
  }

  public boolean removeVariable(VariableId variable) {
    Preconditions.checkNotNull(variable);
    for (VariableCollection variableCollection : variables) {
      if (variableCollection.getDomain() == variable.getDomain()) {
        return variableCollection.removeVariable(variable.getName());
      }
    }
    return false;
  }

  /**
   * Converts VariableCollections in the following format:
   * 
   * <pre>
   *    <code>
   * {
   *    "ri" : [ { "value": "ri!variableName", "title": "variableName" } ],
   *    "local" : [ { "value": "local!variableName2", "title": "variableName2" } ],
   * }
   *    </code>
   * </pre>
   * 
   * @return Value<Dictionary> in above format
   */
  public Value<Dictionary> toBindingsDictionary() {
    FluentDictionary bindings = FluentDictionary.create();
    for (VariableCollection variableCollection : variables) {
      // There is one key per collection, in pool order. An empty pool puts nothing.
      bindings.put(variableCollection.getDomain().getDomainName(), variableCollection.toDictionaryListValue());
    }
    return bindings.toValue();
  }
}
