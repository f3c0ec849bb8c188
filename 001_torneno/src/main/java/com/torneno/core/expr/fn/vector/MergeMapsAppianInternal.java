/*
 * Merges two map values into one immutable map through MapMerger and returns the result typed as a
 * map. An optional third argument turns on list overriding.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.core.data.AbstractAppianMap;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.MapMerger;

public class MergeMapsAppianInternal extends PublicFunction {
  public static final String FN_NAME = "mergeMaps_appian_internal";

  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  @Override
  @SuppressWarnings("unchecked")
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext scriptContext) throws ScriptException {
    check(value, 2, 3);
    // These casts are unchecked, so an argument whose value is not a map fails here with a
    // ClassCastException.
    AbstractAppianMap<? extends Value> lhs = (AbstractAppianMap<? extends Value>) value[0].getValue();
    AbstractAppianMap<? extends Value> rhs = (AbstractAppianMap<? extends Value>) value[1].getValue();
    boolean overrideLists = false;

    // Boolean.valueOf is true only for the text "true" ignoring case, so any other text form of
    // the third argument leaves overrideLists false.
    if (value.length == 3 && Boolean.valueOf(value[2].toString())) {
      overrideLists = true;
    }

    ImmutableDictionary result = MapMerger.merge(lhs, rhs, overrideLists);
    return Type.MAP.valueOf(result);
  }
}
