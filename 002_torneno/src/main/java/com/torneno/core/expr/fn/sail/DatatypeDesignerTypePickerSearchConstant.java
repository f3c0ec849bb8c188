/*
 * Expression function that returns a fixed list of eight types as a list-of-type value. The list
 * is built once when the class is initialised. Each evaluation brackets its work with
 * ReevaluationMetrics start and stop calls for the BODY kind.
 */
package com.torneno.core.expr.fn.sail;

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

/**
 * Returns the fixed list of types included in the data type designer's type picker search.
 */
public class DatatypeDesignerTypePickerSearchConstant extends Function implements Constants {

  private static final long serialVersionUID = 1L;

  public static final Id FUNCTION_ID = new Id(Domain.SYS, "datatypedesignertypepickersearchconstant");

  @Override
  public boolean supportsKeywords() {
    return false;
  }

  /**
   * The array order is the order the types take in the returned list.
   */
  private static Type[] TYPES = new Type[] { Type.BOOLEAN, Type.DATE, Type.TIMESTAMP, Type.DOUBLE, Type.ENCRYPTED_TEXT, Type.INTEGER, Type.STRING, Type.TIME };
  /**
   * This must stay below TYPES, because static initialisers run in textual order and TYPES would
   * otherwise still be null here. Every call returns this same Value instance.
   */
  private static Value INCLUDE_IN_SEARCH_CONSTANT = Type.LIST_OF_TYPE.valueOf(TYPES);

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    ReevaluationMetrics.start(ReevaluationMetrics.Kind.BODY);
    check(value, 0, 0);
    // The finally block runs stop even if the return throws, so each start reached here is matched
    // by a stop.
    try {
      return INCLUDE_IN_SEARCH_CONSTANT; 
    } finally {
      ReevaluationMetrics.stop(ReevaluationMetrics.Kind.BODY);
    }
  }
}
