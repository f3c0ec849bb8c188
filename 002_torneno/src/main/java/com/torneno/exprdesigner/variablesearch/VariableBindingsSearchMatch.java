package com.torneno.exprdesigner.variablesearch;

import java.util.Objects;

/**
 * A variable or field path found by a variable bindings search: the expression to insert (the
 * identifier) and the text to show (the label), each with or without the domain prefix. Matches
 * sort by label, ignoring case, then by identifier.
 */
public final class VariableBindingsSearchMatch implements Comparable<VariableBindingsSearchMatch> {

  private final String domainPrefix;
  private final String identifier;
  private final String label;

  /**
   * @param domainPrefix the domain and "!", e.g. "ri!"; empty when there is none
   * @param identifier the path as written in an expression, without the domain
   * @param label the path for display, without the domain
   */
  public VariableBindingsSearchMatch(String domainPrefix, String identifier, String label) {
    this.domainPrefix = domainPrefix == null ? "" : domainPrefix;
    this.identifier = identifier;
    this.label = label;
  }

  public String getIdentifier(boolean excludeDomain) {
    return excludeDomain ? identifier : domainPrefix + identifier;
  }

  public String getLabel(boolean excludeDomain) {
    return excludeDomain ? label : domainPrefix + label;
  }

  @Override
  public int compareTo(VariableBindingsSearchMatch other) {
    int byLabel = getLabel(false).compareToIgnoreCase(other.getLabel(false));
    if (byLabel != 0) {
      return byLabel;
    }
    return getIdentifier(false).compareTo(other.getIdentifier(false));
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof VariableBindingsSearchMatch)) {
      return false;
    }
    VariableBindingsSearchMatch other = (VariableBindingsSearchMatch) obj;
    return domainPrefix.equals(other.domainPrefix) && identifier.equals(other.identifier) && label.equals(other.label);
  }

  @Override
  public int hashCode() {
    return Objects.hash(domainPrefix, identifier, label);
  }
}
