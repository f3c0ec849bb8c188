package com.torneno.core.expr.rule;

/**
 * Where a rule was loaded from, as shown in the rule's description.
 */
public enum RuleLoadedFrom {
  UNSET("unset"),
  LAMBDA("lambda"),
  FILE_SYSTEM("file system"),
  PLUGIN("plugin");

  private final String loadLocation;

  RuleLoadedFrom(String loadLocation) {
    this.loadLocation = loadLocation;
  }

  public String getLoadLocation() {
    return loadLocation;
  }
}
