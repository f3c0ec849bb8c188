package com.torneno.core.expr.fn.designview;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.exprdesigner.LazyParseModel;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.exprdesigner.sysrulemetadata.SystemRuleMetadata;
import com.google.common.base.Preconditions;

import java.util.Locale;

/**
 * Expression function to get a node and return a friendly name to be displayed on the
 * design pane for a node.
 */
public class GetNodeDisplayNameAppianInternal extends Function {
  public static final String FN_NAME = "getNodeDisplayName_appian_internal";

  @Override
  public boolean hideFromTrace() {
    return true;
  }

  /**
   * Return a friendly name to be displayed on the design pane for a particular node.
   *
   * @param evalPath Expression tree evaluation context
   * @param value Two values: the parent parse model (may be null) and the child parse model
   * @param context The context which contains context information such as locale
   * @return the display name of the child node
   */
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    // Exactly two arguments are required, and only the parent may be null.
    super.check(value, 2, 2);

    // Get the appropriate parse model from the dictionary param
    ParseModel parentParseModel = Value.isNull(value[0]) ? null : new LazyParseModel(value[0]);
    ParseModel childParseModel = new LazyParseModel(value[1]);

    return Type.STRING.valueOf(getNodeDisplayName(parentParseModel, childParseModel, context.getLocale()));
  }

  /**
   * Returns the displayed name for the given parse model node.
   *
   * @param parentParseModel parseModel data representation of the parent node
   * @param childParseModel parseModel data representation of expression node to access name of
   * @param locale Locale of the user
   * @return friendly name of the given node or fall back to the type display name if
   *     appropriate.
   */
  public static String getNodeDisplayName(ParseModel parentParseModel, ParseModel childParseModel, Locale locale) {
    // Check order matters. Literals and expressions come first. A system rule with metadata gets
    // its friendly name even if it is also callable.
    Preconditions.checkNotNull(childParseModel, "The child parse model must not be null.");

    // Literals and expressions are displayed as their value.
    if (childParseModel.isLiteral() || childParseModel.isExpression()) {
      return childParseModel.getValue();
    }

    String nodeName = childParseModel.getName();

    // If this a system rule then return the friendly name, if the
    // system rule metadata can't be found default on the display name that we already have
    if (childParseModel.isSystemRule() && SystemRuleMetadata.getRuleEntry(childParseModel).isPresent()) {
      return GetFriendlyNameAppianInternal.getFriendlyName(nodeName, locale);
    }

    // Callables are always displayed as their name.
    if (childParseModel.isCallable()) {
      return nodeName;
    }

    // Finally, default to the typeDisplayName
    return GetTypeDisplayNameAppianInternal.getTypeDisplayName(parentParseModel, childParseModel, locale);
  }
}
