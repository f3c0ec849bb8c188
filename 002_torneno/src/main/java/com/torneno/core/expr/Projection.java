/*
 * Holds a partially applied call: a base Id with bound argument values, optionally paired index by
 * index with keyword names, where deferred entries mark blanks still to be filled. project()
 * merges new arguments into a base Projection's blanks, by keyword or by position. It stores the
 * result as an all-Value array or, when any Tree is present, an all-Tree array with Values turned
 * into Literals. The constructor binds Tree entries to the given context, and toString renders the
 * call with blanks shown as the underscore token.
 */
package com.torneno.core.expr;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.DeferredArgumentLiteral;
import com.torneno.core.expr.tree.IsDeferredArgumentLiteral;
import com.torneno.core.expr.tree.Literal;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An Id that encapsulates the values passed to an invocation of a CallableId.
 */
public final class Projection extends Id {
	/**
	 * Used only by clone(), which rebuilds a Projection on the same base.
	 */
	private final Id base;

	/**
	 * Built through project(), the runtime type is Tree[] or Value[]; ProjectionEvaluable tests
	 * that type to decide whether entries must be evaluated.
	 */
	private final Object[] projectValues;
	private final String[] projectKeywords;

	private Projection(final Id base, Object[] projectValues, String[] projectKeywords, AppianScriptContext context) {
		super(base, base.getDomain());
		this.base = base;
		// An empty array is stored as null, so callers must test for null, and toString then
		// prints just the name.
		this.projectValues = (projectValues != null && projectValues.length == 0) ? null : projectValues;
		this.projectKeywords = (projectKeywords != null && projectKeywords.length == 0) ? null : projectKeywords;
		if (projectValues != null && projectKeywords != null) {
			Preconditions.checkArgument(projectValues.length == projectKeywords.length);
		}
		// Wraps Tree entries in place in the caller's array, which is the stored array unless it
		// was empty; with a null context, as from clone, entries are kept as they are.
		if (projectValues != null && context != null) {
			for (int i = 0; i < projectValues.length; i++) {
				projectValues[i] = processProjectValue(projectValues[i], context);
			}
		}
	}

	public Object[] getProjectValues() {
		return projectValues;
	}

	public String[] getProjectKeywords() {
		return projectKeywords;
	}

	/**
	 * Returns an Id without the values.
	 */
	public Id removeProjection() {
		return new Id(this, getDomain());
	}

	private static Object processProjectValue(Object value, AppianScriptContext context) {
		if (value instanceof Tree) {
			return TreeWithContext.newInstance((Tree)value, context);
		} else {
			return value;
		}
	}

	/**
	 * A blank is either a tree node implementing IsDeferredArgumentLiteral or a Value of type
	 * DEFERRED; null and everything else count as bound.
	 */
	public static boolean isDeferred(Object value) {
		if (value instanceof IsDeferredArgumentLiteral) {
			return true;
		} else if (value instanceof Value) {
			return Type.DEFERRED.equals(((Value)value).getType());
		} else {
			return false;
		}
	}

	/**
	 * Creates a Projection of the given values (and optional keywords) on the base id. If the base is
	 * itself a Projection, its deferred values are filled in by the given values.
	 */
	public static Projection project(Id base, Object[] projectValues, String[] projectKeywords, AppianScriptContext context) {
		if (projectValues == null) {
			throw new NullPointerException("Cannot project on null values");
		}

		// Empty keywords mean positional; otherwise the counts must match, so 2 keywords against 3
		// values throws.
		if (projectKeywords != null && projectKeywords.length == 0) {
			projectKeywords = null;
		} else if (projectKeywords != null && (projectValues.length != projectKeywords.length)) {
			throw new IllegalArgumentException("Cannot project " + projectKeywords.length + " keywords against " + projectValues.length + " values");
		}

		Object[] thisProjectValues = null;
		String[] thisProjectKeywords = null;
		boolean isBaseProjection = base instanceof Projection;
		if (isBaseProjection) {
			thisProjectValues = ((Projection)base).getProjectValues();
			thisProjectKeywords = ((Projection)base).getProjectKeywords();
		}

		// A base bound purely by position cannot take keyword arguments.
		if ((thisProjectValues != null && thisProjectKeywords == null) && projectKeywords != null) {
			throw new IllegalArgumentException("Cannot apply keyword arguments to partial function with positional (non-keyword) arguments");
		}

		Id id = new Id(base, base.getDomain());

		//if the partial function only has keywords, then we need to generate the keywords for the new projection
		if (projectKeywords == null && thisProjectKeywords != null && thisProjectValues != null) {
			// Names each new positional value after the base's blanks in order: base keywords [a,
			// b, c] with values [1, _, _] and new values [x, y] give keywords [b, c]; with only
			// one blank the counter stops at 1, below the length 2, and the exception below
			// follows.
			projectKeywords = new String[(int)(projectValues.length)];
			int fillCounter = 0;
			for (int i = 0; i < thisProjectValues.length; ++i) {
				if (isDeferred(thisProjectValues[i])) {
					projectKeywords[fillCounter++] = thisProjectKeywords[i];
					if (fillCounter == projectKeywords.length) {
						break;
					}
				}
			}
			if (fillCounter < projectKeywords.length) {
				throw new IllegalArgumentException("Invalid usage of keywords and non-keyword arguments in partial function " +
						"evaluation. The number of inputs cannot exceed the number of blanks to fill when keywords are used in the " +
						"partial function.");
			}
		}

		if (projectKeywords != null) {
			return fromKeywordArguments(id, thisProjectValues, thisProjectKeywords, projectValues, projectKeywords, context);
		} else {
			return fromPositionalArguments(id, thisProjectValues, projectValues, context);
		}
	}

	/**
	 * When partially applying a function with positional arguments.
	 */
	private static Projection fromPositionalArguments(Id id, Object[] thisProjectValues, Object[] projectValues, AppianScriptContext context) {
		// Fills the base's blanks left to right, then appends leftover values: base [1, _, 3, _]
		// with [x] gives [1, x, 3, _], and with [x, y, z] gives [1, x, 3, y, z].
		boolean hasTrees = false;
		List<Object> params = new ArrayList<Object>();
		int fillCounter = 0;
		if (thisProjectValues != null) {
			for (Object param : thisProjectValues) {
				Object effectiveParam = null;
				if (param != null && isDeferred(param)) {
					if (fillCounter < projectValues.length) {
						effectiveParam = projectValues[fillCounter++];
					}
					else {
						effectiveParam = param;
					}
				} else {
					effectiveParam = param;
				}
				params.add(effectiveParam);
				hasTrees |= (effectiveParam instanceof Tree);
			}
		}

		while (fillCounter < projectValues.length) {
			Object param = projectValues[fillCounter++];
			params.add(param);
			hasTrees |= (param instanceof Tree);
		}

		int size = params.size();
		// Any Tree forces a Tree[]; non-Tree entries are cast to Value and become Literals, a
		// deferred Value becoming the DeferredArgumentLiteral so isDeferred still sees the blank.
		projectValues = hasTrees ? new Tree[size] : new Value[size];
		for (int i = 0; i < size; i++) {
			Object rawValue = params.get(i);
			if (hasTrees) {
				if (rawValue instanceof Tree) {
					projectValues[i] = rawValue;
				} else {
					Value value = (Value) rawValue;
					projectValues[i] = toLiteral(value);
				}
			} else {
				projectValues[i] = rawValue;
			}
		}

		return new Projection(id, projectValues, null, context);
	}

	/*
	 * When partially applying a function with keyword arguments.
	 */
	private static Projection fromKeywordArguments(Id id, Object[] thisProjectValues, String[] thisProjectKeywords, Object[] projectValues, String[] projectKeywords, AppianScriptContext context) {
		// Build set of keywords; a deferred or null value does not replace an already bound one.
		Map<String, Object> map = new LinkedHashMap<String, Object>(); // keyword -> (value | null)
		// The LinkedHashMap keeps first-seen keyword order and a bound value overwrites in place:
		// base {a: _, b: 2} with new {a: 5, c: _} gives {a: 5, b: 2, c: _}, and new {b: _} leaves
		// b as 2.
		if (thisProjectKeywords != null && thisProjectValues != null) {
			for (int i = 0; i < thisProjectKeywords.length; i++) {
				Object value = thisProjectValues[i];
				String key = thisProjectKeywords[i];
				if (((value != null && !isDeferred(value)) || !map.containsKey(key))) {
					map.put(key, value);
				}
			}
		}
		for (int i = 0; i < projectKeywords.length; i++) {
			Object value = projectValues[i];
			String key = projectKeywords[i];
			if (((value != null && !isDeferred(value)) || !map.containsKey(key))) {
				map.put(key, value);
			}
		}

		int length = map.size();
		projectKeywords = new String[length];
		Object[] values = new Object[length];
		boolean hasTrees = false;

		int i = 0;
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			projectKeywords[i] = entry.getKey();
			Object value = entry.getValue();
			values[i] = value;
			hasTrees |= (value instanceof Tree);
			i++;
		}

		// Same Tree-or-Value normalization as the positional path.
		projectValues = hasTrees ? new Tree[length] : new Value[length];
		for (int j = 0; j < values.length; j++) {
			if (hasTrees) {
				if (values[j] instanceof Tree) {
						projectValues[j] = values[j];
				} else {
						Value value = (Value) values[j];
						projectValues[j] = toLiteral(value);
				}
			} else {
				projectValues[j] = values[j];
			}
		}

		return new Projection(id, projectValues, projectKeywords, context);
	}

	private static Literal toLiteral(Value value) {
		return Type.DEFERRED.equals(value.getType()) ?
				DeferredArgumentLiteral.getInstance() :
					new Literal(value);
	}

	/**
	 * Returns a reference to the projection while any blank remains; null tells the caller every
	 * argument is bound and the call can run.
	 */
	public static Value projectedId(Id projected, Object[] body) {
		for (Object check : body) {
			if (check != null && isDeferred(check)) {
				return Type.ID_REFERENCE.valueOf(projected);
			}
		}
		return null;
	}

	/**
	 * As arguments are evaluated, the projected values are updated. This method returns a value
	 * containing the projection with the updated arguments.
	 */
	public static Value supplementProjectedId(EvalPath evalPath, AppianScriptContext context, Id projected, Object[] body, String[] keywords) {
		// When body still has a blank, merges body and keywords into projected and returns a
		// reference tagged with evalPath; otherwise null, leaving evaluation to the caller.
		for (Object obj : body) {
			if (obj != null && isDeferred(obj)) {
				return Type.ID_REFERENCE.valueOf(evalPath, Projection.project(projected, body, keywords, context));
			}
		}

		return null;
	}

	/**
	 * Returns the string representing the projection, but does NOT evaluate the arguments.
	 */
	@Override
	public String toString() {
		return toString(null, false);
	}

	/**
	 * Keywords, when present, prefix each value with the assign token; Trees print their body
	 * text, and Values, optionally dereferenced, print as expressions in context.
	 */
	public String toString(AppianScriptContext context, boolean dereference) {
		String escapedName = super.toString();
		if (projectValues == null) {
			return escapedName;
		}
		int length = projectValues.length;

		StringBuilder sb = new StringBuilder(escapedName);

		// Append the projected values as an argument list
		sb.append('(');
		for (int i = 0; i < length; ++i) {
			if (i != 0) {
				sb.append(", ");
			}

			Object value = projectValues[i];
			if (projectKeywords != null && i < projectKeywords.length) {
				sb.append(projectKeywords[i]);
				sb.append(Lex.Token.ASSIGN.getText());
			}

			if (value == null) {
				sb.append("null");
			} else if (isDeferred(value)) {
				sb.append(Lex.Token.UNDERSCORE.getText());
			} else if (value instanceof Tree) {
				((Tree) value).appendBodyString(sb, false);
			} else {
				String projectedValue;
				try {
					Value v = (Value)value;
					if (dereference) {
						v = v.dereference();
					}
					// A null result is appended as the text null.
					projectedValue = (v == null) ? null : v.toExpression(context);
				} catch (Exception e) {
					projectedValue = "error(\"exception\")";
				}
				sb.append(projectedValue);
			}
		}
		sb.append(')');

		return sb.toString();
	}

	@Override
	public Object clone() {
		// Copies both arrays so the clone's slots are independent while the elements are shared;
		// the null context leaves entries as they are.
		return new Projection(
				base,
				(projectValues == null) ? null : projectValues.clone(),
				(projectKeywords == null) ? null : projectKeywords.clone(),
				null);
	}
}
