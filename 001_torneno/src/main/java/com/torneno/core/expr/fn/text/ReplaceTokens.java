/*
 * Implements replaceTokens by handing the template and the replacement arguments to
 * java.text.MessageFormat with the context's locale. With no arguments it returns a null string,
 * and with one argument it only casts that argument to text. Otherwise the first argument is the
 * template, and the others are checked against a small set of scalar types before formatting.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.IntStream;

/**
 * A function named 'replaceTokens' that takes in a string with placeholders,
 * and then a number of values and replaces all the placeholders with those values
 * in the order they appear.
 */
public class ReplaceTokens extends Function {

  public static final Id FN_ID = new Id(Domain.SYS, "replaceTokens");

  /**
   * Only booleans, doubles, integers, nulls and strings may be substituted; the LinkedHashSet
   * keeps this order when the set is printed in the error message.
   */
  private static final Set<Type> ALLOWED_PLACE_HOLDER_TYPES = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(Type.BOOLEAN, Type.DOUBLE, Type.INTEGER, Type.NULL, Type.STRING)));

  @Override
  public Value eval(EvalPath evalPath, Value[] values, AppianScriptContext context) throws ScriptException {

    if(values.length == 0) {
      return Type.STRING.nullValue();
    }
    else if (values.length == 1) {
      return Type.STRING.cast(values[0], context);
    }
    else {
      String templateString = Type.STRING.castStorage(values[0], context);

      Object[] replacements = getReplacements(values);
      // MessageFormat numbers placeholders from 0, so {0} takes the second argument. Its pattern
      // rules, such as quoting with apostrophes, apply to the template.
      MessageFormat messageFormat = new MessageFormat(templateString, context.getLocale());

      return Type.STRING.valueOf(messageFormat.format(replacements));
    }
  }


  /**
   * Collects the runtime values of arguments 1 onward in order and throws IllegalArgumentException
   * for any argument whose type is not in the allowed set.
   */
  private Object[] getReplacements(Value[] values) {
    return IntStream.range(1, values.length)
            .mapToObj(index -> {
              Value value = values[index].getRuntimeValue();

              if(ALLOWED_PLACE_HOLDER_TYPES.contains(value.getType())) { return value.getValue(); }
              else { throw new IllegalArgumentException("The replacement parameter of replaceTokens only accepts the following types: " + ALLOWED_PLACE_HOLDER_TYPES + ", received " + value.getType()); }
            })
            .toArray(Object[]::new);
  }
}
