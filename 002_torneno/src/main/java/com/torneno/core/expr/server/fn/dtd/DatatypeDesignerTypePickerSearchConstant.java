/*
 * Zero-argument expression function that returns a fixed list-of-type value naming eight primitive
 * types for the data type designer's type picker search. The list value is built once when the
 * class loads. Every call returns that same value, with body re-evaluation metrics started before
 * and stopped in a finally block.
 */
package com.torneno.core.expr.server.fn.dtd;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.monitoring.ReevaluationMetrics;

public class DatatypeDesignerTypePickerSearchConstant extends Function implements Constants {

  private static final long serialVersionUID = 1L;
  public static final Id FUNCTION_ID = new Id(Domain.SYS,"datatypedesignertypepickersearchconstant");

  @Override
  public boolean supportsKeywords() {
    return false;
  }

  /**
   * The order here is the order of the returned list, so adding or moving a type changes every
   * caller's result.
   */
  static Type[] PRIMITIVE_TYPES = new Type[] {
    Type.BOOLEAN,
    Type.DATE,
    Type.TIMESTAMP,
    Type.DOUBLE,
    Type.ENCRYPTED_TEXT,
    Type.INTEGER,
    Type.STRING,
    Type.TIME
  };

  /**
   * Built once during class initialization from PRIMITIVE_TYPES.
   */
  private static Value INCLUDE_IN_SEARCH_CONSTANT = Type.LIST_OF_TYPE.valueOf(PRIMITIVE_TYPES);

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    EvaluationEnvironment.getReevaluationMetrics().start(ReevaluationMetrics.Kind.BODY);
    // Any call with arguments is rejected.
    check(value, 0, 0);

    try {
      return INCLUDE_IN_SEARCH_CONSTANT;
    } finally {
      EvaluationEnvironment.getReevaluationMetrics().stop(ReevaluationMetrics.Kind.BODY);
    }
  }
}
