/*
 * Builds and merges partial calls: an Id paired with bound arguments, some of which may be
 * deferred blanks to fill later. project is the entry point. It folds new arguments into an
 * existing Projection's blanks, either positionally or by keyword, then normalises the result into
 * a Tree array or a Value array. projectedId and supplementProjectedId turn a call that still has
 * blanks into an ID reference value instead of a result. toString renders the partial call as
 * expression text, with blanks shown as underscores.
 */
package com.torneno.core.expr;

import com.torneno.core.expr.portable.ConvertToAppianExpression;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.DeferredArgumentLiteral;
import com.torneno.core.expr.tree.Literal;
import com.torneno.core.util.PortablePreconditions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Projection extends Id implements IdWithLambda {
    private final Id base;
    /**
     * Bound arguments, either all Trees or all Values, or null when there are none; deferred
     * entries mark blanks.
     */
    private final Object[] projectValues;
    /**
     * Keyword for the argument at the same index, or null when arguments are positional.
     */
    private final String[] projectKeywords;

    private Projection(Id base, Object[] projectValues, String[] projectKeywords, AppianScriptContext context) {
        super(base, base.getDomain());

        this.base = base;
        // An empty array is stored as null, so no arguments and zero arguments look alike. A
        // non-empty array keeps the same instance, so the in-place rewrite below also changes the
        // stored array.
        this.projectValues = projectValues == null || projectValues.length > 0 ? projectValues : null;
        this.projectKeywords = projectKeywords == null || projectKeywords.length > 0 ? projectKeywords : null;

        if (projectValues != null && projectKeywords != null) {
            PortablePreconditions.checkArgument(projectValues.length == projectKeywords.length);
        }

        // With a context, each Tree argument is wrapped by TreeWithContext.newInstance so it
        // carries the context it was bound in; Values pass through unchanged. clone passes a null
        // context and skips this step.
        if (projectValues != null && context != null) {
            for (int i = 0; i < projectValues.length; i++) {
                projectValues[i] = processProjectValue(projectValues[i], context);
            }
        }
    }

    public Object[] getProjectValues() {
        return this.projectValues;
    }

    public String[] getProjectKeywords() {
        return this.projectKeywords;
    }

    public Id removeProjection() {
        return new Id(this, getDomain());
    }

    private static Object processProjectValue(Object o, AppianScriptContext asc) {
        if (o instanceof Tree) {
            return TreeWithContext.newInstance((Tree)o, asc);
        }
        return o;
    }

    /**
     * A blank is a Tree reporting isDeferred or a Value of Type.DEFERRED; anything else, including
     * null, is not deferred.
     */
    public static boolean isDeferred(Object o) {
        if (o instanceof Tree) {
            return ((Tree) o).isDeferred();
        }
        if (o instanceof Value) {
            return isValueDeferred((Value<?>) o);
        }
        return false;
    }

    public static boolean isDeferredTree(Tree tree) {
        return tree != null && tree.isDeferred();
    }

    public static boolean isDeferredValue(Value<?> value) {
        return value != null && isValueDeferred(value);
    }

    private static boolean isValueDeferred(Value<?> value) {
        return Type.DEFERRED.equals(value.getType());
    }

    public static Projection project(Id base, Object[] projectValues, String[] projectKeywords, AppianScriptContext context) {
        if (projectValues == null) {
            throw new NullPointerException("Cannot project on null values");
        }

        // An empty keyword array is treated the same as no keywords
        if (projectKeywords != null && projectKeywords.length == 0) {
            projectKeywords = null;
        }
        else if (projectKeywords != null && projectValues.length != projectKeywords.length) {
            throw new IllegalArgumentException("Cannot project " + projectKeywords.length + " keywords against " + projectValues.length + " values");
        }

        // Only a base that is itself a Projection brings prior arguments to merge; any other Id
        // starts with none.
        boolean isBaseProjection = base instanceof Projection;
        Object[] thisProjectValues = isBaseProjection ? ((Projection)base).getProjectValues() : null;
        String[] thisProjectKeywords = isBaseProjection ? ((Projection)base).getProjectKeywords() : null;

        // A positionally bound base has no keywords for its slots, so keyword arguments cannot be
        // matched to its blanks.
        if (thisProjectValues != null && thisProjectKeywords == null && projectKeywords != null) {
            throw new IllegalArgumentException("Cannot apply keyword arguments to partial function with positional (non-keyword) arguments");
        }

        // New positional arguments against a keyword-bound base take the keywords of the base's
        // blanks, in order. Example: base keywords [a, b, c] with values [1, _, _] and new values
        // [x] give keywords [b], and the merge then replaces b's blank with x. New values [x, y,
        // z] find only two blanks and throw.
        if (projectKeywords == null && (thisProjectKeywords != null && thisProjectValues != null)) {
            projectKeywords = new String[projectValues.length];

            int fillCounter = 0;
            for (int i = 0; i < thisProjectValues.length; i++) {
                if (isDeferred(thisProjectValues[i])) {
                    projectKeywords[fillCounter++] = thisProjectKeywords[i];

                    if (fillCounter == projectKeywords.length) {
                        break;
                    }
                }
            }

            if (fillCounter < projectKeywords.length) {
                throw new IllegalArgumentException("Invalid usage of keywords and non-keyword arguments in partial function evaluation. The number of inputs cannot exceed the number of blanks to fill when keywords are used in the partial function.");
            }
        }

        // A base carrying a lambda is replaced by a fresh LambdaId around that lambda; other bases
        // are used as they are.
        Id id = base.hasLambda() ? new LambdaId(((IdWithLambda) base).getLambda()) : base;

        // If arguments have keywords, we need to track the keywords alongside the values, and we use a linked map to do this
        if (projectKeywords != null) {
            return fromKeywordArguments(id, thisProjectValues, thisProjectKeywords, projectValues, projectKeywords, context);
        }
        else {
            return fromPositionalArguments(id, thisProjectValues, projectValues, context);
        }
    }

    /**
     * Fills the base's blanks left to right with the new values, keeps non-deferred base arguments
     * in place, and appends any leftover new values. Example: base [a, _, b, _] with new [x] gives
     * [a, x, b, _]; with new [x, y, z] it gives [a, x, b, y, z].
     */
    private static Projection fromPositionalArguments(Id id, Object[] thisProjectValues, Object[] projectValues, AppianScriptContext context) {
        boolean hasTrees = false;
        List<Object> params = new ArrayList<>();

        int fillCounter = 0;
        if (thisProjectValues != null) {
            for (Object o : thisProjectValues) {
                Object p2;
                if (isDeferred(o)) {
                    // When the new values run out, the remaining blanks stay deferred, so the
                    // result is still partial.
                    p2 = fillCounter < projectValues.length ? projectValues[fillCounter++] : o;
                } else {
                    p2 = o;
                }
                params.add(p2);
                hasTrees |= p2 instanceof Tree;
            }
        }

        while (fillCounter < projectValues.length) {
            Object p = projectValues[fillCounter++];
            params.add(p);
            hasTrees |= p instanceof Tree;
        }

        // If any argument is a Tree, the result is all Trees; otherwise it is all Values, and
        // ProjectionEvaluable tests for a Tree array. Values are turned into literals to fit a
        // Tree array, and deferred Values become the shared DeferredArgumentLiteral, so they
        // remain blanks.
        int size = params.size();
        projectValues = hasTrees ? new Tree[size] : new Value[size];

        for (int i = 0; i < size; i++) {
            Object o = params.get(i);
            if (hasTrees) {
                // the simple branch where it's presumed we're merging a partial function with a list of constants
                if (o instanceof Tree) {
                    projectValues[i] = (Tree) o;
                }
                else {
                    Value<?> v = (Value<?>) o;
                    projectValues[i] = toLiteral(v);
                }
            }
            else {
                projectValues[i] = o;
            }
        }

        return new Projection(id, projectValues, null, context);
    }

    /**
     * Merges base keywords first, then new ones, into a LinkedHashMap, so the order is that of
     * each keyword's first appearance. Example: base {a=1, b=_, c=_} plus new {b=x} gives {a=1,
     * b=x, c=_}, with b still second.
     */
    private static Projection fromKeywordArguments(Id id, Object[] thisProjectValues, String[] thisProjectKeywords, Object[] projectValues, String[] projectKeywords, AppianScriptContext context) {
        Map<String, Object> map = new LinkedHashMap<>();

        if (thisProjectKeywords != null && thisProjectValues != null) {
            for (int i = 0; i < thisProjectKeywords.length; i++) {
                Object value = thisProjectValues[i];
                String key = thisProjectKeywords[i];
                // A null or deferred value does not replace one already stored under the same keyword
                if ((value != null && !isDeferred(value)) || !map.containsKey(key)) {
                    map.put(key, value);
                }
            }
        }

        for (int i = 0; i < projectKeywords.length; i++) {
            Object value = projectValues[i];
            String key = projectKeywords[i];

            // When merging two keyword-based partial functions, we must skip any deferred arguments from the first function, if they are going to be filled by the second
            if ((value != null && !isDeferred(value)) || !map.containsKey(key)) {
                map.put(key, value);
            }
        }

        int length = map.size();
        projectKeywords = new String[length];
        Object[] values = new Object[length];
        boolean hasTrees = false;

        int i = 0;
        for (Map.Entry<String, Object> entry: map.entrySet()) {
            projectKeywords[i] = entry.getKey();
            Object value = entry.getValue();
            values[i] = value;
            hasTrees |= value instanceof Tree;
            i++;
        }

        projectValues = hasTrees ? new Tree[length] : new Value[length];

        for (int j = 0; j < values.length; j++) {
            if (hasTrees) {
                if (values[j] instanceof Tree) {
                    projectValues[j] = (Tree) values[j];
                }
                else {
                    Value<?> v = (Value<?>) values[j];
                    projectValues[j] = toLiteral(v);
                }
            } else {
                projectValues[j] = values[j];
            }
        }

        return new Projection(id, projectValues, projectKeywords, context);
    }

    private static Literal toLiteral(Value<?> v) {
        return Type.DEFERRED.equals(v.getType()) ? DeferredArgumentLiteral.getInstance() : new Literal(v);
    }

    /**
     * Returns an ID reference while any argument is still a blank, marking the call as partial;
     * null means all blanks are filled and the caller should evaluate.
     */
    public static Value projectedId(Id id, Object[] projectValues) {
        for (Object o: projectValues) {
            if (isDeferred(o)) {
                return Type.ID_REFERENCE.valueOf(id);
            }
        }

        return null;
    }

    /**
     * Works on already evaluated arguments. One deferred argument is enough to build a Projection
     * of base and return a reference to it; otherwise null tells the caller to evaluate normally.
     */
    public static Value supplementProjectedId(EvalPath evalPath, AppianScriptContext ctx, Id base, Value[] args, String[] keywords) {
        for (Value a: args) {
            if (isDeferredValue(a)) {
                return getProjectionId(evalPath, ctx, base, args, keywords);
            }
        }
        return null;
    }

    public static Value supplementProjectedId(EvalPath evalPath, AppianScriptContext ctx, Id base, Tree[] args, String[] keywords) {
        // children of a treeevaluable haven't been evaluated yet
        for (Tree a: args) {
            if (isDeferredTree(a)) {
                return getProjectionId(evalPath, ctx, base, args, keywords);
            }
        }

        return null;
    }

    private static Value<Id> getProjectionId(EvalPath evalPath, AppianScriptContext ctx, Id base, Object[] args, String[] keywords) {
        return Type.ID_REFERENCE.valueOf(evalPath, project(base, args, keywords, ctx));
    }

    @Override
    public boolean hasLambda() {
        return this.base.hasLambda();
    }

    @Override
    public LambdaEvaluable getLambda() {
        // Only a base carrying a lambda can supply one; rule and function references throw.
        if (this.base.hasLambda()) {
            return ((IdWithLambda) this.base).getLambda();
        }
        else {
            throw new UnsupportedOperationException("Cannot get lambda evaluable from rule or function reference: " + this);
        }
    }

    @Override
    public String toString() {
        return toString(null, false);
    }

    /**
     * Renders the base id followed by parenthesised arguments. Each argument is prefixed with its
     * keyword and the assignment token when keywords exist, and blanks show as the underscore
     * token. With dereference set, Values are dereferenced before being converted to expression
     * text.
     */
    public String toString(AppianScriptContext appianScriptContext, boolean dereference) {
        String base = super.toString();

        if (this.projectValues == null) {
            return base;
        }

        int length = this.projectValues.length;
        StringBuilder sb = new StringBuilder(base);
        sb.append('(');
        for (int i = 0; i < length; i++) {
            if (i != 0) {
                sb.append(", ");
            }
            Object o = this.projectValues[i];

            if (this.projectKeywords != null && i < this.projectKeywords.length) {
                sb.append(this.projectKeywords[i]);
                sb.append(Lex.Token.ASSIGN.getText());
            }

            if (o == null) {
                sb.append("null");
            }
            else if (isDeferred(o)) {
                sb.append(Lex.Token.UNDERSCORE.getText());
            }
            else if (o instanceof Tree) {
                ((Tree)o).appendBodyString(sb, false);
            }
            else {
                // Anything that is not a Tree is expected to be a Value
                String encodedVal;

                try {
                    Value v = (Value) o;

                    if (dereference) {
                        v = v.dereference();
                    }

                    encodedVal = v == null ? null : ConvertToAppianExpression.of(v, appianScriptContext);
                }
                catch (Exception e) {
                    // this is unexpected, but we want to avoid letting a string representation of a value cause all kinds of problems
                    encodedVal = "error(\"exception\")";
                }

                sb.append(encodedVal);
            }
        }
        sb.append(')');

        return sb.toString();
    }

    @Override
    public Projection clone() {
        // Copies the argument arrays one level deep and passes a null context, so Tree arguments
        // are not wrapped again.
        return new Projection(base, projectValues == null ? null : projectValues.clone(), projectKeywords == null ? null : projectKeywords.clone(), null);
    }

    // Default methods should be used
    @Override
    public boolean equals(Object o) { return super.equals(o); }

    /**
     * Equality and hash come from Id; the argument fields declared here are not compared by these
     * overrides.
     */
    @Override
    public int hashCode() { return super.hashCode(); }
}
