/*
 * Merges a dictionary's fields into a dictionary or record found at an optional path inside a
 * target, then writes the result back with Data.update. The first argument is the source, the
 * second the target, and any further arguments form the path. If the value at the path is absent
 * or null, the source replaces it outright. Otherwise field names are combined case-insensitively
 * with source values winning, and the result is cast back to the record type when the target is a
 * record.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.core.Constants;
import com.torneno.core.Data;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.record.CastFieldAddressable;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;

import java.lang.reflect.Array;

public class MergeInto extends Function implements Constants {
  public static final String FN_NAME = "mergeinto_appian_internal";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  @Override
  public Value eval(EvalPath path, Value[] in, AppianScriptContext asc) {
    check(in, 2);
    // Arguments from the third on form the path, so with exactly two arguments the path array is
    // empty.
    Value[] dimensions = new Value[in.length - 2];
    System.arraycopy(in, 2, dimensions, 0, dimensions.length);
    Value mergeFromValue = in[0]; // Argument 1
    Value mergeIntoValue = in[1]; // Argument 2

    if (mergeFromValue.isNull()) {
      return mergeIntoValue;
    }

    if (mergeFromValue.getType().isListType()) { // An empty list merges nothing
      Object list = mergeFromValue.getValue();
      int length = Array.getLength(list);
      if (length == 0) {
        return mergeIntoValue;
      }
    }

    Value mergeIntoFieldValue = null;
    try {
      // Any failure during selection leaves mergeIntoFieldValue null, which sends control to the
      // plain update below.
      mergeIntoFieldValue = Data.select(mergeIntoValue, dimensions, null, asc);
    }
    catch (Exception e) {
      // Selection failed; treated as no existing value
    }
    // With nothing to merge into, the source replaces the value at the path, so the dictionary
    // checks below do not apply.
    if (mergeIntoFieldValue == null || mergeIntoFieldValue.isNull()) {
      return Data.update(mergeIntoValue, dimensions, mergeFromValue, asc);
    }

    /* mergeInto a non null value specified (i.e. the merge into value is not null, blank list, or index out of range */
    Object mergeFromObj = mergeFromValue.getValue();
    if (mergeFromObj instanceof Dictionary == false) {
      throw new ExpressionRuntimeException("Can only mergeinto from a dictionary");
    }
    Dictionary mergeFromDictionary = (Dictionary)mergeFromObj;

    Object mergeIntoObj = mergeIntoFieldValue.getValue();
    if (mergeIntoObj instanceof FieldAddressable == false) {
      throw new ExpressionRuntimeException("Can only mergeinto a dictionary or record");
    }
    FieldAddressable mergeIntoFieldAddressable = (FieldAddressable)mergeIntoObj;

    String[] mergeIntoFieldNames = mergeIntoFieldAddressable.getFieldKeys();
    String[] mergeFromFieldNames = mergeFromDictionary.getFieldKeys();
    int mergeIntoLength = mergeIntoFieldNames.length;
    int mergeFromLength = mergeFromFieldNames.length;

    // length starts as the sum of both key counts and drops by one for each target key also found
    // in the source. For example, target {a, B, c} with source {b, d} gives 5 - 1 = 4 fields.
    int length = mergeIntoLength + mergeFromLength;
    for (int i = 0; i < mergeIntoLength; i++) {
      String miField = mergeIntoFieldNames[i];
      for (int j = 0; j < mergeFromLength; j++) {
        String mfField = mergeFromFieldNames[j];
        /*
         * Comparisons against keys are case insensitive
         */
        if (miField.equalsIgnoreCase(mfField)) {
          // A null name marks the target field as overridden, so the copy loop skips it. The break
          // stops one target key from being counted twice.
          mergeIntoFieldNames[i] = null;
          length--;
          break;
        }
      }
    }

    String[] nameList = new String[length];
    Object[] valueList = new Object[length];
    int count = 0;

    // Surviving target fields come first in their original order, followed by all source fields.
    // In the example this gives a, c, b, d, where b takes the source's value and spelling.
    for (int i = 0; i < mergeIntoLength; i++) {
      String name = mergeIntoFieldNames[i];
      if (name != null) {
        nameList[count] = name;
        Object value = mergeIntoFieldAddressable.getAtIndex(i);
        // Only a Variant that itself holds a Variant loses one wrapper; a Variant around a plain
        // value is kept as is.
        if (value instanceof Variant) {
          // Only remove one level of variant wrapping
          Object unVariant = ((Variant)value).getValue();
          if (unVariant instanceof Variant) {
            value = unVariant;
          }
        }
        valueList[count] = value;
        count++;
      }
    }

    for (int i = 0; i < mergeFromLength; i++) {
      String name = mergeFromFieldNames[i];
      if (name != null) {
        nameList[count] = name;
        Object value = mergeFromDictionary.getAtIndex(i);
        if (value instanceof Variant) {
          // Only remove one level of variant wrapping
          Object unVariant = ((Variant)value).getValue();
          if (unVariant instanceof Variant) {
            value = unVariant;
          }
        }
        valueList[count] = value;
        count++;
      }
    }

    Dictionary merged = new Dictionary(nameList, valueList);

    // The merged dictionary takes the target's kind. A record target is cast back to its own type
    // through CastFieldAddressable.
    if (mergeIntoObj instanceof Dictionary) {
      mergeFromValue = Type.DICTIONARY.valueOf(merged);
    }
    else if (mergeIntoObj instanceof Record) {
      Record mergeIntoRecord = (Record)mergeIntoFieldAddressable;
      Type mergeIntoType = mergeIntoRecord.getType();
      mergeFromValue = mergeIntoType.valueOf(CastFieldAddressable.castFieldAddressable(mergeIntoType, Type.DICTIONARY, merged, asc, true));
    }
    else {
      throw new ExpressionRuntimeException("Can only mergeinto a dictionary or record");
    }

    return Data.update(mergeIntoValue, dimensions, mergeFromValue, asc);
  }
}
