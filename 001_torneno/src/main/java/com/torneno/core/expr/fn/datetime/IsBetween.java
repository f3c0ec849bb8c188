package com.torneno.core.expr.fn.datetime;

import com.torneno.core.Constants;
import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Set;

/**
 * isBetween determines whether a date or timestamp is between two other date and timestamp values.
 *
 * <b>Parameter:</b>
 * <li> The value to be tested can be a <code>Date</code> or <code>Timestamp</code>.
 * <li> Within Expression, you can specify this type by saying: <code>Type.TIMESTAMP</code>
 * <li> The lower bound parameter can be a <code>Date</code> or <code>Timestamp</code>.
 * <li> Within Expression, you can specify this type by saying: <code>Type.TIMESTAMP</code>
 * <li> The upper bound parameter can be a <code>Date</code> or <code>Timestamp</code>.
 * <li> Within Expression, you can specify this type by saying: <code>Type.TIMESTAMP</code>
 *
 * <b>Usage:</b>
 * and(isBetween(date("2005-04-14"),date("2005-04-01"), date("2005-04-20")))
 * true
 *
 */

public class IsBetween extends PublicSignature {
  public static final String FN_NAME = "isBetween";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  /**
   * This order fixes the argument positions: value, lowerLimit, upperLimit.
   */
  private static final String[] KEYWORDS = new String[] { "value", "lowerLimit", "upperLimit" };


  public IsBetween() {
    super(Type.BOOLEAN, false, new Type[]{ Type.TIMESTAMP, Type.TIMESTAMP, Type.TIMESTAMP });
    setDefaultParameters(null, null, null);
    setKeywords(KEYWORDS);
  }

  @Override
  protected Value op(boolean[] scalar, Value[] param, AppianScriptContext context) {
    // Exactly three arguments are required.
    check(param, KEYWORDS.length, KEYWORDS.length);

    // All three arguments are cast to TIMESTAMP storage, so dates and timestamps are compared as
    // timestamp Doubles.
    Double value = Type.TIMESTAMP.castStorage(param[0], context.getSession());
    Double start = Type.TIMESTAMP.castStorage(param[1], context.getSession());
    Double end = Type.TIMESTAMP.castStorage(param[2], context.getSession());

    if ( null!=value && null!=start && null!=end ) {
      // The limits must be strictly increasing, and equal limits throw as well.
      if ( start >= end ) throw new AppianRuntimeException(ErrorCode.INVALID_START_VALUE);
      // Both limits are exclusive, so a value equal to either limit gives false.
      return value > start && value < end ? Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE) : Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);
    }

    // If any argument is null, the result is false, not null.
    return Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);
  }

  @Override
  public Structure analyze( StructureBindings b, String[] keywords, Structure... param ) {
    return new StructureTypes(Type.BOOLEAN, Type.LIST_OF_BOOLEAN);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
