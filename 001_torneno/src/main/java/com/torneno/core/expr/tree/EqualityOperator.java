/*
 * Abstract base for relational operators that test equality. eval answers directly when either
 * side has the null type, via handleNullBug, and otherwise runs the relational evaluation of the
 * base class, which can call canCompare, relop and compare. Element comparison in areEqual treats
 * two nulls as equal, one null as unequal, differing runtime classes as unequal, and top-level
 * strings without regard to case. Subclasses only supply handleEqualityResult, which turns a
 * boolean equality into the Integer result every path here returns.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public abstract class EqualityOperator extends RelationalOperator {

    public EqualityOperator(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Tree x, Tree y) {
        super(lexicalEvalPath, lexicalContext, source, x, y);
    }

    protected EqualityOperator(EqualityOperator copy, Type castType) {
        super(copy, castType);
    }

    protected EqualityOperator(EqualityOperator copy, Tree[] body) {
        super(copy, body);
    }

    // Result when the other comparand is the null type: string and null values
    // are checked for nullness, all other values compare as not equal
    protected Value handleNullBug(Value value) {
        // The returned shape follows the non-null side: a scalar gives one boolean, a list gives a
        // boolean list.
        Type type = value.getType();
        if (Type.STRING.equals(type) || Type.NULL.equals(type)) {
            // A string or null-typed value is answered from its own nullness, so two null-typed
            // sides yield handleEqualityResult(true).
            return Type.BOOLEAN.valueOf(handleEqualityResult(value.isNull()));
        }
        if (Type.LIST_OF_STRING.equals(type) && value.isNull()) {
            // A list of strings that is itself null counts as equal to the null side.
            return Type.BOOLEAN.valueOf(handleEqualityResult(true));
        }
        if (type.isListType()) {
            Object valueList = value.getValue();
            int length;
            if (valueList != null) {
                // Any other list gives one false result per element and never fewer than one, e.g.
                // a 3-element list gives three falses and an empty or null list gives one.
                length = Math.max(value.getLength(), 1);
            } else {
                length = 1;
            }
            Integer[] falses = new Integer[length];
            // The false result is computed once through the subclass and copied into every slot.
            Integer result = handleEqualityResult(false);
            for (int i = 0; i < length; i++) {
                falses[i] = result;
            }
            return Type.LIST_OF_BOOLEAN.valueOf(falses);
        }
        // Any remaining scalar type compares as not equal to the null side.
        return Type.BOOLEAN.valueOf(handleEqualityResult(false));
    }

    protected abstract Integer handleEqualityResult(boolean equals);

    @Override
    public Value relop(Object x, Object y, Type objectType, AppianScriptContext context, boolean listElement) throws ScriptException {
        x = replaceNull(x, objectType);
        y = replaceNull(y, objectType);

        // Both sides are passed through replaceNull with the shared object type before comparison.
        boolean equal = areEqual(x, y, objectType, listElement);
        return Type.BOOLEAN.valueOf(handleEqualityResult(equal));
    }

    protected boolean areEqual(Object x, Object y, Type objectType, boolean listElement) throws ScriptException {

        boolean xNull = isNull(x);
        boolean yNull = isNull(y);

        if (xNull && yNull) {
            return true;
        }

        if (xNull || yNull) {
            return false;
        }

        // No conversion happens here: differently classed values, such as an Integer and a Double,
        // are simply unequal.
        if (x.getClass() != y.getClass()) {
            return false;
        }

        if (!listElement && objectType.equals(Type.STRING)) {
            // Only top-level strings ignore case, e.g. "Abc" equals "ABC"; string list elements
            // fall through to Value.equals.
            return ((String) x).equalsIgnoreCase((String) y);
        }

        Value xValue = objectType.valueOf(x);
        Value yValue = objectType.valueOf(y);
        // Big rationals are compared numerically
        if (objectType.equals(Type.BIG_RATIONAL)) {
            return (xValue.compareTo(yValue) == 0);
        }
        return xValue.equals(yValue);
    }

    @Override
    public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
        Value xValue = body[0];
        Value yValue = body[1];

        Type xType = xValue.getType();
        Type yType = yValue.getType();
        // A side of the null type is answered before the base evaluation, which cannot compare
        // it with the other side's type.
        if (Type.NULL.equals(xType)) {
            // The x check comes first, so when both sides have the null type the answer is taken
            // from handleNullBug(yValue).
            return handleNullBug(yValue);
        }
        if (Type.NULL.equals(yType)) {
            return handleNullBug(xValue);
        }
        return super.eval(evalPath, context, body);
    }

    @Override
    protected boolean canCompare(Value xValue, Value yValue) {
        Type xt = xValue.getType();
        Type yt = yValue.getType();
        boolean xValueNull = xValue.getValue() == null;
        boolean yValueNull = yValue.getValue() == null;

        // Comparison is refused when one side is the null type or a null list and the other is a
        // non-null, empty String[]-stored list, e.g. null against an empty string list; the second
        // test is the mirror case.
        if ((Type.NULL.equals(xt) || (xt.isListType() && xValueNull)) && String[].class.equals(yt.getStorageClass()) && !yValueNull
                && yValue.getLength() == 0) {
            return false;
        }
        if ((Type.NULL.equals(yt) || (yt.isListType() && yValueNull)) && String[].class.equals(xt.getStorageClass()) && !xValueNull
                && xValue.getLength() == 0) {
            return false;
        }
        return true;
    }

    @Override
    protected final Integer compare(int comparison) {
        // Ordering collapses to equality: only a comparison of zero counts as equal.
        return handleEqualityResult(comparison == 0);
    }

    @Override
    protected int cannotCompare(Object left, Object right, Type leftType, Type rightType, Exception e) {
        // The operands, their types and the exception are ignored; the same fixed value is always
        // returned.
        return -2147483647;
    }
}
