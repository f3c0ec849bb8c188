/*
 * Decides how a literal node in a parse model is shown, both in the config panel and in the
 * navigator. Its type comes from a parent system rule override or a common parameter override, and
 * otherwise from the node's first subtype. The config panel gets a typed literal editor only when
 * that type has an editor, matches the evaluated type or an allowed mismatch, and, for enums,
 * holds a valid value. Otherwise it gets an edit link, or plain text when read-only. The navigator
 * shows enum values by their localized friendly names and quotes other strings.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.appian.core.base.Assume;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.interfacedesigner.SystemTypeIdToRuleMap;
import com.torneno.core.type.chart_color.CastToChartColor;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.core.data.parsemodel.ParseModelNodeSubtype;
import com.torneno.core.data.parsemodel.ParseModelNodeType;
import com.torneno.exprdesigner.sysrulemetadata.EnumFriendlyNames;
import com.torneno.exprdesigner.sysrulemetadata.RuleInputEntry;
import com.torneno.exprdesigner.sysrulemetadata.SystemRuleMetadata;
import com.torneno.record.domain.RecordType;
import com.torneno.core.expr.portable.cdt.Align;
import com.torneno.core.expr.portable.cdt.LabelPosition;
import com.torneno.core.expr.portable.cdt.RefreshAfterMode;
import com.torneno.type.config.plugin.SystemDatatypeProvider;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.xml.namespace.QName;

public final class LiteralViewModelCreator implements ConfigPanelViewModelCreator, NavigatorViewModelCreator {

  private final static String ALIGN = "align";
  private final static String REFRESH_AFTER = "refreshafter";
  private final static String LABEL_POSITION = "labelposition";
  private final static String EVALUATED_TYPE_KEY = "evaluatedType";
  /**
   * Filled on first use by getCommonOverrideParameterMap. Its keys are lower-case parameter names.
   */
  private static Map<String, Type> commonOverrideParameterMap;
  /**
   * Maps a UI type to evaluated types that still count as matching. For example, a SAFE_URI
   * parameter whose literal evaluates to STRING still gets the literal editor.
   */
  private final static Map<Type, Set<Type>> ALLOW_MISMATCH_TYPES = ImmutableMap.<Type, Set<Type>>builder()
      .put(Type.SAFE_URI, Sets.newHashSet(Type.STRING))
      .put(Type.DOUBLE, Sets.newHashSet(Type.INTEGER))
      .build();

  // Types that are known ahead of time to be unrepresentable as a literal editor
  private final static Set<Type> UNREPRESENTABLE_TYPES = Sets.newHashSet(
      Type.COMMUNITY,
      Type.DATA_STORE_ENTITY,
      Type.DATE,
      Type.DECRYPTED_TEXT,
      Type.DOCUMENT,
      Type.DOCUMENT_OR_FOLDER,
      Type.ENCRYPTED_TEXT,
      Type.FOLDER,
      Type.GROUP,
      Type.KNOWLEDGE_CENTER,
      Type.NULL,
      Type.PROCESS_MODEL,
      Type.getType(RecordType.QNAME),
      Type.RECORD_TYPE_ID,
      Type.TIME,
      Type.TIMESTAMP,
      Type.USERNAME,
      Type.USER_OR_GROUP,
      Type.VARIANT);

  /**
   * Single shared instance; the private constructor stops others from being made.
   */
  private final static LiteralViewModelCreator INSTANCE = new LiteralViewModelCreator();

  private LiteralViewModelCreator() {
  }

  public static LiteralViewModelCreator getInstance() {
    return INSTANCE;
  }

  @Override
  public boolean handles(ViewModelCreatorParameters params, ParseModelNodeType parseModelType) {
    // Only LITERAL nodes are claimed, whatever the parameters hold.
    return parseModelType == ParseModelNodeType.LITERAL;
  }

  @Override
  public BaseConfigPanelViewModel createConfigPanelViewModel0(ViewModelCreatorParameters parameters) throws ScriptException {
    return getLiteralViewModel(
        parameters.getEvalPath(),
        parameters.getContext(),
        parameters.getParentParseModel(),
        parameters.getCurrentParseModel(),
        parameters.getPath(),
        parameters.getReadOnly());
  }

  @Override
  public boolean getIsResettable(BaseConfigPanelViewModel configPanelViewModel) {
    String uiRule = configPanelViewModel.getUiRule();
    // Only the edit link fallback can be reset, not the literal editor or the read-only text.
    return "expd_designView_editLinkView".equals(uiRule);
  }

  public BaseConfigPanelViewModel getLiteralViewModel(
      EvalPath evalPath,
      AppianScriptContext context,
      ParseModel parentParseModel,
      ParseModel currentParseModel,
      Value<Variant[]> path,
      boolean readOnly) throws ScriptException {
    // With no current node there is nothing to show, so the caller gets null instead of a view
    // model.
    if (currentParseModel == null) {
      return null;
    }

    Value displayValue = ViewModelCreatorHelper.getDisplayValue(evalPath, context, currentParseModel);
    final Type parseModelSubtype = getParseModelSubtype(currentParseModel);
    // An override from the parent system rule wins over the node's own subtype.
    Type uiType = getOverrideSubtype(parentParseModel, currentParseModel, parseModelSubtype);
    boolean useEditLinkOrText = shouldUseEditLinkOrText(currentParseModel, uiType, displayValue);
    final BaseConfigPanelViewModel viewModel;
    // When the literal editor cannot show the value, the display value's string form is shown
    // instead. It is an edit link when the panel is editable and plain text when it is read-only.
    if (useEditLinkOrText) {
      if (readOnly) {
        viewModel = new ReadOnlyTextViewModel(String.valueOf(displayValue), currentParseModel).setPath(path);
      } else {
        viewModel = new EditLinkViewModel(String.valueOf(displayValue), currentParseModel).setPath(path);
      }
    } else {
      viewModel = new LiteralViewModel(displayValue, readOnly, uiType, currentParseModel).setPath(path);
    }
    return viewModel;
  }

  private static boolean shouldUseEditLinkOrText(ParseModel currentParseModel, Type uiType, Value displayValue) {
    // Any one of three checks forces the fallback: the type has no editor, the node's evaluated
    // type clashes with the UI type, or an enum-like type holds a value that is not one of its
    // members.
    return unrepresentableAsLiteral(uiType)
        || !useSubtypeForUi(currentParseModel, uiType)
        || (isEnumType(uiType) && !isValidValueForEnumType(displayValue, uiType));
  }

  private static boolean unrepresentableAsLiteral(Type uiType) {
    // List types and the listed types always fall back. Any other type needs a component mapped
    // for its id.
    if (uiType.isListType() || UNREPRESENTABLE_TYPES.contains(uiType)) {
      return true;
    }

    return !SystemTypeIdToRuleMap.hasMappedComponent(uiType);
  }

  private static Type getEvaluatedType(ParseModel currentParseModel) {
    // Reads the evaluatedType entry from the node's details dictionary and parses its string form
    // as a long type id. Missing details or a missing entry give Type.NULL.
    Value details = currentParseModel.getDetails();
    if (!Value.isNull(details)) {
      Dictionary value = (Dictionary)details.getRuntimeValue().getValue();
      Value<?> evaluatedTypeTypeValue = value.getValue(EVALUATED_TYPE_KEY);
      if (!Value.isNull(evaluatedTypeTypeValue)) {
        return Type.getType(Long.valueOf(String.valueOf(evaluatedTypeTypeValue)));
      }
    }
    return Type.NULL;
  }

  private static boolean useSubtypeForUi(ParseModel currentParseModel, Type uiType) {
    // Generated nodes skip the type comparison and always use the UI type.
    if (currentParseModel.isGenerated()) {
      return true;
    }
    Type evaluatedType = getEvaluatedType(currentParseModel);

    // Example: the UI type is DOUBLE and the literal evaluates to INTEGER. This is a mismatch, but
    // ALLOW_MISMATCH_TYPES allows it, so the result is true.
    if (!isTypeMismatch(uiType, evaluatedType) || isAllowedTypeMismatch(uiType, evaluatedType)) {
      return true;
    }
    return false;
  }

  private static boolean isTypeMismatch(Type uiType, Type evaluatedType) {
    // A null on either side counts as a mismatch.
    return null == uiType || null == evaluatedType || !uiType.equals(evaluatedType);
  }

  private static boolean isAllowedTypeMismatch(Type uiType, Type evaluatedType) {
    // A VARIANT UI type accepts anything. An unknown evaluated type (NULL) is not held against the
    // literal.
    if (Type.VARIANT.equals(uiType) || Type.NULL.equals(evaluatedType)) {
      return true;
    }
    // A string value is accepted for an enum type
    if (isEnumType(uiType) && Type.STRING.equals(evaluatedType)) {
      return true;
    }

    // A UI type with no entry in the map tolerates no other mismatch.
    if (!ALLOW_MISMATCH_TYPES.containsKey(uiType)) {
      return false;
    }
    Set<Type> allowedMismatchTypes = ALLOW_MISMATCH_TYPES.get(uiType);
    return allowedMismatchTypes.contains(evaluatedType);
  }

  private static boolean isEnumType(Type type) {
    // Chart color is treated like an enum even though its type is not an enum type.
    return type.isEnumType() || Type.CHART_COLOR.equals(type);
  }

  private static boolean isValidValueForEnumType(Value displayValue, Type enumType) {
    Preconditions.checkNotNull(displayValue, "The evaluated display value cannot be null.");
    Preconditions.checkArgument(isEnumType(enumType), "The type must be an enum type.");

    // A null value passes as valid for any enum. A non-null value must be a string to pass.
    if (displayValue.isNull()) {
      return true;
    }

    if (!Type.STRING.equals(displayValue.getType())) {
      return false;
    }

    String value = String.valueOf(displayValue.getValue());
    // Chart colors are checked by the color cast. Other enums compare the value, case and all,
    // against the string form of each constant of the enum class for the type's qualified name.
    if (Type.CHART_COLOR.equals(enumType)) {
      return CastToChartColor.isValidColor(value);
    }

    Class<? extends Enum<?>> enumClass = SystemDatatypeProvider.getEnumCdt(enumType.getQName());
    return Lists.newArrayList(enumClass.getEnumConstants()).stream().anyMatch(e -> e.toString().equals(value));
  }

  private static Optional<Type> getOverrideType(ParseModel parentParseModel, ParseModel currentParseModel) {
    Optional<Type> overrideType = Optional.empty();
    // Overrides apply only below a system rule. With no parent, or a parent that is not a system
    // rule, the result is empty.
    if (parentParseModel != null && parentParseModel.isSystemRule()) {
      Optional<RuleInputEntry> ruleInputEntry = SystemRuleMetadata.getRuleInputEntry(parentParseModel, currentParseModel);
      if (ruleInputEntry.isPresent()) {
        overrideType = Optional.ofNullable(ruleInputEntry.get().getOverrideType());
      }
      // Fall back to common override types if no override type from rule input entry type metadata
      overrideType = overrideType.isPresent() ? overrideType : getCommonParameterOverrideType(currentParseModel);
    }
    return overrideType;
  }

  private static Optional<Type> getCommonParameterOverrideType(ParseModel currentParseModel) {
    String elementName = currentParseModel.getElementName();
    // A node without an element name fails here with a null pointer exception. The name is
    // lower-cased before lookup, so LabelPosition matches labelposition.
    Preconditions.checkNotNull(elementName, "The current parse model element name must not be null");
    return Optional.ofNullable(getCommonOverrideParameterMap().get(elementName.toLowerCase()));
  }

  private static Map<String, Type> getCommonOverrideParameterMap() {
    // Built once and then reused. The map is immutable, so later callers share the same table.
    if (commonOverrideParameterMap == null) {
      commonOverrideParameterMap = ImmutableMap.<String, Type>builder()
          .put(ALIGN, getType(Align.class))
          .put(LABEL_POSITION, getType(LabelPosition.class))
          .put(REFRESH_AFTER, getType(RefreshAfterMode.class))
          .build();
    }
    return commonOverrideParameterMap;
  }

  private static Type getType(Class<?> clazz) {
    // Builds the type name from the class's simple name in a fixed namespace. For example,
    // Align.class resolves to the type named Align there.
    QName qname = new QName("http://www.appian.com/ae/types/2009", clazz.getSimpleName());
    return Type.getType(qname);
  }

  @Override
  public NavigatorViewModel createNavigatorViewModel(ViewModelCreatorParameters params) throws ScriptException {
    ParseModel currentParseModel = params.getCurrentParseModel();
    Type parseModelSubtype = getParseModelSubtype(currentParseModel);
    Type overrideSubtype = getOverrideSubtype(params.getParentParseModel(), currentParseModel, parseModelSubtype);

    // Starts from the node's raw source text. An empty or null text is shown as it is, without
    // evaluation.
    String primaryText = currentParseModel.getValue();

    if (!Strings.isNullOrEmpty(primaryText)) {
      Value displayValue = ViewModelCreatorHelper.getDisplayValue(params.getEvalPath(), params.getContext(), currentParseModel);

      // Only non-null string values are rewritten. A valid enum value becomes its friendly name in
      // the caller's locale; any other string is wrapped in double quotes, so hello shows as
      // "hello". Non-string values keep their source text.
      if (displayValue.getType() == Type.STRING && !displayValue.isNull()) {
        primaryText = String.valueOf(displayValue.getValue());
        if (isEnumType(overrideSubtype) && isValidValueForEnumType(displayValue, overrideSubtype)) {
          primaryText = EnumFriendlyNames.getEnumFriendlyName(overrideSubtype, primaryText, params.getContext().getLocale());
        } else {
          primaryText = "\"" + primaryText + "\"";
        }
      }
    }

    // The navigator entry's value is this node's path, and selecting it selects its parent's path.
    return NavigatorViewModel.create(params)
        .setValue(ParentNavigatorViewModelCreator.getPath(params))
        .setSelectionValue(ParentNavigatorViewModelCreator.getParentPath(params))
        .setPrimaryText(primaryText)
        .setPrimaryType(NavigatorViewModel.NavigatorViewModelType.LITERAL);
  }

  private static Type getParseModelSubtype(ParseModel currentParseModel) {
    List<ParseModelNodeSubtype> subtypes = currentParseModel.getSubtypes();
    // Relies on at least one subtype being present and uses the type of the first one.
    Assume.that(subtypes.size() > 0, "Literal parse models always have one integer subtype");
    return subtypes.get(0).getCorrespondingType();
  }

  private static Type getOverrideSubtype(ParseModel parentParseModel, ParseModel currentParseModel, Type parseModelSubtype) {
    Optional<Type> overrideType = getOverrideType(parentParseModel, currentParseModel);
    // Falls back to the node's own subtype when no override exists.
    return overrideType.orElse(parseModelSubtype);
  }
}
