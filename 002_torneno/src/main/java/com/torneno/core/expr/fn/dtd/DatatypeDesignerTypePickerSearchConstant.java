/*
 * Exposes, as a zero-argument expression function, a fixed list of eight primitive types: boolean,
 * date, timestamp, double, encrypted text, integer, string and time. The list value is built once
 * when the class loads, and the same instance is returned on every call, between start and stop
 * calls on the body reevaluation metrics.
 */
package com.torneno.core.expr.fn.dtd;

import com.torneno.core.Constants;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.sail.ReevaluationMetrics;

import com.torneno.core.expr.exceptions.ScriptException;

public class DatatypeDesignerTypePickerSearchConstant extends Function implements Constants {
  private static final long serialVersionUID = 1L;

  public static final Id FUNCTION_ID = new Id(Domain.SYS, "datatypedesignertypepickersearchconstant");

  @Override
  public boolean supportsKeywords() {
    return false;
  }

  /**
   * Package-visible because XsdElementRecordAdapter also reads this array to build its set of type
   * ids allowed for primary keys.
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
  private static Value INCLUDE_IN_SEARCH_CONSTANT = Type.LIST_OF_TYPE.valueOf(PRIMITIVE_TYPES);

  @Override
  public Value eval(EvalPath evalPath, Value[] v, AppianScriptContext asc) throws ScriptException {
    ReevaluationMetrics.start(ReevaluationMetrics.Kind.BODY);
    check(v, 0, 0);

    try {
      return INCLUDE_IN_SEARCH_CONSTANT;
    } finally {
      ReevaluationMetrics.stop(ReevaluationMetrics.Kind.BODY);
    }
  }
}
