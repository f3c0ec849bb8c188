package com.torneno.suiteapi.expression;

/**
 * A documented parameter of an expression function.
 */
public class FunctionParameter {

  private final String name;
  private final String description;

  public FunctionParameter(String name, String description) {
    this.name = name;
    this.description = description;
  }

  /** The name the parameter is passed by as a keyword. */
  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }
}
