package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Condense;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.structure.StructureTypes;
import com.torneno.core.type.ParseText;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.Set;

/**
 * Converts text into an integer, double, date, time or datetime. With a second argument the text
 * is split first and a list is returned.
 */
public class ValueOf extends PublicFunction {

	public static final String FN_NAME = "value";

	private Split splitFunction = new Split();

	@Override
	public Value eval(EvalPath evalPath, Value[] values, AppianScriptContext context) throws ScriptException {
		nullCheck(values, 1, 2);
		Session session = context.getSession();

		Value splitValue;
		// Two arguments are passed to Split as they are, and each piece is converted below.
		if (values.length == 2) {
			// can provide a custom delimeter to split the string by, in which case we return a list and
			// minimize the cast for convenience
			splitValue = splitFunction.eval(evalPath, null, values, context);
		}
		else {
			Value param = values[0];
			Type paramType = param.getType();
			// A single non-list value is cast to text and converted on its own, so the result
			// stays scalar.
			if (!paramType.isListType()) {
				param = Type.STRING.cast(param, session);
				String singleStringValue = (String)param.getValue();
				return valueOf(singleStringValue, session);
			}

			// Any list is cast to a list of text so that each item can be converted separately.
			splitValue = Type.LIST_OF_STRING.cast(param, context.getSession());
			paramType = Type.LIST_OF_STRING;
		}

		String[] vals = (String[])splitValue.getValue();

		// Nothing to convert, so an empty list of variant is returned without calling condense.
		if (vals.length == 0) {
			return Type.LIST_OF_VARIANT.valueOf((Variant[])Type.LIST_OF_VARIANT.emptyOf());
		}

		Value[] results = new Value[vals.length];
		for (int i = 0; i < vals.length; i++) {
			results[i] = valueOf(vals[i], session);
		}

		// Items that convert to different types cannot share one typed list.
		Value resultValue = Condense.condenseList(results, session);
		if (resultValue.getType().equals(Type.LIST_OF_VARIANT)) {
			// Often times doubles are the right cast, and the condense can handle getting us the right
			// cast if lucky, else we're left with a list of variant
			resultValue = Type.LIST_OF_DOUBLE.cast(resultValue, session);
		}
		return resultValue;
	}

	/**
	 * <p>
	 * Attempts to cast the string given into an Integer, Double,
	 * Date, Time or Datetime.
	 * </p>
	 * <p>If the string is invalid, then an InvalidTypeException will be thrown.</p>
	 * @param s - the text to convert
	 * @param session - the session used for casting and parsing
	 * @return the converted value, or a null Integer for null or empty text
	 * @throws InvalidTypeException if the text cannot be converted
	 */
	public static Value valueOf(String s, Session session) throws InvalidTypeException {
		if (s == null || "".equals(s)) {
			return Type.INTEGER.valueOf(null);
		}
		// Only repeated separators count, so "-5" and "1.5" stay numbers, while "1:2:3" and
		// "1.2.3" go to ParseText.
		boolean castToDate = moreThanOne(s, ':') // time is most definite
				|| moreThanOne(s, '/') // date format is next
				|| moreThanOne(s, '-') // date format
				|| moreThanOne(s, '.');
		if (castToDate) {
			return ParseText.parse(s, false, session);
		}
		String decimal = ".";
		// One dot means a double, for example "1.5". Anything else, such as "42", is cast to an
		// integer.
		if (s.contains(".")) {
			return Type.DOUBLE.cast(Type.STRING.valueOf(s), session);
		}
		return Type.INTEGER.cast(Type.STRING.valueOf(s), session);
	}

	/**
	 * Uses String.indexOf() to determine if `find` occurs more than once in `s`.
	 * @param s - the string
	 * @param find - the character to find
	 * @return true if `find` occurs more than once in `s`, otherwise false
	 */
	public static boolean moreThanOne(String s, char find) {
		// The second search starts after the first hit. For "a:b", first is 1 and the search from
		// 2 finds nothing, so the result is false.
		int first = s.indexOf(find);
		return (first > -1 && s.indexOf(find, first + 1) > -1);
	}

	@Override
	public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) throws ScriptException {
		// Reports the scalar and list types this function can produce.
		return new StructureTypes(Type.TIMESTAMP, Type.LIST_OF_TIMESTAMP, Type.DATE, Type.LIST_OF_DATE, Type.TIME, Type.LIST_OF_TIME,
				Type.DOUBLE, Type.LIST_OF_DOUBLE, Type.INTEGER, Type.LIST_OF_INTEGER, Type.LIST_OF_VARIANT);
	}

	@Override
	public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
		return EvaluationEnvironmentType.UNSUPPORTED_IN_DYNAMIC_OFFLINE_AND_PORTALS;
	}
}
