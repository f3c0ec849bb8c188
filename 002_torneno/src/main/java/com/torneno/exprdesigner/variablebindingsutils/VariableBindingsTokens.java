package com.torneno.exprdesigner.variablebindingsutils;

import java.util.Collections;
import java.util.List;

/**
 * The tokens of a variable path or search term: the variable (with its domain prefix when one was
 * written) followed by its field and index tokens, plus the domain and the term after the domain.
 */
public final class VariableBindingsTokens {

  private final List<String> tokens;
  private final String domain;
  private final String termWithoutDomain;

  VariableBindingsTokens(List<String> tokens, String domain, String termWithoutDomain) {
    this.tokens = Collections.unmodifiableList(tokens);
    this.domain = domain;
    this.termWithoutDomain = termWithoutDomain;
  }

  public List<String> getTokens() {
    return tokens;
  }

  public String get(int index) {
    return tokens.get(index);
  }

  public int size() {
    return tokens.size();
  }

  /**
   * @return the domain name written before the "!", or null when there is none
   */
  public String getDomain() {
    return domain;
  }

  /**
   * @return the term after the first "!", or the whole term when there is no domain
   */
  public String getTermWithoutDomain() {
    return termWithoutDomain;
  }
}
