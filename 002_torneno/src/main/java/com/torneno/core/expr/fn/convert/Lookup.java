/*
 * Returns the 1-based position of a search value in a list, or a default integer when it is
 * absent. The default is -1 unless a third argument can be cast to an integer. A four-argument
 * call is handed entirely to DisplayValue.displayValue.
 */
package com.torneno.core.expr.fn.convert;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

public class Lookup extends PublicFunction implements Constants {

  private static final int DEFAULT_LOOKUP_VALUE = -1;

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 2, 4);

    if (value.length == 4) {
      return DisplayValue.displayValue(value, context);
    }

    Value arrayValue = value[0];
    Value searchValue = value[1];
    Value defaultValue;

    if (value.length >= 3) {
      try {
        // If the third argument cannot be cast to an integer, the default falls back to -1 and no
        // error is raised.
        defaultValue = Type.INTEGER.cast(value[2], context.getSession());
      }
      catch (InvalidTypeException e) {
        defaultValue = Type.INTEGER.valueOf(Integer.valueOf(DEFAULT_LOOKUP_VALUE));
      }
    }
    else {
      defaultValue = Type.INTEGER.valueOf(Integer.valueOf(DEFAULT_LOOKUP_VALUE));
    }

    if (arrayValue == null) {
      return defaultValue;
    }

    Type arrayType = arrayValue.getType();

    try {
      if (arrayType.isListType()) {

        Type itemType = arrayType.typeOf();

        // The search value is cast to the list's item type, so that equals compares values of the
        // same kind. If the cast fails, the catch below returns the default.
        if (!itemType.equals(searchValue.getType())) {
          searchValue = itemType.cast(searchValue, context.getSession());
        }

        Object array = arrayValue.getValue();

        if (array == null) {
          return defaultValue;
        }

        Object searchItem = searchValue.getValue();

        int length = Array.getLength(array);

        // The first match wins and positions are 1-based, so a match at i = 0 returns 1. A null
        // search value matches the first null item.
        for (int i = 0; i < length; i++) {
          Object item = Array.get(array, i);
          if (searchItem == null) {
            if (item == null) {
              return Type.INTEGER.valueOf(Integer.valueOf(i + 1));
            }
          } else if (searchItem.equals(item)) {
            return Type.INTEGER.valueOf(Integer.valueOf(i + 1));
          }
        }

        return defaultValue;
      }
      else {
        // A value that is not a list is treated as a single item: equal to the cast search value
        // gives 1, otherwise the default.
        if (!arrayType.equals(searchValue.getType())) {
          searchValue = arrayType.cast(searchValue, context.getSession());
        }

        if (!searchValue.equals(arrayValue)) {
          return defaultValue;
        }
      }

      return Type.INTEGER.valueOf(Integer.valueOf(1));
    } catch (InvalidTypeException e) {
    return defaultValue;
  } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
    return defaultValue;
  }
  }
}
