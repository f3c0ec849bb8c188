/*
 * Removes a given number of items from the end of a list for the rdrop function. It checks
 * arguments, promotes a non-list value and handles a null list just as ldrop does. The only
 * difference is that it copies the leading items, not the trailing ones. The copied items go into
 * a new array of the element type, which is then wrapped back in the list type.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.Set;

public class DropRight extends PublicFunction {
  public static final String FN_NAME = "rdrop";

  public DropRight() {}

  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    nullCheck(value, 2, 2);

    // Verify arguments
    Value<?> source                   = value[0];
    Type     type                     = source.getType();
    int      drop                     = value[1].intValue();
    // An int value of Integer.MIN_VALUE counts as a null argument and is rejected before the
    // negative check.
    if (drop == Integer.MIN_VALUE) {
      throw new NullPointerException("A null parameter has been passed.");
    }
    if (drop < 0) {
      throw new FunctionException("Invalid drop count: cannot be <0");
    }

    Type     base;
    try {
      if (!type.isListType()) {
        type = type.listOf();
        source = type.cast(source, context.getSession());
      }
      base = type.typeOf();

    }
    catch (InvalidTypeException e) {
      throw new FunctionException("Invalid type: " + e.getMessage(), e);
    }

    // Nothing to do with a null list.
    Object sourceArray = source.getValue();
    if (sourceArray == null) {
      return source;
    }

    int length = source.getLength();
    // For example, with length 5 and drop 2, three items are kept. A drop equal to or larger than
    // the length leaves an empty array, not a negative size.
    int copyLength = Math.max(length - drop, 0);
    Object[] targetArray = base.newArray(copyLength);
    for (int i = 0; i < copyLength; ++i) {
      // Reading from index i with no offset keeps the head of the list, which is how the
      // right-hand items end up dropped.
      Object item = source.getElementAt(i);
      targetArray[i] = item;
    }

    return type.valueOf(targetArray);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
