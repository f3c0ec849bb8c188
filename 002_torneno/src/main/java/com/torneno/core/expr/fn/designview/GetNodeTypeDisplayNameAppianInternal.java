package com.torneno.core.expr.fn.designview;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.exprdesigner.LazyParseModel;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.core.data.parsemodel.ParseModelNodeSubtype;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import com.torneno.core.expr.exceptions.ScriptException;

/**
 * Expression function to get a node and return a friendly type name to be displayed on the
 * design pane for a node. An empty nodeType will display the default type name.
 */
public class GetNodeTypeDisplayNameAppianInternal extends Function {
  public static final String FN_NAME = "getNodeTypeDisplayName_appian_internal";
  private static final String EMPTY_BUNDLE_NAME = "text.java.com.torneno.core.expd.expd_designPane";
  /**
   * This key must exist in the bundle, or getString throws MissingResourceException.
   */
  private static final String EMPTY_KEY = "emptyNodeTypeLabel";

  @Override
  public boolean hideFromTrace() {
    return true;
  }

  /**
   * Return a friendly type name to be displayed on the design pane for a particular node.
   *
   * @param evalPath Expression tree evaluation context
   * @param value Two values: the parent parse model and the child parse model, either may be null
   * @param context The context which contains context information such as locale
   * @return the type display name of the child node
   * @throws ScriptException Raised if there are any problems during invocation
   */
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context)
      throws ScriptException {
    super.check(value, 2, 2);

    // Get the appropriate parse model from the dictionary param
    ParseModel parentParseModel = Value.isNull(value[0]) ? null : new LazyParseModel(value[0]);
    // Both models may be null here. A null child yields the default label.
    ParseModel childParseModel = Value.isNull(value[1]) ? null : new LazyParseModel(value[1]);

    return Type.STRING.valueOf(getNodeTypeDisplayName(parentParseModel, childParseModel, context.getLocale()));
  }

  /**
   * Returns the user friendly type for the parse model node.
   *
   * @param parentParseModel parseModel data representation of parent node
   * @param childParseModel parseModel data representation of expression node to access name of
   * @param locale Locale of the user
   * @return friendly name of the given node or fall back to display name from the type service if
   *     appropriate. If no node is given or no name is found, the default type label is returned.
   */
  public static String getNodeTypeDisplayName(ParseModel parentParseModel, ParseModel childParseModel, Locale locale) {
    if (childParseModel == null) {
      return getDefaultTypeDisplayName(locale);
    }

    String nodeTypeDisplayName = getDisplayName(parentParseModel, childParseModel, locale);

    // A null or empty name from any branch is replaced with the default label, so callers never
    // receive an empty string from a non-empty bundle entry.
    if (Strings.isNullOrEmpty(nodeTypeDisplayName)) {
      return getDefaultTypeDisplayName(locale);
    }

    return nodeTypeDisplayName;
  }

  /**
   * Attempts to get a more descriptive display name when available, otherwise it falls back to the
   * node name.
   *
   * @param parentParseModel parseModel data representation of parent node
   * @param childParseModel parseModel data representation of expression node to access name of
   * @param locale Locale of the user
   * @return Descriptive name of the given node or fall back to node name
   */
  private static String getDisplayName(ParseModel parentParseModel, ParseModel childParseModel, Locale locale) {
    String name = childParseModel.getName();
    List<ParseModelNodeSubtype> subtypes = childParseModel.getSubtypes();

    // With no subtypes the raw name is returned, and it may be null or empty.
    // getNodeTypeDisplayName then substitutes the default label.
    if (subtypes.isEmpty()) {
      return name;
    }

    // Get display name using its first subtype.
    ParseModelNodeSubtype subtype = subtypes.get(0);
    // Only the first subtype is consulted, and a system rule takes precedence over a type-backed
    // subtype.
    if (subtype.isSystemRule()) {
      return GetFriendlyNameAppianInternal.getFriendlyName(name, locale);
    }

    if (subtype.doesCorrespondToType()) {
      return GetTypeDisplayNameAppianInternal.getTypeDisplayName(parentParseModel, childParseModel, locale);
    }

    return name;
  }

  /**
   * Gets the default non-empty node string to be used in the Design View labels.
   *
   * @param locale Locale of the user
   * @return a non-empty node label to be used in the Design View labels
   */
  private static String getDefaultTypeDisplayName(Locale locale) {
    // The locale comes straight from the caller. ResourceBundle.getBundle throws if it is null.
    ResourceBundle bundle = ResourceBundle.getBundle(EMPTY_BUNDLE_NAME, locale);
    return bundle.getString(EMPTY_KEY);
  }
}
