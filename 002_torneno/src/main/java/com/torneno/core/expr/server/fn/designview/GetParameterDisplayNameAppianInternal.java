/*
 * Chooses the label for a node that fills a named parameter of its parent call.
 * getParameterDisplayName takes the child's element name and returns null when there is none. For
 * a parent system rule found in SystemRuleMetadata it prefers the rule input's locale-specific
 * override and otherwise uses the generic friendly name. For an ordinary function it translates
 * only the parameter names in FUNCTION_PARAMETERS_HANDLED, and in all remaining cases it returns
 * the raw element name.
 */
package com.torneno.core.expr.server.fn.designview;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.exprdesigner.LazyParseModel;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.exprdesigner.sysrulemetadata.DesignViewOverrideParameterName;
import com.torneno.exprdesigner.sysrulemetadata.RuleEntry;
import com.torneno.exprdesigner.sysrulemetadata.RuleInputEntry;
import com.torneno.exprdesigner.sysrulemetadata.SystemRuleMetadata;
import com.google.common.base.Preconditions;

import java.util.Locale;
import java.util.Optional;

public class GetParameterDisplayNameAppianInternal extends Function {

  public static final String FN_NAME = "getParameterDisplayName_appian_internal";

  public GetParameterDisplayNameAppianInternal() {
  }

  @Override
  public boolean hideFromTrace() {
    return true;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    super.check(value, 2, 2);
    // Unlike GetNodeDisplayNameAppianInternal, this wraps a null parent argument rather than
    // turning it into null.
    ParseModel parentParseModel = new LazyParseModel(value[0]);
    ParseModel childParseModel = new LazyParseModel(value[1]);
    return Type.STRING.valueOf(getParameterDisplayName(parentParseModel, childParseModel, context.getLocale()));
  }

  public static String getParameterDisplayName(ParseModel parentParseModel, ParseModel childParseModel, Locale locale) {
    Preconditions.checkNotNull(parentParseModel, "The parent parse model must not be null.");
    Preconditions.checkNotNull(childParseModel, "The child parse model must not be null.");

    String parameterName = childParseModel.getElementName();

    if (parameterName == null) {
      return null;
    }

    // A system rule that is absent from the metadata skips both branches and returns the raw
    // parameter name.
    if (parentParseModel.isSystemRule()) {
      Optional<RuleEntry> systemRuleEntry = SystemRuleMetadata.getRuleEntry(parentParseModel);

      if (systemRuleEntry.isPresent()) {
        if (systemRuleEntry.get().hasRuleInput(parameterName)) {
          RuleInputEntry ruleInputEntry = systemRuleEntry.get().getRuleInput(parameterName);
          // An input can exist in the metadata without an override name, and in that case the
          // generic friendly name below is used.
          DesignViewOverrideParameterName specificParameter = ruleInputEntry.getParameterName();

          if (specificParameter != null) {
            return specificParameter.getParameterName(locale);
          }
        }

        return GetFriendlyNameAppianInternal.getFriendlyName(parameterName, locale); // If all else fails, try to get the generic friendly name
      }
    } else if (isFriendlyFunctionParameterName(parentParseModel, parameterName)) {
      return GetFriendlyNameAppianInternal.getFriendlyName(parameterName, locale);
    }

    return parameterName;
  }

  private static boolean isFriendlyFunctionParameterName(ParseModel parentParseModel, String parameterName) {
    // The comparison lowercases the name, so "Choice1" and "choice1" both match the handled set.
    return parentParseModel.isFunction() && GetFriendlyNameAppianInternal.FUNCTION_PARAMETERS_HANDLED.contains(parameterName.toLowerCase());
  }

}
