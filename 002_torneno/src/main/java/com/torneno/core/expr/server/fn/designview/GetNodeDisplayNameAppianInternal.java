/*
 * Chooses the label shown for a parse-model node in the design view. eval wraps both arguments as
 * lazy parse models and allows a null parent. getNodeDisplayName then checks the child in order:
 * literals and expressions show their value, system rules with known metadata get a localized
 * friendly name, other callables keep their raw name, and everything else is named by
 * GetTypeDisplayNameAppianInternal.
 */
package com.torneno.core.expr.server.fn.designview;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.exprdesigner.LazyParseModel;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.exprdesigner.sysrulemetadata.SystemRuleMetadata;
import com.google.common.base.Preconditions;

import java.util.Locale;

public class GetNodeDisplayNameAppianInternal extends Function {

  public static final String FN_NAME = "getNodeDisplayName_appian_internal";

  @Override
  public boolean hideFromTrace() {
    return true;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    super.check(value, 2, 2);
    ParseModel parentParseModel = Value.isNull(value[0]) ? null : new LazyParseModel(value[0]);
    ParseModel childParseModel = new LazyParseModel(value[1]);
    return Type.STRING.valueOf(getNodeDisplayName(parentParseModel, childParseModel, context.getLocale()));
  }

  public static String getNodeDisplayName(ParseModel parentParseModel, ParseModel childParseModel, Locale locale) {
    Preconditions.checkNotNull(childParseModel, "The child parse model must not be null.");

    if (childParseModel.isLiteral() || childParseModel.isExpression()) {
      return childParseModel.getValue();
    }
    String nodeName = childParseModel.getName();

    // A system rule that is missing from SystemRuleMetadata is not translated here and falls
    // through to the isCallable test.
    if (childParseModel.isSystemRule() && SystemRuleMetadata.getRuleEntry(childParseModel).isPresent()) {
      return GetFriendlyNameAppianInternal.getFriendlyName(nodeName, locale);
    } else if (childParseModel.isCallable()) {
      return nodeName;
    }

    return GetTypeDisplayNameAppianInternal.getTypeDisplayName(parentParseModel, childParseModel, locale);
  }
}
