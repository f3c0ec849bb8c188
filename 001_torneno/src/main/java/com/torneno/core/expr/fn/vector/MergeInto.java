/*
 * Merges a dictionary into the dictionary or record found at an index path inside a target value,
 * and returns the target with that slot replaced. It first selects the value now at the path; if
 * that value is absent or null, the merge value is written there as it is. Otherwise keys from
 * both sides are combined, and a merge key replaces any target key that matches it ignoring case.
 * The result is cast back to the record's type when the slot held a record.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.core.Data;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.KeysOptimized;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.record.CastFieldAddressable;

public class MergeInto extends PublicFunction {
  public static final String FN_NAME = "mergeinto_appian_internal";

  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {

    // Minimum 2 parameters: New value and location
    // Remainder are indices
    check(value, 2);

    // Grab the indices
    Value[] idx = new Value[value.length - 2];
    // Arguments after the first two form the index path, used for both the select and the update.
    System.arraycopy(value, 2, idx, 0, idx.length);

    Value merge = value[0];
    Value target = value[1];

    // A null merge value leaves the target untouched.
    if (merge.isNull())
      return target;

    // An empty list has nothing to merge
    if (merge.getType().isListType() && merge.getLength() == 0)
      return target;

    Value previous = null;

    // Any failure to select is treated like an empty slot, so the merge value is then written
    // directly.
    try {
      previous = Data.select(target, idx, null, context);
    } catch (Exception ex) {
      previous = null;
    }

    if (previous == null || previous.isNull())
      return Data.update(target, idx, merge, context);

    Object mergeFromObject = merge.getValue();
    // This check runs only once an existing value is found; when the slot is empty, a
    // non-dictionary merge value is written without it.
    if (!(mergeFromObject instanceof Dictionary))
      throw new ExpressionRuntimeException("Can only mergeinto from a dictionary");

    Dictionary mergeFrom = (Dictionary) mergeFromObject;

    Object mergeIntoObject = previous.getValue();
    if (!(mergeIntoObject instanceof FieldAddressable))
      throw new ExpressionRuntimeException("Can only mergeinto a dictionary or record");
    FieldAddressable mergeInto = (FieldAddressable) mergeIntoObject;

    // Colliding target keys are marked by setting their entries to null, and the copy loop below
    // skips those entries.
    String[] mergeIntoKeys = mergeInto.keys().getKeys();
    KeysOptimized mergeFromKeys = mergeFrom.keys();

    int mergeIntoKeysLength = mergeIntoKeys.length;
    int mergeFromKeysLength = mergeFromKeys.size();
    int totalCount = mergeIntoKeysLength + mergeFromKeysLength;

    // Do we have any collisions?
    for (int i = 0; i < mergeIntoKeysLength; i++) {
      String mergeIntoKey = mergeIntoKeys[i];

      for (int j = 0; j < mergeFromKeysLength; j++) {
        if (mergeIntoKey.equalsIgnoreCase(mergeFromKeys.get(j))) {
          // Remove the collision
          mergeIntoKeys[i] = null;
          totalCount--;
          break;
        }
      }
    }

    // Construct resulting arrays
    String keys[] = new String[totalCount];
    Object values[] = new Object[totalCount];

    int index = 0;
    // Surviving target keys come first in their original order, then all merge keys follow, so
    // keys and values stay aligned by index.
    for (int i = 0; i < mergeIntoKeysLength; i++) {
      String key = mergeIntoKeys[i];
      if (key != null) {
        keys[index] = key;
        Object v = mergeInto.getAtIndex(i);
        // Only a variant that directly wraps another variant loses one layer; deeper nesting keeps
        // the remaining layers.
        if (v instanceof Variant) {
          // Unwrap a variant nested in a variant
          Object deep = ((Variant) v).getValue();
          if (deep instanceof Variant)
            v = deep;
        }
        values[index] = v;
        index++;
      }
    }

    for (int i = 0; i < mergeFromKeysLength; i++) {
      String key = mergeFromKeys.get(i);
      if (key != null) {
        keys[index] = key;
        Variant v = mergeFrom.getAtIndex(i);
        // Unwrap a variant nested in a variant
        Object deep = v.getValue();
        if (deep instanceof Variant)
          v = (Variant) deep;

        values[index] = v;
        index++;
      }
    }

    Dictionary d = new Dictionary(keys, values);

    // The result type follows the existing slot, so a dictionary slot receives a plain dictionary.
    if (mergeIntoObject instanceof Dictionary) {
      merge = Type.DICTIONARY.valueOf(d);
    } else if (mergeIntoObject instanceof com.torneno.core.data.Record) {
      Type<com.torneno.core.data.Record> mergeIntoType = ((com.torneno.core.data.Record) mergeInto)
          .getType();

      // The combined dictionary is cast to the existing record's type, so the slot keeps its
      // record type after the merge.
      Object cast = CastFieldAddressable.castFieldAddressable(mergeIntoType, Type.DICTIONARY, d,
          context, true);
      merge = mergeIntoType.valueOf((com.torneno.core.data.Record) cast);
    } else
      throw new ExpressionRuntimeException("Can only mergeinto a dictionary or record");

    // The rebuilt value is written back at the same path, and the rest of the target stays as it
    // was.
    return Data.update(target, idx, merge, context);
  }
}
