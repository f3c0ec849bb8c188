/*
 * Keyword-capable expression function that adds URL-encoded parameters to a path. eval0 reads the
 * path, the names and the values by position, checks them, pads missing values, and then hands
 * encoding and merging to UrlHelpers. Plain eval is not a supported entry point.
 */
package com.torneno.core.expr.fn.url;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.core.util.PortableArrayUtils;

import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

public class UrlWithParameters extends PublicFunction {
  public static final String FN_NAME = "urlwithparameters";

  @Override
  public boolean supportsKeywords() {
    return true;
  }

  @Override
  public Value eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) throws ScriptException {
    // Missing positions give null instead of an index error, so the blank-path and empty-names
    // errors are raised before the argument count is checked.
    String path = (String) safeGet(value, 0).map(Value::getValue)
        .orElse(null);

    String[] parameterNames = safeGet(value, 1).map(castAsListOfString(context))
        .orElse(null);

    String[] parameterValues = safeGet(value, 2).map(castAsListOfString(context))
        .orElse(null);

    if(Strings.isBlank(path)) {
      throw new ScriptException("The path can't be blank.");
    }

    if(PortableArrayUtils.isEmpty(parameterNames)) {
      throw new ScriptException("At least one parameter name must be specified.");
    }

    // We allow the user to only set the params names
    check(value, 2, 3);

    // When only two arguments are given there are no values, so every name is padded with a blank
    // value.
    parameterValues = parameterValues == null ? new String[0] : parameterValues;

    if(parameterNames.length != parameterValues.length) {
      // More values than names is an error; fewer values is allowed and is padded below.
      if(parameterNames.length < parameterValues.length) {
        throw new ScriptException(
            "The number of provided parameter values is greater than the number of parameter names.");
      }

      // Example: three names and one value give two null padding entries, which are appended to
      // make three values; UrlHelpers then applies its blank-value handling to them.
      String[] blanks = new String[parameterNames.length - parameterValues.length];
      parameterValues = PortableArrayUtils.appendAllInto(parameterValues, blanks,
          new String[PortableArrayUtils.allLength(parameterValues, blanks)]);
    }

    String queryString = UrlHelpers.buildQueryStringFromKeysAndValues(parameterNames, parameterValues);
    return Type.STRING.valueOf(UrlHelpers.buildUrlFromPathAndQueryString(path, queryString));
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    throw new UnsupportedOperationException("Eval should never be called on urlwithparameters");
  }

  /**
   * Returns empty for an out-of-range index, so optional trailing arguments can be read without
   * bounds errors.
   */
  private static Optional<Value<?>> safeGet(Value<?>[] items, int index) {
    if (index < 0 || index >= items.length) {
      return Optional.empty();
    }

    return Optional.of(items[index]);
  }

  private static Function<Value<?>, String[]> castAsListOfString(AppianScriptContext context) {
    return value -> Type.LIST_OF_STRING.castStorage(value.enlist(), context.getSession());
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.PARTIALLY_SUPPORTED_IN_DYNAMIC_OFFLINE_AND_SUPPORTED_IN_PORTALS;
  }
}
