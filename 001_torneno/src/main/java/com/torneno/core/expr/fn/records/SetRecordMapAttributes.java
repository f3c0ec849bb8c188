/*
 * Implements a system function that takes a record map and a map of hidden attributes and returns
 * a new RecordMap built from both. The first argument is unwrapped from any variant, and the
 * result keeps the unwrapped value's type. Anything that is not a RecordMap is rejected with an
 * IllegalArgumentException.
 */
package com.torneno.core.expr.fn.records;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.RecordMap;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Sets the hidden fields of a RecordMap
 */
public class SetRecordMapAttributes extends Function {

  public static final String FN_NAME = "setRecordMapAttributes";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private static final String[] KEYWORDS = new String[] { "recordMap", "hiddenAttributes" };

  public SetRecordMapAttributes() {
    setKeywords(KEYWORDS);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 2, 2);

    // Unwrapping first lets a record map held inside a variant still pass the instanceof check
    // below.
    Value recordMap = Devariant.devariant(value[0]);
    Object recordMapObj = recordMap.getValue();
    // This cast runs before the RecordMap check, so a bad second argument fails here first.
    ImmutableDictionary hiddenAttributes = Type.MAP.castStorage(value[1], context);

    if (recordMapObj instanceof RecordMap) {
      // Builds a new RecordMap from the existing one and the attributes rather than changing the
      // input value.
      return recordMap.getType().valueOf(new RecordMap((RecordMap) recordMapObj, hiddenAttributes));
    }

    // The message reports the types as passed in, before unwrapping.
    throw new IllegalArgumentException("Requires a RecordMap Proxy DataType and Map, but received a "
        + value[0].getType() + " and " + value[1].getType());
  }
}
