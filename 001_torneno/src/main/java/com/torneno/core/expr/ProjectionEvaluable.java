/*
 * Wraps an Evaluable so that a call through a Projection can leave blanks. Each call merges its
 * arguments into the stored Projection, and while blanks remain it returns a reference to the new
 * partial call instead of evaluating. Once no blanks remain, the merged arguments go to the
 * wrapped evaluable: by the tree-requiring rule path, by the rule path, or after evaluating Tree
 * arguments into Values. The other methods delegate to the wrapped evaluable, so the wrapper
 * answers as it would.
 */
package com.torneno.core.expr;

import com.torneno.core.Structure;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.core.structure.StructureValue;
import com.torneno.core.util.PortablePreconditions;

/**
 * Evaluable which defers inputs if base Id has placeholders
 */
public final class ProjectionEvaluable<T> extends DefaultEvaluable<T> implements RuleEvaluable, RuleEvaluableRequiresTree {

    private final Projection id;
    private final Evaluable evaluable;

    private ProjectionEvaluable(Projection id, Evaluable evaluable) {
        // Nesting is refused, so merging happens only through the stored Projection and never
        // through stacked wrappers.
        PortablePreconditions.checkArgument(!(evaluable instanceof ProjectionEvaluable));
        this.id = id;
        this.evaluable = evaluable;
    }

    /**
     * Create evaluable that can accept placeholder arguments to be deferred
     */
    public static Evaluable project(Id id, Evaluable evaluable) {
        // Only a Projection id gets a wrapper; a null or plain Id returns the evaluable unchanged.
        return id == null ? evaluable : (id instanceof Projection ? new ProjectionEvaluable<>((Projection)id, evaluable) : evaluable);
    }

    @Override
    public String toString() {
        return id + " -> " + evaluable;
    }

    @Override
    public Value eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext appianScriptContext) throws ScriptException {
        // The Value array is passed on as Object[], because Projection.project accepts Values or
        // Trees alike.
        return eval(evalPath, keywords, (Object[]) value, appianScriptContext);
    }

    @Override
    public final Value<T> eval(EvalPath evalPath, String[] keywords, Object[] value, AppianScriptContext appianScriptContext) throws ScriptException {
        return eval(evalPath, null, keywords, value, appianScriptContext);
    }

    @Override
    public final Value<T> eval(EvalPath evalPath, Tree tree, String[] keywords, Object[] value, AppianScriptContext appianScriptContext) throws ScriptException {
        return eval(evalPath, tree, id, evaluable, keywords, value, appianScriptContext);
    }

    private Value eval(EvalPath evalPath, Tree tree, Id id, Evaluable evaluable, String[] keywords, Object[] value, AppianScriptContext appianScriptContext) throws ScriptException {
        // Merging builds a new Projection on each call and leaves the stored one as it was, so the
        // same wrapper can be called again with other arguments.
        Projection projected = Projection.project(id, value, keywords, appianScriptContext);
        keywords = projected.getProjectKeywords();
        value = projected.getProjectValues();

        // A non-null reference means blanks remain, so the partial call itself is the result.
        Value projection = Projection.projectedId(projected, value);
        if (projection != null) {
            return projection;
        }

        // The tree-requiring check comes first, so an evaluable matching both interfaces also
        // receives the Tree.
        if (isRuleEvaluableRequiresTree()) {
            return ((RuleEvaluableRequiresTree)evaluable).eval(evalPath, tree, keywords, value, appianScriptContext);
        }
        if (isRuleEvaluable()) {
            return ((RuleEvaluable)evaluable).eval(evalPath, keywords, value, appianScriptContext);
        }

        // A Tree array arises only when some merged argument was a Tree; each is evaluated here in
        // order, while a Value array is copied across as is.
        Value[] projectedValues = new Value[value.length];
        boolean isTreeArray = value instanceof Tree[];
        for (int i = 0; i < value.length; i++) {
            // We want to allow the call to eval to handle the coercion from tree to value.
            //  After the projection it is possible this value is still a tree - the value will
            //  be a tree after projection if there are any deferred values OR if it's a tuple/struct/range
            if (isTreeArray) {
                projectedValues[i] = ((Tree) value[i]).eval(evalPath, appianScriptContext);
            } else {
                projectedValues[i] = (Value) value[i];
            }
        }
        return evaluable.eval(evalPath, keywords, projectedValues, appianScriptContext);
    }

    /**
     * Counts the blanks still open in the stored projection, that is, how many more arguments it
     * waits for.
     */
    public int expecting() {
        Object[] projected = id.getProjectValues();
        int count = 0;
        for (Object project : projected) {
            if (Projection.isDeferred(project)) {
                ++count;
            }
        }

        return count;
    }

    public final boolean isRuleEvaluable() {
        return evaluable instanceof RuleEvaluable;
    }

    public final boolean isRuleEvaluableRequiresTree() {
        return evaluable instanceof RuleEvaluableRequiresTree;
    }

    @Override
    public String getName() {
        return evaluable.getName();
    }

    @Override
    public void setName(String name) {
        evaluable.setName(name);
    }

    @Override
    public void setId(Id id) {
        evaluable.setId(id);
    }

    @Override
    public boolean supportsKeywords() {
        return evaluable.supportsKeywords();
    }

    @Override
    public boolean supportsReferences() {
        return evaluable.supportsReferences();
    }

    @Override
    public boolean isCacheable() {
        return evaluable.isCacheable();
    }

    @Override
    public Structure analyze(StructureBindings analysis, String[] keywords, Structure... body) throws ScriptException {
        return evaluable.analyze(analysis, keywords, body);
    }

    @Override
    public StructureValue analyzeLiteral(StructureBindings analysis, String[] keywords, Structure... body) throws ScriptException {
        return evaluable.analyzeLiteral(analysis, keywords, body);
    }

    @Override
    public void discover(DiscoveryBindings discovery, String[] keywords, Tree... body) throws ScriptException {
        evaluable.discover(discovery, keywords, body);
    }

    @Override
    public ReevaluationMetrics.Kind getMetricsKind() {
        return evaluable.getMetricsKind();
    }

    @Override
    public String getMetricsName() {
        return evaluable.getMetricsName();
    }

    @Override
    public ResourceBoundCategory getResourceBoundCategory() {
        // A missing evaluable is treated as not IO bound.
        if (evaluable != null) {
            return evaluable.getResourceBoundCategory();
        }
        return ResourceBoundCategory.NON_IO_BOUND;
    }
}
