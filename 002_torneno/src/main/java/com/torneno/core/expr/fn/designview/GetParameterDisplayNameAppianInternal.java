package com.torneno.core.expr.fn.designview;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.exprdesigner.LazyParseModel;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.exprdesigner.sysrulemetadata.DesignViewOverrideParameterName;
import com.torneno.exprdesigner.sysrulemetadata.RuleEntry;
import com.torneno.exprdesigner.sysrulemetadata.RuleInputEntry;
import com.torneno.exprdesigner.sysrulemetadata.SystemRuleMetadata;
import com.google.common.base.Preconditions;

import java.util.Locale;
import java.util.Optional;

import com.torneno.core.expr.exceptions.ScriptException;

/**
 * Expression function to get a node and return a friendly parameter name to be displayed on the
 * design pane for a node.
 */
public class GetParameterDisplayNameAppianInternal extends Function {
  public static final String FN_NAME = "getParameterDisplayName_appian_internal";

  @Override
  public boolean hideFromTrace() {
    return true;
  }

  /**
   * Return a friendly parameter name to be displayed on the design pane for a particular node.
   *
   * @param evalPath Expression tree evaluation context
   * @param value Two values: the parent parse model and the child parse model
   * @param context The context which contains context information such as locale
   * @return the parameter display name of the child node
   * @throws ScriptException Raised if there are any problems during invocation
   */
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context)
      throws ScriptException {
    // Both arguments are wrapped without a null check, unlike the sibling display name functions.
    super.check(value, 2, 2);

    // Get the appropriate parse model from the dictionary param
    ParseModel parentParseModel = new LazyParseModel(value[0]);
    ParseModel childParseModel = new LazyParseModel(value[1]);

    return Type.STRING.valueOf(getParameterDisplayName(parentParseModel, childParseModel, context.getLocale()));
  }

  /**
   * Returns the friendly parameter name for the child parse model node.
   *
   * @param parentParseModel Parse model data representation of the parent node of the one we want
   *     the parameter name of.
   * @param childParseModel Parse model data representation of the node we want the parameter name
   *     of.
   * @param locale Locale of the user
   *
   * @return null if the child has no parameter name, otherwise the override or friendly name where
   *     available, or the parameter name itself.
   */
  public static String getParameterDisplayName(ParseModel parentParseModel, ParseModel childParseModel,
      Locale locale) {

    Preconditions.checkNotNull(parentParseModel, "The parent parse model must not be null.");
    Preconditions.checkNotNull(childParseModel, "The child parse model must not be null.");

    String parameterName = childParseModel.getElementName();

    // A node with no element name is not a named parameter, so null is returned, not an empty
    // string.
    if (parameterName == null) {
      return null;
    }

    // If the parent is a sysrule then it's a parameter value for a rule entry (we should look at the rule
    // entry for name override)
    if (parentParseModel.isSystemRule()) {
      // If the system rule's metadata is missing, the raw parameter name is returned. The
      // function-parameter check below is not tried.
      Optional<RuleEntry> systemRuleEntry = SystemRuleMetadata.getRuleEntry(parentParseModel);

      // If the rule entry cannot be found, fall back to the parameter name
      if (systemRuleEntry.isPresent()) {
        // If it has the parameter name then it's a rule input
        if (systemRuleEntry.get().hasRuleInput(parameterName)) {
          // We ask for the rule input entry rather than just the name so that we can check for overrides
          RuleInputEntry ruleInputEntry = systemRuleEntry.get().getRuleInput(parameterName);

          // add the rule input name override if we have it
          DesignViewOverrideParameterName specificParameter = ruleInputEntry.getParameterName();
          // A design view override takes precedence over the friendly names bundle.
          if (specificParameter != null) {
            return specificParameter.getParameterName(locale);
          }
        }

        // Used for inputs with no override and for names that are not inputs of this rule.
        return GetFriendlyNameAppianInternal.getFriendlyName(parameterName, locale);
      }
    } else if (isFriendlyFunctionParameterName(parentParseModel, parameterName)) {
      return GetFriendlyNameAppianInternal.getFriendlyName(parameterName, locale);
    }

    return parameterName;
  }

  private static boolean isFriendlyFunctionParameterName(ParseModel parentParseModel, String parameterName) {
    // The name is lowercased because the handled set holds lowercase entries. Only function
    // parents qualify.
    return parentParseModel.isFunction() && GetFriendlyNameAppianInternal.FUNCTION_PARAMETERS_HANDLED.contains(parameterName.toLowerCase());
  }
}
