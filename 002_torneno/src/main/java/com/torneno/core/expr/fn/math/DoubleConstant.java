/*
 * A function with no arguments that returns one fixed double, wrapped once in the constructor.
 * eval runs check(p, 0) and returns that same Value object on every call. analyze reports it as a
 * StructureValue built from the constant.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureValue;

public class DoubleConstant extends Function {

  private Value constant; 
    
  public DoubleConstant(double constant) {
    this.constant = Type.DOUBLE.valueOf(constant);
  }
  
  @Override
  public Value eval(EvalPath evalPath, Value[] p, AppianScriptContext ctx)
      {
    check(p, 0);
    return constant;
  }

  @Override
  public Structure analyze(StructureBindings symtab, String[] kw,
      Structure... s) {
    return new StructureValue(constant);
  }
}
