/*
 * Builds a list of variants from list arguments. It first finds the longest list and one condensed
 * element type for all arguments. Then, for each index, it fills a typed row with the element at
 * that index from each argument, cast to the condensed type. When an argument is too short, that
 * row gets a null of the condensed type instead.
 */
package com.torneno.core.expr.fn.looping;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypeService;

import java.lang.reflect.Array;

/**
 * merge(List...). Combines lists into a list of lists, grouping the elements by index.
 * Shorter lists are padded with nulls. The following is a typical example.
 *
 * ( {1,null,3}, {5,1,2} ) -> { {1,5}, {null,1}, {3,2} }
 *
 */
public class Merge extends LoopingFunction {

  public static final String FN_NAME = "merge";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  @SuppressWarnings({ "rawtypes", "unchecked" })
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext appianScriptContext) throws ScriptException {
    int targetSize = 0;
    final TypeService ts = appianScriptContext.getTypeService();
    Type<?>[] types = new Type[value.length];
    int i = 0;
    for (Value<?> v : value) {
      // Any null or non-list argument fails the whole call.
      if (v.isNull() || !ts.getType(v.getLongType()).isListType()) {
        throw new IllegalArgumentException("Only list arguments are allowed");
      }
      types[i++] = Type.getType(ts.getType(v.getType().getTypeId()).getTypeof());
      targetSize = Math.max(targetSize, Array.getLength(v.getValue()));
    }

    // Every row uses this one storage class, so mixed element types are cast to it.
    final Type<?> condensedType = Type.condenseType(types);
    final Class<?> condensedClass = condensedType.getStorageClass();

    final Variant[] merged = new Variant[targetSize];

    for (int j = 0; j < merged.length; j++) {
      Object mergedValue = Array.newInstance(condensedClass, value.length);
      for (int k = 0; k < value.length; k++) {
        Value<?> v = value[k];
        Object objects = v.getValue();
        int length = Array.getLength(objects);
        // Example: with lists of lengths 2 and 3, row 2 gets a typed null in place of the first
        // list's element.
        if (length <= j) {
          Array.set(mergedValue, k, condensedType.nullOf());
        }
        else {
          Object sourceObject = Array.get(objects, j);
          Value<?> sourceValue = v.getType().typeOf().valueOf(sourceObject);
          Object element = condensedType.castStorage(sourceValue, appianScriptContext);
          Array.set(mergedValue, k, element);
        }
      }
      // Each row is wrapped in a Variant so that the rows can sit together in a list of variants.
      merged[j] = new Variant(condensedType.listOf().valueOf(mergedValue));
    }

    return Type.LIST_OF_VARIANT.valueOf(merged);
  }
}
