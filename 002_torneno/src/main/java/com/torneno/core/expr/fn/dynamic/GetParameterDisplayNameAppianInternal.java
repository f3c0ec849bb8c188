package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.exprdesigner.DictionaryToParseModelDeserializer;
import com.torneno.exprdesigner.sysrulemetadata.DesignViewOverrideParameterName;
import com.torneno.exprdesigner.sysrulemetadata.RuleEntry;
import com.torneno.exprdesigner.sysrulemetadata.RuleInputEntry;
import com.torneno.exprdesigner.sysrulemetadata.SystemRuleMetadata;

import java.util.Locale;

import com.torneno.core.expr.exceptions.ScriptException;

/**
 * This function returns the parameter display names. For special functions like a!with,
 * a!load and a!choose we calculate the translated parameter display name whereas for user defined rules
 * and other functions the parameter name is returned as is.
 *
 */
public class GetParameterDisplayNameAppianInternal extends Function {
  /**
   * (non-Javadoc)
   *
   * @see com.torneno.core.expr.fn.Function#hideFromTrace()
   */
  @Override
  public boolean hideFromTrace() {
    return true;
  }


  /**
   * Method to get the parameter display name for the child node
   * @param args
   *          (args[0] - parent parseModel, args[1] - parseModel of the child (argument))
   * @return parameter display name
   * @throws ScriptException
   */
  @Override
  public Value eval(final EvalPath evalPath, final Value[] args, final AppianScriptContext context) throws ScriptException {
    // Exactly two arguments are required, and both casts assume each argument holds a parse-model
    // dictionary.
    super.check(args, 2, 2);
    Dictionary parentParseModel = (Dictionary) args[0].getValue();
    Dictionary childParseModel = (Dictionary) args[1].getValue();
    return getParameterDisplayName(parentParseModel, childParseModel, context.getLocale());
  }

  /**
   * @param parentParseModel
   * @param childParseModel
   * @param locale
   * @return parameter display name
   * @throws ScriptException
   */
  public static Value getParameterDisplayName(Dictionary parentParseModel, Dictionary childParseModel, Locale locale) throws ScriptException {
    // String.valueOf turns a missing "name" entry into the text "null", so the toLowerCase call
    // below cannot fail on a null.
    String ruleName = String.valueOf(parentParseModel.get("name"));
    String parameterName = String.valueOf(childParseModel.get("elementName"));
    // For user defined rules we just return the parameterName.
    // For native function, if it is a special function like a!with, a!load and a!choose,
    // we compute the display name. Otherwise displayName = parameterName.
    if (!DictionaryToParseModelDeserializer.isSystemRule(parentParseModel)) {
      if(isSpecialFunction(parentParseModel, ruleName)) {
        // Special functions translate the parameter name in its original case, while the
        // system-rule fallback lower-cases it first.
        return GetFriendlyNameAppianInternal.getFriendlyName(Type.STRING.valueOf(parameterName),locale);
      }
      return Type.STRING.valueOf(parameterName);
    }

    // Rule metadata is looked up by the lower-cased rule name.
    RuleEntry systemRuleEntry = (RuleEntry) SystemRuleMetadata.getSystemRuleMetadataMap().get(ruleName.toLowerCase());
    if (systemRuleEntry == null) {
      // A system rule with no metadata keeps its raw parameter name, untranslated.
      return Type.STRING.valueOf(parameterName);
    }

    // Rule inputs are looked up by the lower-cased parameter name.
    RuleInputEntry ruleInputEntry = systemRuleEntry.getRuleInput(parameterName.toLowerCase());
    if (ruleInputEntry != null) {
      DesignViewOverrideParameterName specificParameter = ruleInputEntry.getParameterName();
      if (specificParameter != null) {
        // A localized override takes precedence over the generated friendly name.
        return Type.STRING.valueOf(specificParameter.getParameterName(locale));
      }
    }

    // We give the friendly name if there's no override defined for the parameter
    return GetFriendlyNameAppianInternal.getFriendlyName(Type.STRING.valueOf(parameterName.toLowerCase()),locale);
  }


  /**
   * Function returns if a function is a special function like a!choose,
   * a!with and a!load.
   *
   * @param parseModel
   * @param ruleName
   * @return boolean - true for above functions, false otherwise
   */
  private static boolean isSpecialFunction(Dictionary parseModel, String ruleName) {
    // Names are compared exactly and case-sensitively, without any "a!" prefix, and only for parse
    // models that are functions.
    return DictionaryToParseModelDeserializer.isFunction(parseModel) &&
      ("with".equals(ruleName) || "load".equals(ruleName) || "choose".equals(ruleName));
  }
}
