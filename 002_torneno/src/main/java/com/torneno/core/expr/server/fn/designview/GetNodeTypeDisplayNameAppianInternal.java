/*
 * Produces the type label for a parse-model node and falls back to a localized empty-node label
 * from the designView bundle. eval turns null arguments into null models. getNodeTypeDisplayName
 * uses the default label when the child is null or when getDisplayName yields null or an empty
 * string. getDisplayName decides from the child's first subtype only: system rules get a friendly
 * name, subtypes that correspond to a type defer to GetTypeDisplayNameAppianInternal, and other
 * nodes keep their name.
 */
package com.torneno.core.expr.server.fn.designview;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.exprdesigner.LazyParseModel;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.core.data.parsemodel.ParseModelNodeSubtype;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

public class GetNodeTypeDisplayNameAppianInternal extends Function {

  public static final String FN_NAME = "getNodeTypeDisplayName_appian_internal";

  private static final String EMPTY_BUNDLE_NAME = "text.java.com.torneno.core.designer.designView";
  private static final String EMPTY_KEY = "emptyNodeTypeLabel";

  @Override
  public boolean hideFromTrace() {
    return true;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    super.check(value, 2, 2);

    ParseModel parentParseModel = Value.isNull(value[0]) ? null : new LazyParseModel(value[0]);
    ParseModel childParseModel = Value.isNull(value[1]) ? null : new LazyParseModel(value[1]);

    return Type.STRING.valueOf(getNodeTypeDisplayName(parentParseModel, childParseModel, context.getLocale()));
  }

  public static String getNodeTypeDisplayName(ParseModel parentParseModel, ParseModel childParseModel, Locale locale) {
    if (childParseModel == null) {
      return getDefaultTypeDisplayName(locale);
    }

    String nodeTypeDisplayName = getDisplayName(parentParseModel, childParseModel, locale);

    if (Strings.isNullOrEmpty(nodeTypeDisplayName)) {
      return getDefaultTypeDisplayName(locale);
    }

    return nodeTypeDisplayName;
  }

  private static String getDisplayName(ParseModel parentParseModel, ParseModel childParseModel, Locale locale) {
    String name = childParseModel.getName();
    List<ParseModelNodeSubtype> subtypes = childParseModel.getSubtypes();

    // With no subtypes the raw name is returned, and if that name is null or empty the caller
    // substitutes the default label.
    if (subtypes.isEmpty()) {
      return name;
    }

    // Only the first subtype is consulted, and later entries are ignored.
    ParseModelNodeSubtype subtype = subtypes.get(0);

    if (subtype.isSystemRule()) {
      return GetFriendlyNameAppianInternal.getFriendlyName(name, locale);
    } else if (subtype.doesCorrespondToType()) {
      return GetTypeDisplayNameAppianInternal.getTypeDisplayName(parentParseModel, childParseModel, locale);
    }

    return name;
  }

  private static String getDefaultTypeDisplayName(Locale locale) {
    // getString throws MissingResourceException if the bundle has no emptyNodeTypeLabel anywhere
    // in the locale's fallback chain.
    ResourceBundle resourceBundle = ResourceBundle.getBundle(EMPTY_BUNDLE_NAME, locale);
    return resourceBundle.getString(EMPTY_KEY);
  }

}
