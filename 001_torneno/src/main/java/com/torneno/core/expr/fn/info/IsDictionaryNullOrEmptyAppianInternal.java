/*
 * Checks a single DICTIONARY argument in two stages. First the whole value goes through
 * IsNullOrEmpty, then each stored Variant is checked in turn, stopping at the first one that is
 * neither null nor empty. A dictionary whose values collection is empty passes the loop untouched
 * and yields true.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Collection;

/**
 * Return true if the dictionary is null or empty or all of its values are null or empty, false otherwise.
 */
public class IsDictionaryNullOrEmptyAppianInternal extends PublicFunction {
  public static final String FN_NAME = "isDictionaryNullOrEmpty_appian_internal";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  @Override
  public Value eval(EvalPath scriptPath, Value[] params, AppianScriptContext asc) {
    check(params, 1, 1);

    Value<?> val = params[0];
    Type valType = val.getType();

    // The type must equal DICTIONARY exactly. Any other type throws IllegalArgumentException
    // naming the received type, rather than returning false.
    if (!Type.DICTIONARY.equals(valType)) {
      throw new IllegalArgumentException("Only a dictionary argument is allowed. Received a " + valType.getTypeName());
    }
    // This runs before the cast and the loop, so a value already judged null or empty is never
    // iterated.
    if (IsNullOrEmpty.isNullOrEmpty(val)) {
      return Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE);
    }

    Dictionary dict = ((Dictionary)val.getValue());
    Collection<Variant> dictValues = dict.values();
    // Returns false at the first value that is neither null nor empty. Only when every value
    // passes does the method reach the final true.
    for (Object obj : dictValues) {
      if (!IsNullOrEmpty.isNullOrEmpty((Variant)obj)) {
        return Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);
      }
    }
    return Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE);
  }
}
