/*
 * Combines two Values with the expression language's binary operators, the source value always
 * first. The five numeric methods evaluate a shared operator tree with the given session and turn
 * a ScriptException into a DataProtocolRuntimeException that keeps it as the cause. The two concat
 * methods instead evaluate in a freshly built top-level context with a new eval path, and do not
 * use the session.
 */
package com.torneno.core.expr;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.vector.AppendListAppianInternal;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolRuntimeException;
import com.torneno.core.expr.tree.Add;
import com.torneno.core.expr.tree.Cat;
import com.torneno.core.expr.tree.Div;
import com.torneno.core.expr.tree.Mul;
import com.torneno.core.expr.tree.Pow;
import com.torneno.core.expr.tree.Sub;

/**
 * Add, Subtract, Multiply, Divide, Power, and Concat Values
 */
public final class ValueArithmetic {
  /**
   * Shared message for every wrapped arithmetic failure; the original ScriptException travels as
   * the cause.
   */
  private static final String VALUE_ARITHMETIC_MESSAGE = "Invalid operands or operation";

  private ValueArithmetic() {
  }

  public static Value assignPlus(Value sourceOperand, Value operand, Session session) {
    Value value;
    try {
      value = Loader.ADD.eval(session, new Value[] {sourceOperand, operand});
    } catch (ScriptException e) {
      throw new DataProtocolRuntimeException(VALUE_ARITHMETIC_MESSAGE, e);
    }
    return value;
  }

  public static Value assignMinus(Value sourceOperand, Value operand, Session session) {
    Value value;
    try {
      // The source value is the left operand, so assignMinus with source 10 and operand 3 computes
      // 10 - 3, not 3 - 10.
      value = Loader.SUB.eval(session, new Value[] {sourceOperand, operand});
    } catch (ScriptException e) {
      throw new DataProtocolRuntimeException(VALUE_ARITHMETIC_MESSAGE, e);
    }
    return value;
  }

  public static Value assignMultiply(Value sourceOperand, Value operand, Session session) {
    Value value;
    try {
      value = Loader.MUL.eval(session, new Value[] {sourceOperand, operand});
    } catch (ScriptException e) {
      throw new DataProtocolRuntimeException(VALUE_ARITHMETIC_MESSAGE, e);
    }
    return value;
  }

  public static Value assignDivide(Value sourceOperand, Value operand, Session session) {
    Value value;
    try {
      // Example: assignDivide with source 6 and operand 3 evaluates 6 / 3.
      value = Loader.DIV.eval(session, new Value[] {sourceOperand, operand});
    } catch (ScriptException e) {
      throw new DataProtocolRuntimeException(VALUE_ARITHMETIC_MESSAGE, e);
    }
    return value;
  }

  public static Value assignPower(Value sourceOperand, Value operand, Session session) {
    Value value;
    try {
      value = Loader.POW.eval(session, new Value[] {sourceOperand, operand});
    } catch (ScriptException e) {
      throw new DataProtocolRuntimeException(VALUE_ARITHMETIC_MESSAGE, e);
    }
    return value;
  }

  public static Value assignConcatString(Value sourceOperand, Value operand, Session session) {
    // Builds a new eval path and top-level context on every call; no ScriptException is caught
    // here, unlike the numeric methods.
    return Loader.CAT.eval(EvalPath.init(), AppianScriptContextBuilder.init().buildTop(), new Value[] {sourceOperand, operand});
  }

  public static Value assignConcatArray(Value sourceOperand, Value operand, Session session) {
    // This call takes the values before the context, the reverse of the Cat call above.
    return Loader.APPEND.eval(EvalPath.init(), new Value[] {sourceOperand, operand}, AppianScriptContextBuilder.init().buildTop());
  }

  // Holder class so the operator trees are created only on first use
  private static class Loader {
    /**
     * Each operator tree is built once from its source text and reused by every call.
     */
    private static final Add ADD = new Add(new TokenText("+:"));
    private static final Sub SUB = new Sub(new TokenText("-:"));
    private static final Mul MUL = new Mul(new TokenText("*:"));
    private static final Div DIV = new Div(new TokenText("/:"));
    private static final Pow POW = new Pow(new TokenText("^:"));
    /**
     * Cat is built with no source token.
     */
    private static final Cat CAT = new Cat(null);
    private static final AppendListAppianInternal APPEND = new AppendListAppianInternal();
  }
}
