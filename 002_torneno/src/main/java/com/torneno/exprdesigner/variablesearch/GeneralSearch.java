/*
 * Finds variables by name across all the given collections. The first token and each variable name
 * are lower-cased with Locale.ROOT, and a variable is kept when nameMatches holds and the type
 * filter either accepts its type or can look inside it. The TreeSet gives sorted results and drops
 * matches that compare equal. Subclasses change only nameMatches, as DomainSearch does with a
 * prefix test.
 */
package com.torneno.exprdesigner.variablesearch;

import com.torneno.exprdesigner.data.VariablePickerTypeFilter;
import com.torneno.exprdesigner.data.VariableSignature;
import com.torneno.exprdesigner.presentation.VariableCollection;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Searches every variable of the bindings whose name holds the typed term, ignoring case. Only
 * variables the type filter accepts, or whose fields it might accept, are found.
 */
public class GeneralSearch implements PerformsVariableBindingsSearch {

  private static final String DOMAIN_SEPARATOR = "!";

  private final VariableCollection[] variableCollections;
  private final VariablePickerTypeFilter typeFilter;

  protected GeneralSearch(VariableCollection[] variableCollections, VariablePickerTypeFilter typeFilter) {
    this.variableCollections = variableCollections;
    this.typeFilter = typeFilter;
  }

  public static GeneralSearch create(VariableCollection[] variableCollections, VariablePickerTypeFilter typeFilter) {
    return new GeneralSearch(variableCollections, typeFilter);
  }

  @Override
  public Set<VariableBindingsSearchMatch> getMatches(List<String> tokens) {
    // With no tokens the term is empty, and since every name contains "" each variable the filter
    // passes is found.
    String term = tokens.isEmpty() ? "" : tokens.get(0).toLowerCase(Locale.ROOT);
    Set<VariableBindingsSearchMatch> matches = new TreeSet<>();
    for (VariableCollection collection : variableCollections) {
      for (VariableSignature variable : collection.getVariables()) {
        if (nameMatches(variable.getName().toLowerCase(Locale.ROOT), term)
            && (typeFilter.accepts(variable.getType()) || typeFilter.canLookInside(variable.getType()))) {
          // A match carries the domain prefix, the name as written in expressions, and the plain
          // name.
          matches.add(new VariableBindingsSearchMatch(domainPrefix(variable), variable.getExpressionableName(), variable.getName()));
        }
      }
    }
    return matches;
  }

  /**
   * @param name the lower-case variable name
   * @param term the lower-case term
   */
  protected boolean nameMatches(String name, String term) {
    return name.contains(term);
  }

  /**
   * A domain named "local" gives "local!"; a missing domain or domain name gives "".
   */
  static String domainPrefix(VariableSignature variable) {
    if (variable.getDomain() == null || variable.getDomain().getDomainName() == null) {
      return "";
    }
    return variable.getDomain().getDomainName() + DOMAIN_SEPARATOR;
  }
}
