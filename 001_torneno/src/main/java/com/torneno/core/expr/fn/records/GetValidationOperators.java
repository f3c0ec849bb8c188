/*
 * Implements a system function that takes a type name and returns the validation operators allowed
 * for that type, each as a dictionary with "operator" and "displayName" text values. A static
 * table, filled once when the class loads, maps types to ordered operator lists. eval resolves the
 * argument to a type, and getDictionaries turns that type's list into dictionaries. A type with no
 * entry in the table yields an empty list rather than an error.
 */
package com.torneno.core.expr.fn.records;

import static com.torneno.core.expr.fn.records.ValidationOperator.BETWEEN;
import static com.torneno.core.expr.fn.records.ValidationOperator.DOES_NOT_END_WITH;
import static com.torneno.core.expr.fn.records.ValidationOperator.DOES_NOT_START_WITH;
import static com.torneno.core.expr.fn.records.ValidationOperator.ENDS_WITH;
import static com.torneno.core.expr.fn.records.ValidationOperator.GREATER_THAN;
import static com.torneno.core.expr.fn.records.ValidationOperator.GREATER_THAN_OR_EQUAL;
import static com.torneno.core.expr.fn.records.ValidationOperator.IS_EQUAL_TO;
import static com.torneno.core.expr.fn.records.ValidationOperator.IS_IN;
import static com.torneno.core.expr.fn.records.ValidationOperator.IS_NOT_EQUAL_TO;
import static com.torneno.core.expr.fn.records.ValidationOperator.IS_NOT_IN;
import static com.torneno.core.expr.fn.records.ValidationOperator.IS_NOT_NULL;
import static com.torneno.core.expr.fn.records.ValidationOperator.IS_NOT_WITHIN;
import static com.torneno.core.expr.fn.records.ValidationOperator.IS_NULL;
import static com.torneno.core.expr.fn.records.ValidationOperator.IS_WITHIN;
import static com.torneno.core.expr.fn.records.ValidationOperator.LESS_THAN;
import static com.torneno.core.expr.fn.records.ValidationOperator.LESS_THAN_OR_EQUAL;
import static com.torneno.core.expr.fn.records.ValidationOperator.NOT_BETWEEN;
import static com.torneno.core.expr.fn.records.ValidationOperator.STARTS_WITH;
import static java.util.Arrays.asList;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class GetValidationOperators extends Function {

  private static final long serialVersionUID = 1L;
  public static final Id FN_ID = new Id(Domain.SYS, "getValidationOperators");

  private static final String[] KEYWORDS = new String[] { "type" };

  /**
   * TIMESTAMP and DOUBLE share the very list objects of DATE and INTEGER, so each pair always
   * offers the same operators in the same order.
   */
  private static final Map<Type, List<ValidationOperator>> TYPE_OPERATOR_MAP = new HashMap<>();
  static {
    TYPE_OPERATOR_MAP.put(Type.STRING, asList(IS_EQUAL_TO, IS_NOT_EQUAL_TO, IS_IN, IS_NOT_IN, STARTS_WITH, DOES_NOT_START_WITH,
        ENDS_WITH, DOES_NOT_END_WITH, IS_NULL, IS_NOT_NULL));

    TYPE_OPERATOR_MAP.put(Type.DATE, asList(IS_EQUAL_TO, IS_NOT_EQUAL_TO, GREATER_THAN, GREATER_THAN_OR_EQUAL, LESS_THAN,
        LESS_THAN_OR_EQUAL, IS_WITHIN, IS_NOT_WITHIN, IS_NULL, IS_NOT_NULL));

    // Must follow the DATE entry: run earlier, get would return null and TIMESTAMP would map to
    // null.
    TYPE_OPERATOR_MAP.put(Type.TIMESTAMP, TYPE_OPERATOR_MAP.get(Type.DATE));

    TYPE_OPERATOR_MAP.put(Type.INTEGER, asList(IS_EQUAL_TO, IS_NOT_EQUAL_TO, GREATER_THAN, GREATER_THAN_OR_EQUAL, LESS_THAN,
        LESS_THAN_OR_EQUAL, IS_NULL, IS_NOT_NULL, BETWEEN, NOT_BETWEEN));

    // Same ordering rule as TIMESTAMP: the INTEGER entry has to exist before this copy is taken.
    TYPE_OPERATOR_MAP.put(Type.DOUBLE, TYPE_OPERATOR_MAP.get(Type.INTEGER));

    TYPE_OPERATOR_MAP.put(Type.BOOLEAN, asList(IS_EQUAL_TO, IS_NOT_EQUAL_TO, IS_NULL, IS_NOT_NULL));

    TYPE_OPERATOR_MAP.put(Type.USERNAME, asList(IS_EQUAL_TO, IS_NOT_EQUAL_TO, IS_IN, IS_NOT_IN, STARTS_WITH, DOES_NOT_START_WITH,
        ENDS_WITH, DOES_NOT_END_WITH));

    TYPE_OPERATOR_MAP.put(Type.GROUP, asList(IS_EQUAL_TO, IS_NOT_EQUAL_TO, STARTS_WITH, DOES_NOT_START_WITH, ENDS_WITH,
        DOES_NOT_END_WITH));

    // Used whenever the argument is null or names no known type, so it offers a broad list drawn
    // from the string, date and number operators.
    TYPE_OPERATOR_MAP.put(Type.NULL, asList(IS_EQUAL_TO, IS_NOT_EQUAL_TO, IS_IN, IS_NOT_IN, STARTS_WITH, DOES_NOT_START_WITH,
        ENDS_WITH, DOES_NOT_END_WITH, IS_NULL, IS_NOT_NULL, GREATER_THAN, GREATER_THAN_OR_EQUAL, LESS_THAN, LESS_THAN_OR_EQUAL,
        IS_WITHIN, IS_NOT_WITHIN, BETWEEN));
  }

  public GetValidationOperators() {
    // Lets callers pass the single argument by the keyword "type" as well as by position.
    setKeywords(KEYWORDS);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 1, 1);
    boolean isTypeValueNull = value[0].isNull();
    // The cast needs the stored value to be a String or null; any other object throws
    // ClassCastException here.
    QName qName = Type.getQualifiedName((String) value[0].getValue());
    // A null argument or an unresolvable name both fall back to Type.NULL, which picks the broad
    // operator list above.
    Type targetType = !isTypeValueNull && qName != null ? Type.getType(qName) : Type.NULL;
    return Type.LIST_OF_DICTIONARY.valueOf(getDictionaries(targetType));
  }

  /**
   * Keeps the table's order. For example, BOOLEAN yields four dictionaries, the first built from
   * IS_EQUAL_TO's toString and display name.
   */
  private Dictionary[] getDictionaries(Type targetType) {
    return TYPE_OPERATOR_MAP
        .getOrDefault(targetType, asList())
        .stream()
        .map(
            operator -> new Dictionary(new String[] { "operator", "displayName" },
                new Value[] { Type.STRING.valueOf(operator.toString()), Type.STRING.valueOf(operator.getDisplayName()) }))
        .toArray(Dictionary[]::new);
  }
}
