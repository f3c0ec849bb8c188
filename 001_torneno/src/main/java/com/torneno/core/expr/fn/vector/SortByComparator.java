/*
 * Implements sortByComparator as a special function, so its two arguments arrive as unevaluated
 * trees. eval0 evaluates the items once. It then sorts them with ValueComparator, which
 * re-evaluates the comparator tree for every pair it is asked about. Each pair is bound as fv!o1
 * and fv!o2 in a child context of the caller's context. The factory, copy constructors,
 * withChildren, withCastType and defer0 let the expression framework rebuild instances with new
 * children, a cast type, or a captured lexical path and context.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.UndeclaredExceptionFactory;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.SpecialFactory;
import com.torneno.core.expr.tree.SpecialFunction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class SortByComparator extends SpecialFunction  {

    public static final String FN_NAME = "sortByComparator";

    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    /**
     * After reorderKeywords, the order here fixes the body positions: body[0] holds the items and
     * body[1] holds the comparator.
     */
    private static final String[] KEYWORDS = {"items", "comparator"};

    /**
     * Builds an instance that has parsed source and arguments but no lexical eval path or context
     * yet; defer0 supplies those later.
     */
    private SortByComparator(TokenText source, Id id, Args args) {
        this(null, null, source, id, args);
    }

    private SortByComparator() {
        this(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
    }

    /**
     * The framework creates instances through this factory, either empty or from parsed source, an
     * id and arguments.
     */
    public static SpecialFactory getSpecialFactory() {
        return new SpecialFactory() {
            public SpecialFunction newInstance() {
                return new SortByComparator();
            }

            public SpecialFunction newInstance(TokenText source, Id id, Args args) {
                return new SortByComparator(source, id, args);
            }
        };
    }

    private SortByComparator(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
        super(lexicalEvalPath, lexicalContext, source, id, args);
    }

    private SortByComparator(SpecialFunction copy, Type castType) {
        super(copy, castType);
    }

    private SortByComparator(SortByComparator copy, Tree[] body) {
        super(copy, body);
    }

    @Override
    public SortByComparator withChildren(Tree[] body) {
        return new SortByComparator(this, body);
    }

    @Override
    public Tree withCastType(Type castType) {
        // Returning the same instance when the cast type is unchanged avoids building an identical
        // copy.
        if (sameCastType(castType)) {
            return this;
        }
        return new SortByComparator(this, castType);
    }

    @Override
    protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
        // Captures the lexical path and context in a new instance, so that later evaluation
        // resolves names where the call was written.
        return new SortByComparator(lexicalEvalPath, lexicalContext, source, id, args);
    }

    @Override
    protected Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
        // Sorting needs the comparator as a tree that can be re-evaluated for each pair, so
        // evaluation runs only through eval0.
        throw new UnsupportedOperationException(FN_ID + " does not yet support direct evaluation");
    }

    /**
     * Evaluates the items and sorts them with the comparator, which is evaluated for each pair
     * of items bound as fv!o1 and fv!o2. A single non-list item is returned wrapped in a list.
     * @throws ScriptException If the parameters cannot be evaluated
     */
    @Override
    protected <T> Value<T> eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
        // Exactly two arguments are accepted, whether they are given by position or by keyword.
        ParameterCountException.check(body, KEYWORDS.length, KEYWORDS.length);
        body = reorderKeywords(body);
        Tree itemsTree = body[0];
        Tree comparatorTree = body[1];
        EvalPath itemsEvalPath = evalPath.addPosition(0);
        EvalPath comparatorEvalPath = evalPath.addPosition(1);
        Value<T> items = itemsTree.eval(itemsEvalPath, context).dereference().getRuntimeValue();
        if (items.isNull()) {
            return items;
        }
        Type itemsType = items.getType();
        if (!itemsType.isListType()) {
            // A single non-list item, such as the integer 5, comes back as the one-element list
            // {5}, and the comparator never runs.
            return itemsType.listOf().valueOf(new Object[]{items.getValue()});
        }
        int len = items.getLength();
        // Empty and one-element lists are returned unchanged, without evaluating the comparator.
        if (len <= 1) {
            return items;
        }
        // Each stored element is rebuilt as a Value of the element type, so fv!o1 and fv!o2 carry
        // typed values.
        Type itemType = itemsType.typeOf();
        List<Value> itemList = new ArrayList<Value>(len);
        for (int i = 0; i < len; i++) {
            Object storageValue = items.getElementAt(i);
            Value itemVal = itemType.valueOf(storageValue);
            itemList.add(itemVal);
        }

        // Stream.sorted is stable for this ordered stream, so items that compare equal keep their
        // input order. An exception thrown by the comparator aborts the whole sort.
        Object[] sortedItems = itemList
                .stream()
                .sorted(new ValueComparator(comparatorEvalPath, comparatorTree, context))
                .map(Value::getValue)
                .toArray();

        // The sorted storage values are rewrapped in the original list type.
        return itemsType.valueOf(sortedItems);
    }

    @Override
    protected String[] getExpectedKeywords() {
        return KEYWORDS;
    }

    /**
     * ValueComparator
     * Comparator takes two values, o1 and o2, wraps these in dummy bindings, and then evaluates a comparator on them.
     * The comparator must evaluate into a number, either:
     *    - a negative value indicating that o1 < o2
     *    - a positive value indicating that o1 > o2
     *    - zero indicating that o1 = o2
     * An invalid comparator or error while performing the comparison will throw a {@link RuntimeException}.
     */
    private static class ValueComparator implements Comparator<Value> {

        /**
         * The eval path of the comparator argument (position 1) and the caller's context. Every
         * comparison evaluates against these.
         */
        private final EvalPath parentEvalPath;
        private final Tree comparator;
        private final AppianScriptContext parentContext;

        ValueComparator(EvalPath parentEvalPath, Tree comparator, AppianScriptContext parentContext) {
            this.parentEvalPath = parentEvalPath;
            this.comparator = comparator;
            this.parentContext = parentContext;
        }

        @Override
        public int compare(Value o1, Value o2) {
            // Fresh bindings and a fresh child context are built for each comparison, so the pair
            // of values never leaks between calls.
            AppianBindings comparatorBindings = new AppianBindings();
            comparatorBindings.set(new Id(Domain.FV, "o1"), o1);
            comparatorBindings.set(new Id(Domain.FV, "o2"), o2);
            AppianScriptContext comparatorContext = AppianScriptContextBuilder.init()
                    .parent(parentContext)
                    .bindings(comparatorBindings)
                    .build();
            try {
                Value result = comparator.eval(parentEvalPath, comparatorContext).getRuntimeValue();
                if (Value.isNull(result)) {
                    throw new RuntimeException("The `comparator` callback returned a null value");
                }
                Type resultType = result.getType();
                // An integer result is used as is; for example, 5 orders o1 after o2.
                if (resultType == Type.INTEGER) {
                    return result.intValue();
                } else if (resultType == Type.DOUBLE) {
                    // A double result is reduced to its sign: -0.3 becomes -1, 2.7 becomes 1, and
                    // 0.0 becomes 0.
                    return (int)Math.signum(result.doubleValue());
                }
                throw new RuntimeException("The `comparator` callback returned a non-numeric value of type " + resultType.getTypeName());
            }
            catch (Exception e) {
                // Every failure, including the null and non-numeric cases above, is rethrown
                // through throwPending, because compare cannot declare checked exceptions.
                throw UndeclaredExceptionFactory.throwPending(e);
            }
        }
    }
}
