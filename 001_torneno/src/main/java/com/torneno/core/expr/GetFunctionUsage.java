/*
 * Expression function that counts chosen user-defined rules in an expression. The first argument
 * is the expression text and each later argument is a rule name; the result maps each requested
 * name that was found to its count.
 */
package com.torneno.core.expr;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.discovery.Discovery;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class GetFunctionUsage extends Function {

  public static final Id FN_ID = new Id(Domain.SYS, "getFunctionUsage");

  @Override
  public Value eval(final EvalPath evalPath, final Value values[], final AppianScriptContext context) throws ScriptException {
    check(values, 2);
    String expression = Type.STRING.castStorage(values[0], context);
    // Names are lowercased into a set, so "Foo" and "foo" are asked for once.
    Set<String> ruleNamesToCount = Arrays.stream(values)
        .skip(1)
        .map(value -> Type.STRING.castStorage(value, context).toLowerCase())
        .collect(Collectors.toSet());

    Map<String, Long> ruleCounts = Discovery.getUserDefinedFunctionUsages(expression);

    // Only keys equal to a lowercased name survive: counts {a=2, c=1} with names "A","b" give {a:
    // 2}.
    Map<String, Long> filteredWithRules = ruleCounts.keySet().stream()
        .filter(ruleNamesToCount::contains)
        .collect(Collectors.toMap(ruleName -> ruleName, ruleCounts::get));

    // Long counts are narrowed to int here.
    return Type.MAP.valueOf(ImmutableDictionary.of(filteredWithRules, count -> Type.INTEGER.valueOf(count.intValue())));
  }

}
