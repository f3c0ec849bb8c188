package com.torneno.core.expr.fn.set;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.portable.Value;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Whether a list contains only unique values.
 */
public class IsUnique extends PublicFunction {
  public static final String FN_NAME = "isUnique_appian_internal";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext asc) throws ScriptException {
    check(value, 1, 1);

    // A null value, or any non-list, counts as unique.
    Value val = value[0].external(asc);

    if (Value.isNull(val)) {
      return Value.TRUE;
    }

    if(val.getType().isListType()) {
      // The list's storage must be an Object[]. Any other storage fails with ClassCastException.
      Object[] list = (Object[]) val.getValue();
      // Duplicates are found by the storage objects' equals and hashCode, not by Value. For
      // [1,2,1] the set has size 2 against length 3, giving false. An empty list gives true.
      Set contents = new HashSet(Arrays.asList(list));

      // The number of unique values in the set will match the number of elements in list
      // if list contains only unique values
      return contents.size() == list.length
              ? Value.TRUE
              : Value.FALSE;
    }

    // If anything is provided that isn't a list, return true since it has only "one" unique
    // values
    return Value.TRUE;
  }

  @Override
  public ResourceBoundCategory getResourceBoundCategory() {
    return ResourceBoundCategory.NON_IO_BOUND;
  }
}
