package com.torneno.suiteapi.expression;

/**
 * A documented expression function: its domain, its name and its parameters in order.
 */
public class Function {

  private final String domain;
  private final String name;
  private final String description;
  private final FunctionParameter[] functionParameters;

  public Function(String domain, String name, String description, FunctionParameter[] functionParameters) {
    this.domain = domain;
    this.name = name;
    this.description = description;
    this.functionParameters = functionParameters;
  }

  /** The domain the function is called in, such as "fn"; null for the default domain. */
  public String getDomain() {
    return domain;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public FunctionParameter[] getFunctionParameters() {
    return functionParameters;
  }
}
