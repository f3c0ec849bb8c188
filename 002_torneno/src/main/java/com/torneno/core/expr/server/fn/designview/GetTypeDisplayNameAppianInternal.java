package com.torneno.core.expr.server.fn.designview;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.exprdesigner.LazyParseModel;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.core.data.parsemodel.ParseModelNodeSubtype;
import com.torneno.exprdesigner.sysrulemetadata.DesignViewOverrideTypeName;
import com.torneno.exprdesigner.sysrulemetadata.FriendlyTypeNames;
import com.torneno.exprdesigner.sysrulemetadata.RuleInputEntry;
import com.torneno.exprdesigner.sysrulemetadata.SystemRuleMetadata;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * The function performs lookups to determine the display name of a parse model type
 * that is intended to be shown to the user in the Design View UI.
 *
 * This function is to be used by Design View only. It centralizes the logic that
 * determines what name should be used to display a type.
 */
public class GetTypeDisplayNameAppianInternal extends Function {

  public static final String FN_NAME = "getTypeDisplayName_appian_internal";

  @Override
  public boolean hideFromTrace() {
    return true;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    // Validate parameters
    super.check(value, 2, 2);

    // Cast the parameters into ParseModel objects
    ParseModel parentParseModel = Value.isNull(value[0]) ? null : new LazyParseModel(value[0]);
    // Only the parent is allowed to be null. A null parent skips the system rule override lookup
    // entirely.
    ParseModel childParseModel = new LazyParseModel(value[1]);

    // Get the type name
    String result = getTypeDisplayName(parentParseModel, childParseModel, context.getLocale());

    return Type.STRING.valueOf(result);
  }

  /**
   * Precedence: a type name overridden by the parent system rule's metadata for this input wins.
   * Otherwise the friendly name of the child's first subtype is used. A child with no subtypes
   * yields an empty string, never null.
   */
  public static String getTypeDisplayName(ParseModel parentParseModel, ParseModel childParseModel, Locale locale) {
    // Functions and rules can overwrite their type display name, and these overwrites are queried for here.
    Optional<DesignViewOverrideTypeName> maybeOverride = getOverrideTypeName(parentParseModel, childParseModel);

    // If the input parse model has a custom type display name assigned (for example,
    // is a system rule input), use that.
    if (maybeOverride.isPresent()) {
      return maybeOverride.get().getTypeName(locale);
    }

    // Otherwise, use the first type in the list of possible type subtypes of the input parse model.
    List<ParseModelNodeSubtype> subtypes = childParseModel.getSubtypes();
    if (subtypes.isEmpty()) {
      return "";
    } else {
      return FriendlyTypeNames.getFriendlyTypeName(subtypes.get(0).getCorrespondingTypeId(), locale);
    }
  }

  /**
   * Returns empty unless the parent is a non-null system rule and the metadata has an entry for
   * the child. ofNullable also gives empty when that entry's type name is null.
   */
  private static Optional<DesignViewOverrideTypeName> getOverrideTypeName(ParseModel parentParseModel, ParseModel childParseModel) {
    DesignViewOverrideTypeName maybeResult = null;

    // If the parent is a system rule, then we should attempt to show the override name for the
    // input parameter.
    if (parentParseModel != null && parentParseModel.isSystemRule()) {
      Optional<RuleInputEntry> maybeRuleInput = SystemRuleMetadata.getRuleInputEntry(parentParseModel, childParseModel);
      // If the rule input entry is found, use its type name instead of the default
      if (maybeRuleInput.isPresent()) {
        maybeResult = maybeRuleInput.get().getTypeName();
      }
    }

    return Optional.ofNullable(maybeResult);
  }

}
