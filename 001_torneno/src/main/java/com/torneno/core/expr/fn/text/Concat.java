package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicUniformFunction;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureType;

import java.util.Set;

/**
 * Concatenates text strings, which is useful when you have an unknown number of strings:
 * <pre>
 * concat({"a","b"})
 * </pre>
 */
public class Concat extends PublicUniformFunction<String, String> {

  public static final String FN_NAME = "concat";
  // optional text placed before and after the concatenated result
  private String open;
  private String close;

  public Concat() {
    this(null, null);
  }

  /**
   * Concat("[", "]") on {"a", null, "b"} gives "[ab]". Null open or close adds nothing.
   */
  public Concat(String open, String close) {
    super(false, Type.STRING, Type.LIST_OF_STRING, Type.STRING, Type.STRING);
    this.open = open;
    this.close = close;
  }

  /**
   * A scalar is concatenated as a list of that one string, so open and close are applied to it too.
   */
  @Override
  public Value evalScalar(Value value, AppianScriptContext context,
      UniformFunctionParameters args) {
    return evalList(Type.LIST_OF_STRING.valueOf(new String[] {(String) value.getValue()}), context, args);
  }

  @Override
  public Value evalList(Value value, AppianScriptContext context, UniformFunctionParameters args) {
    // A null list is treated as empty, so the result is just open plus close, or "".
    Object[] strings = (Object[]) value.getValue();
    if (strings == null) {
      strings = new String[0];
    }
    StringBuilder sb = new StringBuilder();
    if (open != null) {
      sb.append(open);
    }
    for (Object string : strings) {
      // allow array members to be null - resolving to empty strings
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
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body)
      throws ScriptException {
    // A structure from analyzeLiteral takes precedence. Otherwise the result is typed as a single
    // string.
    Structure result = analyzeLiteral(bindings, keywords, body);
    if (result != null)
      return result;
    return new StructureType(Type.STRING);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
