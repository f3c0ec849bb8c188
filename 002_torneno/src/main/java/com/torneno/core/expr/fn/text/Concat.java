/*
 * Joins a list of strings into one string, optionally wrapped in fixed opening and closing text
 * chosen at construction. evalList does the joining, evalScalar hands a single string back
 * unchanged, and analyze returns a literal's own structure when analyzeLiteral finds one.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.UniformFunction;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureType;

public class Concat extends UniformFunction<String, String> {

  /**
   * Either may be null, meaning nothing is added on that side; the char constructors turn one
   * character into a one-character string.
   */
  private String open;
  private String close;

  public Concat() {
    this((String) null, (String) null);
  }

  public Concat(String open) {
    this(open, (String) null);
  }

  public Concat(String open, String close) {
    super(false, Type.STRING, Type.LIST_OF_STRING, Type.STRING, Type.STRING);
    this.open = open;
    this.close = close;
  }

  public Concat(char open) {
    this(new String(new char[] { open }), (String) null);
  }

  public Concat(char open, char close) {
    this(new String(new char[] { open }), new String(new char[] { close }));
  }

  @Override
  public Value evalScalar(Value value, AppianScriptContext context, UniformFunctionParameters args) {
    return value;
  }

  @Override
  public Value evalList(Value value, AppianScriptContext context, UniformFunctionParameters args) {
    // A null list is treated as empty, so the result is just open plus close, for example "[]"
    // with the '[' and ']' constructor.
    Object[] strings = (Object[]) value.getValue();
    if (strings == null) {
      strings = new String[0];
    }
    StringBuilder sb = new StringBuilder();
    if (open != null) {
      sb.append(open);
    }
    for (Object string : strings) {
      // Null elements are skipped, so ["a", null, "b"] with '[' and ']' gives "[ab]".
      if (string != null) {
        sb.append((String) string);
      }
    }
    if (close != null) {
      sb.append(close);
    }
    return Type.STRING.valueOf(sb.toString());
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) throws ScriptException {
    // check if literal string and return it as a single
    Structure result = analyzeLiteral(bindings, keywords, body);
    if (result != null) {
      return result;
    }
    return new StructureType(Type.STRING);
  }

}
