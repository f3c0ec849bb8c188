package com.torneno.exprdesigner.variablesearch;

import com.torneno.exprdesigner.data.VariablePickerTypeFilter;
import com.torneno.exprdesigner.presentation.VariableCollection;

/**
 * Searches the variables of the domain the user typed ({@code local!ite}), given the collections
 * of that domain: a variable is found when its name starts with the term after the "!", so an
 * empty term lists the whole domain.
 */
public final class DomainSearch extends GeneralSearch {

  private DomainSearch(VariableCollection[] variableCollections, VariablePickerTypeFilter typeFilter) {
    super(variableCollections, typeFilter);
  }

  public static DomainSearch create(VariableCollection[] variableCollections, VariablePickerTypeFilter typeFilter) {
    return new DomainSearch(variableCollections, typeFilter);
  }

  @Override
  protected boolean nameMatches(String name, String term) {
    return name.startsWith(term);
  }
}
