/*
 * Computes the display name of a child parse-model node's type for a given locale. eval wraps the
 * arguments in lazy parse models, with the parent optional, and returns getTypeDisplayName's
 * result as a string. A name override from system-rule input metadata wins when the parent is a
 * system rule with a matching input entry. Otherwise the friendly name of the child's first
 * subtype is used, or an empty string when the child has no subtypes.
 */
package com.torneno.core.expr.fn.designview;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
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

import com.torneno.core.expr.exceptions.ScriptException;

public class GetTypeDisplayNameAppianInternal extends Function {

  public static final String FN_NAME = "getTypeDisplayName_appian_internal";

  @Override
  public boolean hideFromTrace() {
    return true;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    super.check(value, 2, 2);
    // A null first argument leaves the parent null, which turns off the override lookup.
    ParseModel parentParseModel = Value.isNull(value[0]) ? null : new LazyParseModel(value[0]);
    ParseModel childParseModel = new LazyParseModel(value[1]);

    return Type.STRING.valueOf(getTypeDisplayName(parentParseModel, childParseModel, context.getLocale()));
  }

  /**
   * Example: a child with subtypes [A, B] and no override yields the friendly name of A's type id
   * in the given locale.
   */
  public static String getTypeDisplayName(ParseModel parentParseModel, ParseModel childParseModel, Locale locale) {
    Optional<DesignViewOverrideTypeName> overrideTypeName = getOverrideTypeName(parentParseModel, childParseModel);
    if(overrideTypeName.isPresent()) {
      return overrideTypeName.get().getTypeName(locale);
    }
    List<ParseModelNodeSubtype> childSubtypes = childParseModel.getSubtypes();
    // Only the first subtype is consulted, and with none the result is "" rather than null.
    return childSubtypes.isEmpty() ? "" : FriendlyTypeNames.getFriendlyTypeName(childSubtypes.get(0).getCorrespondingTypeId(), locale);
  }

  /**
   * Empty unless the parent is non-null, is a system rule, and metadata has an input entry for
   * this child. An entry whose type name is null also yields empty through ofNullable.
   */
  private static Optional<DesignViewOverrideTypeName> getOverrideTypeName(ParseModel parentParseModel, ParseModel childParseModel) {
    DesignViewOverrideTypeName overrideTypeName = null;
    if (parentParseModel != null && parentParseModel.isSystemRule()) {
      Optional<RuleInputEntry> ruleInputEntry = SystemRuleMetadata.getRuleInputEntry(parentParseModel, childParseModel);
      if (ruleInputEntry.isPresent()) {
        overrideTypeName = ruleInputEntry.get().getTypeName();
      }
    }

    return Optional.ofNullable(overrideTypeName);
  }
}
