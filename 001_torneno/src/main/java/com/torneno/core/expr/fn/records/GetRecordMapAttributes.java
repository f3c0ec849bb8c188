/*
 * Implements a one-argument system-domain expression function that returns the hidden attributes
 * of RecordMap values. The argument is first unwrapped with Devariant. A single RecordMap yields
 * one map value, and an array of RecordMaps yields a list of maps in the same order. Anything else
 * throws IllegalArgumentException.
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

import java.util.Arrays;

/**
 * Returns reserved attributes for a RecordMap object.
 */
public class GetRecordMapAttributes extends Function {
  public static final String FN_NAME = "getRecordMapAttributes";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private static final String[] KEYWORDS = new String[]{"recordMap"};

  public GetRecordMapAttributes() {
    // Registers KEYWORDS, whose one entry, recordMap, lines up with the one argument that check
    // allows.
    this.setKeywords(KEYWORDS);
  }


  /**
   * @return A dictionary of all hidden attributes
   * @throws ScriptException
   */
  @Override
  public Value eval(final EvalPath evalPath, final Value[] args, final AppianScriptContext asc) throws ScriptException {
    check (args, 1, 1);

    // Devariant is applied first, so a RecordMap held inside a variant is still found by the
    // instanceof checks below.
    Object recordMapObj = Devariant.devariant(args[0]).getValue();

    if (recordMapObj instanceof RecordMap) {
      RecordMap map = (RecordMap) recordMapObj;
      ImmutableDictionary hiddenAttributes = map.getHiddenAttributes();
      return Type.MAP.valueOf(hiddenAttributes);

    } else if (recordMapObj instanceof RecordMap[]) {
      RecordMap[] maps = (RecordMap[]) recordMapObj;
      // Each element is dereferenced to call getHiddenAttributes, so every array element must be
      // non-null; output order matches input order.
      ImmutableDictionary[] attrArray = Arrays.stream(maps).map(rm -> rm.getHiddenAttributes()).toArray(ImmutableDictionary[]::new);
      return Type.LIST_OF_MAP.valueOf(attrArray);

    } else {
      // The message reports the type of the original argument before devariant, so a variant
      // wrapping some other type is reported as the variant type.
      throw  new IllegalArgumentException("Requires a RecordMap Proxy DataType, but received a "+ args[0].getType());
    }
  }
}
