package com.torneno.core.expr.fn.text;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.PublicUniformFunction;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

/**
 * <b>ToString</b> returns its text argument unchanged; the conversion to text
 * happens when the argument is cast to the function's parameter type.
 */
public class ToString extends PublicUniformFunction {
  public static final String FN_NAME = "tostring";
  
  public ToString() {
    // Return and parameter types are all STRING, so the argument arrives already converted to
    // text.
    super(false, Type.STRING,
        Type.STRING,
        Type.STRING,
        Type.STRING
    );
  }

  @Override
  public Value evalScalar(Value v, AppianScriptContext vc, UniformFunctionParameters p) {
    // No work is done here, so a scalar stays scalar and a list keeps its list shape.
    return v;
  }

  @Override
  public Value evalList(Value v, AppianScriptContext vc, UniformFunctionParameters p) {
    return v;
  }

  @Override public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
