package com.torneno.core.expr.fn.sail;

import com.torneno.core.data.ValueFieldAddressable;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A function for extracting a list of values based on a list of keys. If the keys to retrieve are not provided,
 * then the list of all values are returned.
 * <ul>
 * The syntax of this function is:
 * <li>The function takes either a dictionary or a map.</li>
 * <li>If only one parameter (the source) is provided, then all data from map are fetched.</li>
 * <li>If a desired list of keys (parameter 2) is provided, then only those values from the source are fetched.</li>
 * </ul>
 */
public class GetValuesFromMapOrDictionary extends Function {
  private static final long serialVersionUID = 1;

  public static final Id FN_ID = new Id(Domain.SYS, "dod_util_getValuesFromMapOrDictionary");
  private static final String[] KEYWORDS = {"source", "keys"};

  public GetValuesFromMapOrDictionary() {
    setKeywords(KEYWORDS);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    // Accepts one or two arguments: the source and, optionally, the keys.
    check(value, 1, KEYWORDS.length);

    Value sourceValue = value[0].getRuntimeValue();

    // Check for special case where value is null
    if (sourceValue.isNull()) {
      // A null source yields an empty list, not null, so callers can always iterate the result.
      return Type.LIST_OF_VARIANT.valueOf(new Variant[0]);
    }

    Type sourceType = sourceValue.getType();
    if (!Type.isOneOf(sourceType, Type.DICTIONARY, Type.MAP)) {
      throw new RuntimeException("Got a non-Map, non-Dictionary 'source' argument of type: " + sourceType);
    }

    // An absent, null or empty keys argument all mean every value; a single non-list key is
    // treated as a one-element list.
    List<String> desiredKeys = (value.length > 1) ? getKeysFromListValue(value[1].getRuntimeValue()) : Collections.emptyList();

    ValueFieldAddressable source = (ValueFieldAddressable) sourceValue.getValue();

    Stream<Variant> returnValuesStream = desiredKeys.isEmpty()
      ? source.getFieldsAsList().stream().map(v -> new Variant(v.getRuntimeValue()))
      : desiredKeys.stream().map(k -> new Variant(source.getValue(k).getRuntimeValue()));

    // Null values are dropped, so the result can be shorter than the keys and positions need not
    // match: keys a, b, c with b null give two items.
    Variant[] returnValues = returnValuesStream.filter(v -> !v.isNull()).toArray(Variant[]::new);

    return Type.LIST_OF_VARIANT.valueOf(returnValues);
  }

  private List<String> getKeysFromListValue(Value value) {
    if (value.isNull()) {
      return Collections.emptyList();
    }

    Type type = value.getType();
    if (type.isListType()) {
      // Each key is turned into its string form, so non-string keys are matched by that text.
      return Stream.of((Object[]) value.getValue())
        .map(Object::toString)
        .collect(Collectors.toCollection(LinkedList::new));
    } else {
      return Collections.singletonList(value.getValue().toString());
    }
  }
}
