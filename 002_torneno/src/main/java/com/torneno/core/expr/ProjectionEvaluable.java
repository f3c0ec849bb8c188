/*
 * Wraps an inner Evaluable with a Projection of bound arguments. On each call the incoming
 * arguments are merged into the projection's blanks through Projection.project; if blanks remain,
 * the result is a reference to the new partial projection, otherwise the inner evaluable runs with
 * the merged arguments. Rule evaluables receive the merged entries as stored, while others receive
 * Values, with Tree entries evaluated first. Naming, capability, analysis, discovery and metrics
 * calls pass straight to the inner evaluable.
 */
package com.torneno.core.expr;

import com.torneno.core.Structure;
import com.torneno.core.expr.bind.DiscoveryBindings;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.signal.Liftable;
import com.torneno.core.structure.StructureValue;
import com.torneno.sail.ReevaluationMetrics;
import com.google.common.base.Preconditions;

/**
 * This Evaluable is a decorator around another Evaluable.
 * It evaluates the Evaluable with the values provided by the projection.
 */
public class ProjectionEvaluable<T> extends DefaultEvaluable<T> implements RuleEvaluable, Liftable<ProjectionEvaluable<T>> {
	private final Projection id;
	private final Evaluable evaluable;

	private ProjectionEvaluable(Projection id, Evaluable evaluable) {
		// The inner evaluable may not itself be a ProjectionEvaluable, so wrapping is one layer
		// deep.
		Preconditions.checkArgument(!(evaluable instanceof ProjectionEvaluable));
		this.id = id;
		this.evaluable = evaluable;
	}

	/**
	 * Returns the evaluable unchanged unless id is a Projection.
	 */
	public static Evaluable project(Id id, Evaluable evaluable) {
		if (id == null) {
			return evaluable;
		} else if (id instanceof Projection) {
			return new ProjectionEvaluable<>((Projection)id, evaluable);
		} else {
			return evaluable;
		}
	}

	@Override
	public ProjectionEvaluable<T> lift() {
		// Only Rule and LambdaEvaluable inners are lifted, keeping the same projection; any other
		// inner returns this instance.
		if (!(evaluable instanceof Rule) && !(evaluable instanceof LambdaEvaluable)) {
			return this;
		}

		Liftable<Evaluable> liftable = (Liftable<Evaluable>) evaluable;
		return new ProjectionEvaluable<>(id, liftable.lift());
	}

	@Override
	public String toString() {
		return id + " -> " + evaluable;
	}

	@Override
	public Value eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) throws ScriptException {
		// Widens Value[] to Object[] and takes the same path as eval.
		return eval(evalPath, keywords, (Object[])value, context);
	}

	@Override
	public final Value<T> eval(EvalPath evalPath, String[] keywords, Object[] value,
		AppianScriptContext context) throws ScriptException {
			return eval(evalPath, id, evaluable, keywords, value, context);
	}
	
	public Value eval(EvalPath evalPath, Id id, Evaluable evaluable, String[] keywords, Object[] value, AppianScriptContext context) throws ScriptException {
		// Merges the incoming arguments, then replaces keywords and values with the merged arrays,
		// so keywords may become null on the positional path.
		Projection projected = Projection.project(id, value, keywords, context);

		keywords = projected.getProjectKeywords();
		value = projected.getProjectValues();
		// A remaining blank short-circuits: the partial projection is returned without running
		// anything.
		Value projection = Projection.projectedId(projected, value);
		if (projection != null) {
			return projection;
		}

		if (isRuleEvaluable()) {
			return ((RuleEvaluable)evaluable).eval(evalPath, keywords, value, context);
		}
		else {
			// If trees have been passed into eval, they need to be evaluated before being supplied to the lambda
			Value[] projectedValues = new Value[value.length];
			// A Tree[] from Projection holds only Trees, since Values were turned into Literals
			// there, so each entry is evaluated in the current context.
			boolean isTreeArray = value instanceof Tree[] ? true : false;
			for (int i = 0; i < value.length; i++) {
				if (isTreeArray) {
					projectedValues[i] = ((Tree)value[i]).eval(evalPath, context);
				}
				else {
					projectedValues[i] = (Value)value[i];
				}
			}
			// Evaluate the inner function with the supplied keywords and bound up values.
			return evaluable.eval(evalPath, keywords, projectedValues, context);
		}
	}

	public int expecting() {
		// Counts blanks in the bound values, so [1, _, 3, _] expects 2.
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

	@Override
	public String getName() {
		return evaluable.getName();
	}

	@Override
	public void setName(String name) {
		evaluable.setName(name);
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
	public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) throws ScriptException {
		return evaluable.analyze(bindings, keywords, body);
	}

	@Override
	public StructureValue analyzeLiteral(StructureBindings bindings, String[] keywords, Structure... body) throws ScriptException {
		return evaluable.analyzeLiteral(bindings, keywords, body);
	}

	@Override
	public void discover(DiscoveryBindings bindings, String[] keywords, Tree... body) throws ScriptException {
		evaluable.discover(bindings, keywords, body);
	}

	@Override
	public ReevaluationMetrics.Kind getMetricsKind() {
		return evaluable.getMetricsKind();
	}

	@Override
	public String getMetricsName() {
		return evaluable.getMetricsName();
	}
}
