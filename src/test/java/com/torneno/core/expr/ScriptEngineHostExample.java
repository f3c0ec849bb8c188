package com.torneno.core.expr;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * A host of the expression language: it finds the engine through javax.script and prints the
 * value of each expression given on the command line, or the error that evaluating it raised.
 */
public final class ScriptEngineHostExample {

  private ScriptEngineHostExample() {
  }

  public static void main(String[] args) throws Exception {
    ScriptEngine engine = new ScriptEngineManager().getEngineByName("appianscript");
    for (String expression : args) {
      try {
        System.out.println(expression + " = " + engine.eval(expression));
      } catch (RuntimeException e) {
        System.out.println(expression + " : " + e.getMessage());
      }
    }
  }
}
