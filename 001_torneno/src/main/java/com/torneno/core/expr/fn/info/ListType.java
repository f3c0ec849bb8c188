package com.torneno.core.expr.fn.info;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Returns the type id of the list of the given scalar type. The backwardsCompatible flag selects
 * legacy parameter checking for listtype.
 */
public class ListType extends PublicSignature {
  public static final String INTERNAL_FUNCTION_NAME = "listtype";
  public static final String FN_NAME = "listType";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  /**
   * Only integer ids, Type values and record type references are accepted. Each is cast to an
   * integer type id.
   */
  private static final Set<Type> validTypes = Collections
      .unmodifiableSet(new HashSet<>(Arrays.asList(Type.INTEGER, Type.TYPE, Type.RECORD_TYPE_REFERENCE)));
  
  // If true, we are calling the `listtype` backwards-compatible function.
  private final boolean backwardsCompatible;

  public ListType(boolean backwardsCompatible) {
    // The "real" type check is performed within this class, so the signature itself is kept flexible
    // to allow the legacy behavior of the function.
    super(Type.INTEGER, new Type[] { Type.INTEGER });
    this.backwardsCompatible = backwardsCompatible;
  }

  /**
   * Overridden to control exactly which inputs are allowed and how they are converted.
   */
  @Override
  protected Value checkParameterType(Value value, int index, AppianScriptContext context) throws ScriptException {
    if (backwardsCompatible) {
      // Legacy behavior: defer to the standard parameter check.
      return super.checkParameterType(value, index, context);
    }
    // Other input types are rejected here even if they could be cast to an integer.
    if (!validTypes.contains(value.getType())) {
      throw new ExpressionRuntimeException(ErrorCode.LIST_TYPE_ARGUMENT_TYPE_INVALID);
    }
    // Cast so op can always read an Integer from value[0].
    return Type.INTEGER.cast(value, context.getSession());
  }

  /**
   * Turns a scalar type id into the type id of the list of that type.
   * @param scalar whether each parameter is scalar
   * @param value  the parameter values
   * 
   * @return the type id number of List of whatever was put in as type id (except lists of lists are not allowed)
   */
  @Override
  public Value op(boolean[] scalar, Value[] value) {
    Integer typeId = (Integer) value[0].getValue();
    // A null id is reported as an invalid argument rather than as an unknown type.
    if (typeId == null) {
      throw new ExpressionRuntimeException(ErrorCode.LIST_TYPE_ARGUMENT_TYPE_INVALID);
    }
    try {
      Type type = Type.getType(typeId);
      // Lists of lists are not supported, so a list type id is refused.
      if (type.isListType()) {
        throw new ExpressionRuntimeException(ErrorCode.LIST_TYPE_ARGUMENT_CANNOT_BE_LIST);
      }
      return Type.INTEGER.valueOf(type.listOf().getTypeId().intValue());
    } catch (InvalidTypeException e) {
      // An unknown id surfaces as a not-found error that carries the offending id.
      throw new AppianRuntimeException(e, ErrorCode.TYPE_LIST_TYPE_NOT_FOUND, new Object[] { typeId });
    }
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
