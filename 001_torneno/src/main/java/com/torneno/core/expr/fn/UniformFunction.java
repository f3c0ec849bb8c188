package com.torneno.core.expr.fn;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureType;
import com.torneno.core.structure.StructureTypes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dynamic uniform function whose parameters are fixed at construction.
 */
public abstract class UniformFunction<S, T> extends DynamicUniformFunction<S, T> {
  private static final Logger LOG = LoggerFactory.getLogger(UniformFunction.class);

  private final UniformFunctionParameters args;

  /**
   * Builds the single parameter set used by every later eval and analyze call.
   */
  public UniformFunction(boolean nullCheck, Type scalarType, Type listType, Type returnType, Type returnListType, T returnValueForNullArguments) {
    this.args = new UniformFunctionParameters(nullCheck, scalarType, listType, returnType, returnListType, returnValueForNullArguments);
  }

  /**
   * Same as the other constructor, with null as the value for null arguments.
   */
  public UniformFunction(boolean nullCheck, Type scalarType, Type listType, Type returnType, Type returnListType) {
    this.args = new UniformFunctionParameters(nullCheck, scalarType, listType, returnType, returnListType, null);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    return eval1(evalPath, value, context, args);
  }

  @Override
  protected boolean isNullCheckOutput(UniformFunctionParameters arg) {
    return arg.isNullCheck();
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) throws ScriptException {
    // A non-null result from literal analysis takes priority over the type-based prediction below.
    Structure result = analyzeLiteral(bindings, keywords, body);
    if (result != null) {
      return result;
    }

    // When the scalar and list return types are equal, the result type is known whatever the
    // arguments' shapes.
    if (args.getReturnType().equals(args.getReturnListType())) {
      return new StructureType(args.getReturnType());
    } else if (body.length > 1) {
      return new StructureType(args.getReturnListType());
    } else {
      // Assumes at least one argument here. A single argument that may be a list and may be a
      // scalar gives both return types, and one that can be neither gives unknown.
      boolean list = body[0].isEverList();
      boolean scalar = body[0].isEverScalar();

      if (list && scalar) {
        return new StructureTypes(args.getReturnType(), args.getReturnListType());
      } else if (list) {
        return new StructureType(args.getReturnListType());
      } else if (scalar) {
        return new StructureType(args.getReturnType());
      } else {
        return Structure.unknown();
      }
    }
  }

  public UniformFunctionParameters getArgs() {
    return args;
  }
}
