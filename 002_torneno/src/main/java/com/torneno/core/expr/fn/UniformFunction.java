package com.torneno.core.expr.fn;

import com.torneno.core.Constants;
import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureType;
import com.torneno.core.structure.StructureTypes;

import org.apache.log4j.Logger;

/**
 * UniformFunction is a standard implementation of a function applied uniformly
 * to scalar and list arguments with fixed argument and return types
 *
 * @param <S> the argument element type
 * @param <T> the result element type
 */
public abstract class UniformFunction<S, T> extends DynamicUniformFunction<S, T> implements Constants {
  private static final Logger LOG = Logger.getLogger(UniformFunction.class);
  /**
   * Fixed at construction, so every eval reuses the same types, unlike subclasses that choose them
   * per call.
   */
  private final UniformFunctionParameters args;

  public UniformFunction(boolean nullCheck, Type scalarType, Type listType,
                         Type returnType, Type returnListType, T returnValueForNullArguments) {
    args = new UniformFunctionParameters(nullCheck, scalarType,
            listType, returnType, returnListType, returnValueForNullArguments);
  }

  /**
   * Same as the six-argument form, with no value for null arguments.
   */
  public UniformFunction(boolean nullCheck, Type scalarType, Type listType,
                         Type returnType, Type returnListType) {
    args = new UniformFunctionParameters(nullCheck, scalarType,
            listType, returnType, returnListType, null);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    return eval1(evalPath, value, context, args);
  }


  @Override
  protected boolean isNullCheckOutput(UniformFunctionParameters arg) {
    // Output null checking follows the flag given to the constructor.
    return arg.isNullCheck();
  }


  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords,
                           Structure... body) throws ScriptException {
    // A result from literal analysis takes precedence over the type-based rules below.
    Structure result = analyzeLiteral(bindings, keywords, body);
    if(null != result) {
      return result;
    }
    // A condensing function always returns a scalar; several arguments give a list;
    // a single argument gives a scalar, a list or either, following its own structure.
    if (args.getReturnType().equals(args.getReturnListType())) {
      return new StructureType(args.getReturnType());
    }
    if (body.length > 1) {
      return new StructureType(args.getReturnListType());
    }
    // Reaching this point requires at least one argument.
    boolean list = body[0].isEverList();
    boolean scalar = body[0].isEverScalar();
    if (list && scalar) {
      return new StructureTypes(args.getReturnType(), args.getReturnListType());
    } else if (list) {
      return new StructureType(args.getReturnListType());
    } else if (scalar) {
      return new StructureType(args.getReturnType());
    }
    // The argument is known as neither list nor scalar, so the result structure stays unknown.
    return Structure.unknown();
  }

  public UniformFunctionParameters getArgs() {
    return args;
  }
}
