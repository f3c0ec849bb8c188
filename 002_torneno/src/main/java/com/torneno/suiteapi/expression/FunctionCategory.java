package com.torneno.suiteapi.expression;

/**
 * A named group of documented expression functions, such as the text functions.
 */
public class FunctionCategory {

  private final String name;
  private final Function[] functions;

  public FunctionCategory(String name, Function[] functions) {
    this.name = name;
    this.functions = functions;
  }

  public String getName() {
    return name;
  }

  public Function[] getFunctions() {
    return functions;
  }
}
