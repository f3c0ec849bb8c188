package com.torneno.core.expr;

/**
 * One substitution made while evaluating with mocks or spies: the id of the function or rule that
 * is replaced, and the deferred definition that replaces it (none for a spy, which keeps the
 * original).
 */
public final class SubstitutionConfig {

  private final Id id;
  private final Tree substituteDefinition;

  public SubstitutionConfig(Id id) {
    this(id, null);
  }

  public SubstitutionConfig(Id id, Tree substituteDefinition) {
    this.id = id;
    this.substituteDefinition = substituteDefinition;
  }

  public Id getId() {
    return id;
  }

  public Tree getSubstituteDefinition() {
    return substituteDefinition;
  }

  @Override
  public String toString() {
    return "SubstitutionConfig[" + id + "]";
  }
}
