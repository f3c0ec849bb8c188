package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.lang.reflect.Array;

/**
 * Shared equality logic; subclasses decide only how an equal or unequal outcome becomes a boolean
 * through handleEqualityResult.
 */
public abstract class EqualityOperator extends RelationalOperator {
  public EqualityOperator(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Tree x, Tree y) {
    super(lexicalEvalPath, lexicalContext, source, x, y);
  }

  /**
   * Builds the result when the other operand has type NULL; value is the operand that is not NULL.
   */
  protected Value handleNullBug(Value value) {
    Type type = value.getType();
    if (Type.STRING.equals(type) || Type.NULL.equals(type)) {
      // A string or null operand counts as equal to null exactly when value.isNull() is true.
      return Type.BOOLEAN.valueOf(handleEqualityResult(value.isNull()));
    }
    // For list types, we return a list of the same size (at least one), containing the result of comparing each
    // element with null, which is false. For a null list of string, the result of comparing null to null is True.
    else if (Type.LIST_OF_STRING.equals(type) && value.isNull()) {
      return Type.BOOLEAN.valueOf(handleEqualityResult(true));
    }
    else if (type.isListType()) {
      Object valueList = value.getValue();
      // The list result has at least one element: a null list gives one false, a three-element
      // list gives three.
      int length = 1;
      if (valueList != null) {
        length = Math.max(Array.getLength(valueList), length);
      }
      Integer[] falses = new Integer[length];
      Integer result = handleEqualityResult(false);
      for (int i = 0; i < length; i++) {
        falses[i] = result;
      }
      return Type.LIST_OF_BOOLEAN.valueOf(falses);
    }
    else {
      return  Type.BOOLEAN.valueOf(handleEqualityResult(false));
    }
  }

  protected abstract Integer handleEqualityResult(boolean equals);

  /**
   * Executes the binary relational operator with appropriate upcasting.
   * @param x left relop argument
   * @param y right relop argument
   * @param objectType object type, if comparing lists
   * @param context Context to use when setting contextual variables, such as when
   *                setting the category of a rich text item.
   * @return result Value
   * @throws ScriptException if an evaluation error occurs
   */
  @Override
  public Value relop(Object x, Object y, Type objectType, AppianScriptContext context) throws ScriptException {
    x = replaceNull(x, objectType);
    y = replaceNull(y, objectType);
    boolean equal = areEqual(x, y, objectType, context);
    return Type.BOOLEAN.valueOf(handleEqualityResult(equal));
  }

  protected boolean areEqual(Object x, Object y, Type objectType, AppianScriptContext context) throws ScriptException {
    boolean xNull = isNull(x);
    boolean yNull = isNull(y);
    if (xNull && yNull) {
      return true;
    } else if (xNull || yNull) {
      return false;
    }
    // Different storage classes are never equal, so an Integer never equals a Double here.
    if (x.getClass() != y.getClass()) {
      return false;
    }
    Value xValue = objectType.valueOf(x);
    Value yValue = objectType.valueOf(y);
    // BIG_RATIONAL uses compareTo, so values that compare as zero count as equal even where equals
    // would differ.
    if (objectType.equals(Type.BIG_RATIONAL)) {
      return xValue.compareTo(yValue) == 0;
    }
    return xValue.equals(yValue);
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
    Value xValue = body[0];
    Value yValue = body[1];
    Type xType = xValue.getType();
    Type yType = yValue.getType();
    // The base result is computed first; when either operand has type NULL it is replaced by the
    // handleNullBug result.
    Value base = super.eval(evalPath, context, body);
    if (Type.NULL.equals(xType)) {
      return handleNullBug(yValue);
    }
    if (Type.NULL.equals(yType)) {
      return handleNullBug(xValue);
    }
    return base;
  }

  @Override
  protected boolean canCompare(Value xValue, Value yValue) {
    Type xt = xValue.getType();
    Type yt = yValue.getType();
    // An "empty" list is ok, this function checks if this list needs to be "cast" to the opposing elements type as
    // we don't want null to be equal to an empty list.
    boolean xValueNull = xValue.getValue() == null;
    boolean yValueNull = yValue.getValue() == null;
    // A null or null list against an empty string list is reported as not comparable, so null does
    // not equal an empty list.
    if ((Type.NULL.equals(xt) || xt.isListType() && xValueNull) &&
        String[].class.equals(yt.getStorageClass()) && yValueNull == false && Array.getLength(yValue.getValue()) == 0) {
      return false;
    }
    if ((Type.NULL.equals(yt) || yt.isListType() && yValueNull) &&
        String[].class.equals(xt.getStorageClass()) && xValueNull == false && Array.getLength(xValue.getValue()) == 0) {
      return false;
    }
    return true;
  }

  @Override
  protected final Integer compare(int comparison) {
    return handleEqualityResult(comparison == 0);
  }

  @Override
  protected int cannotCompare(Object left, Object right, Type leftType, Type rightType, Exception e) {
    // Returns a nonzero value, so if passed to compare it reads as not equal.
    return Integer.MIN_VALUE + 1;
  }
}
