/*
 * Builds the design-view models for a literal parse model node: a dictionary for the config panel,
 * which `eval` can also produce as a script function with four arguments, and an entry for the
 * navigator. Both paths take the node's first subtype. They swap it for an override type when the
 * parent is a system rule whose input metadata or common parameter name supplies one. The result
 * then decides whether the literal can be edited in place, which picks the UI rule, the UI type id
 * and whether the value can be reset. The rule ids and the common override map are cached in
 * static fields that are built on first use.
 */
package com.torneno.core.expr.fn.viewmodel;

import com.appian.core.base.Assume;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.interfacedesigner.SystemTypeIdToRuleMap;
import com.torneno.core.type.chart_color.CastToChartColor;
import com.torneno.core.util.FluentDictionary;
import com.torneno.exprdesigner.LazyParseModel;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.core.data.parsemodel.ParseModelElementType;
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

import com.torneno.core.expr.exceptions.ScriptException;
import javax.xml.namespace.QName;

/**
 * Core logic for {@code designView_literalViewModelCreator_appian_internal}
 */
public final class LiteralViewModelCreator extends Function implements ConfigPanelViewModelCreator, NavigatorViewModelCreator {

  /**
   * Keys of the common override map, looked up with a lowercased element name, so they must stay
   * lowercase to match.
   */
  private static final String ALIGN = "align";
  private static final String REFRESH_AFTER = "refreshafter";
  private static final String LABEL_POSITION = "labelposition";

  public static final String FN_NAME = "designView_literalViewModelCreator_appian_internal";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  private static final String LITERAL_EDITOR_VIEW_RULE_NAME = "expd_designView_literalEditorView";
  private static final String READ_ONLY_TEXT_VIEW_RULE_NAME = "expd_designView_readOnlyTextView";
  private static final String EDIT_LINK_VIEW_RULE_NAME = "expd_designView_editLinkView";

  private static final String IS_RESETTABLE = "isResettable";
  private static final String ICONTYPE = "iconType";
  private static final String IS_EMPTY_ELEMENT = "isEmptyElement";
  private static final String UNLIMITED_PARAM_POSITION = "unlimitedParamPosition";
  private static final String IS_UNLIMITED_PARAM = "isUnlimitedParam";
  private static final String UI_TYPE = "uiType";
  private static final String ELEMENT_TYPE = "elementType";
  private static final String DETAILS = "details";
  private static final String ELEMENT_NAME = "elementName";
  /**
   * Key inside the parse model details that holds the type id of the value before it was auto-cast
   * to string; getEvaluatedType reads it.
   */
  private static final String EVALUATED_TYPE_KEY = "evaluatedType";
  /**
   * Stays null until getCommonOverrideParameterMap first runs for a node under a system rule
   * parent, then holds the same map for all later lookups.
   */
  private static Map<String, Type> commonOverrideParameterMap;
  /**
   * Sole key of the details dictionary, paired with the readOnly argument in getLiteralViewModel.
   */
  private static final String[] DETAILS_KEYWORDS = { "readonly" };
  /**
   * These three rule references start null and are created by getReadOnlyTextUiRule,
   * getEditLinkUiRule and getLiteralUiRule on first request.
   */
  private static Value<Id> READ_ONLY_TEXT_VIEW_FUNCTION = null;
  private static Value<Id> EDIT_LINK_VIEW_FUNCTION = null;
  private static Value<Id> LITERAL_EDITOR_VIEW_FUNCTION = null;
  /**
   * For a subtype key, the evaluated types that still count as a match, so the literal editor is
   * kept; for example, subtype DOUBLE evaluated as INTEGER is accepted, but INTEGER evaluated as
   * DOUBLE is not, since INTEGER is not a key.
   */
  private static final Map<Type, Set<Type>> ALLOW_MISMATCH_TYPES =
      ImmutableMap.<Type, Set<Type>>builder()
          .put(Type.SAFE_URI, Sets.newHashSet(Type.STRING))
          .put(Type.DOUBLE, Sets.newHashSet(Type.INTEGER))
          .build();
  //Types that can never be expressed in a literal editor, it really makes no sense as the whole point of a literal editor is that you can enter a literal.
  private static final Set<Type> UNREPRESENTABLE_TYPES = Sets.newHashSet(Type.VARIANT, Type.NULL ,Type.ENCRYPTED_TEXT,
      Type.DECRYPTED_TEXT, Type.DATE, Type.TIMESTAMP, Type.TIME, Type.USERNAME, Type.GROUP, Type.USER_OR_GROUP, Type.DOCUMENT, Type.FOLDER, Type.DOCUMENT_OR_FOLDER,
      Type.KNOWLEDGE_CENTER, Type.PROCESS_MODEL, Type.DATA_STORE_ENTITY, Type.getType(RecordType.QNAME), Type.RECORD_TYPE_ID);

  /**
   * Single shared instance; the private constructor keeps callers on getInstance.
   */
  private static final LiteralViewModelCreator INSTANCE = new LiteralViewModelCreator();

  private LiteralViewModelCreator() {}

  public static LiteralViewModelCreator getInstance() {
    return INSTANCE;
  }

  @Override
  public boolean handles(ViewModelCreatorParameters params, String type) {
    // Compares against the text form of the LITERAL node type, so only literal nodes are routed
    // here.
    return ParseModelNodeType.LITERAL.toString().equals(type);
  }

  @Override
  public Value createConfigPanelViewModel(EvalPath evalPath, AppianScriptContext context,
      ViewModelCreatorParameters params) throws ScriptException {
    Value<? extends FieldAddressable> parentValue= params.getParentParseModel();
    // A null parent value becomes a null parse model, which makes getOverrideType skip every
    // override lookup; the current model is wrapped without any null check.
    ParseModel parentParseModel = Value.isNull(parentValue)? null : new LazyParseModel((Value) parentValue);
    ParseModel currentParseModel = new LazyParseModel(params.getCurrentParseModel());

    return getLiteralViewModel(evalPath, context, parentParseModel, currentParseModel, params.getPath(),
        params.getReadOnly());
  }

  private static Value getLiteralViewModel(EvalPath evalPath, AppianScriptContext context, ParseModel parentParseModel,
      ParseModel currentParseModel, Value<Variant[]> path, Value<Integer> readOnly) throws ScriptException {
    // Only eval can pass a null current model, when its second argument is null; the caller then
    // gets a null value instead of a dictionary.
    if (currentParseModel == null) {
      return Type.NULL.nullValue();
    }
    Dictionary details = new Dictionary(DETAILS_KEYWORDS, new Value[] { readOnly });

    Value displayValue = ViewModelCreatorHelper.getDisplayValue(evalPath, context, currentParseModel);
    Type subtype = getParseModelSubtype(currentParseModel);
    // The override type replaces the parse model's own subtype for every later decision, including
    // the UI type id sent to the client.
    Type overrideSubtype = getOverrideSubtype(parentParseModel,currentParseModel,subtype);

    boolean useEditLinkOrText = shouldUseEditLinkOrText(currentParseModel, overrideSubtype, displayValue);
    boolean isUnlimited = currentParseModel.isUnlimitedParam();

    // Read-only applies only when readOnly equals boolean true, so a null readOnly selects the
    // edit link rule rather than the read-only text rule.
    Value<Id> uiRule = getUiRule(useEditLinkOrText, Type.BOOLEAN.valueOf(Type.BOOLEAN_TRUE).equals(readOnly));
    Value uiType = getUiType(useEditLinkOrText, overrideSubtype);
    Value isUnlimitedParam = getBooleanValue(isUnlimited);
    Value isResettable = getIsResettable(useEditLinkOrText, isUnlimited);
    ParseModelElementType elementType = currentParseModel.getElementType();

    // Title, element name and unlimited position are always blank here, isEmptyElement is always
    // false and iconType is always null; only value, details, path, element type, rule, UI type
    // and the two flags vary.
    FluentDictionary fnDict = new FluentDictionary()
        .put("title", Type.STRING.valueOf(""))
        .put(ELEMENT_NAME, Type.STRING.valueOf(""))
        .put("value", displayValue)
        .put(DETAILS, Type.DICTIONARY.valueOf(details))
        .put("path", path)
        .put(ELEMENT_TYPE, Type.STRING.valueOf(elementType == null ? "" : elementType.toString()))
        .put("uiRule", uiRule)
        .put(UI_TYPE, uiType)
        .put(IS_UNLIMITED_PARAM, isUnlimitedParam)
        .put(UNLIMITED_PARAM_POSITION, Type.STRING.valueOf(""))
        .put(IS_EMPTY_ELEMENT, Type.BOOLEAN.valueOf(Type.BOOLEAN_FALSE))
        .put(ICONTYPE, Type.NULL.nullValue())
        .put(IS_RESETTABLE, isResettable);

    return fnDict.toValue();
  }

  private static Value<Integer> getBooleanValue(Boolean value) {
    return Type.BOOLEAN.valueOf(value ? Type.BOOLEAN_TRUE : Type.BOOLEAN_FALSE);
  }

  /**
   * Example: an edit link for a keyword parameter (useEditLinkOrText true, isUnlimited false)
   * gives true; a literal editor, or any unlimited parameter, gives false.
   */
  private static Value getIsResettable(boolean useEditLinkOrText, boolean isUnlimited) {
    // only edit links or text for non-unlimited parameters can be reset
    if (useEditLinkOrText && !isUnlimited) {
      return Type.BOOLEAN.valueOf(Type.BOOLEAN_TRUE);
    }
    return Type.BOOLEAN.valueOf(Type.BOOLEAN_FALSE);
  }

  /**
   * An edit link or text is used when the type cannot be typed as a literal, when the subtype
   * disagrees with the evaluated type, or when an enum's display value is not one of its allowed
   * values.
   */
  private static boolean shouldUseEditLinkOrText(ParseModel parseModel, Type subtype, Value displayValue) {
    return unrepresentableAsLiteral(subtype) || !useSubtypeForUi(parseModel, subtype)
        || (isEnumType(subtype) && !isValidValueForEnumType(displayValue, subtype));
  }

  private static boolean unrepresentableAsLiteral(Type subtype) {
    // List types, the fixed unrepresentable types, and any type with no component mapped in
    // SystemTypeIdToRuleMap cannot be edited as literals.
    return subtype.isListType() ||  UNREPRESENTABLE_TYPES.contains(subtype)
        || !SystemTypeIdToRuleMap.hasMappedComponent(subtype);
  }

  /*
   * Get the inline details of the parse model, which stores the original type if it was auto-cast to string.
   */
  private static Type getEvaluatedType(ParseModel parseModel) {
    Value details = parseModel.getDetails();
    if (!Value.isNull(details)) {
      Dictionary detailsDict = (Dictionary) details.getRuntimeValue().getValue();
      Value evaluatedType = detailsDict.getValue(EVALUATED_TYPE_KEY);
      if (!Value.isNull(evaluatedType)) {
        // The stored type id is read as text and parsed as a long before the type lookup.
        return Type.getType(Long.valueOf(String.valueOf(evaluatedType)));
      }
    }
    // null indicates the value doesn't have an inline detail and wasn't cast to a string
    return Type.NULL;
  }

  private static boolean useSubtypeForUi(ParseModel parseModel, Type subtype) {
    // For a hand-written node, the subtype is used only when it matches the type the value
    // evaluated to, or when the mismatch is one that isAllowedTypeMismatch accepts.
    if (parseModel.isGenerated()){
      // generated parse models always use the subtype
      return true;
    }
    Type evaluatedType = getEvaluatedType(parseModel);
    return !isTypeMismatch(subtype, evaluatedType) || isAllowedTypeMismatch(subtype, evaluatedType);
  }

  private static boolean isTypeMismatch(Type subtype, Type evaluatedType) {
    // An absent evaluated type arrives as Type.NULL, not null, so it counts as a mismatch for most
    // subtypes; isAllowedTypeMismatch then accepts it.
    return null == subtype || null == evaluatedType || !subtype.equals(evaluatedType);
  }

  private static boolean isAllowedTypeMismatch(Type subtype, Type evaluatedType) {
    // Checked in order: a variant subtype or a missing evaluated type, then enums evaluated as
    // strings, then the ALLOW_MISMATCH_TYPES table; for example, SAFE_URI evaluated as STRING
    // passes through the table.
    if (Type.VARIANT.equals(subtype) || Type.NULL.equals(evaluatedType)) {
      return true;
    }
    // special case for enums evaluated as strings
    else if (isEnumType(subtype) && Type.STRING.equals(evaluatedType)) {
      return true;
    } else if (!ALLOW_MISMATCH_TYPES.containsKey(subtype)) {
      return false;
    }

    return ALLOW_MISMATCH_TYPES.get(subtype).contains(evaluatedType);
  }

  private static boolean isEnumType(Type subtype) {
    // Chart colors are handled as an enum even though their type does not report itself as one.
    return subtype.isEnumType() || Type.CHART_COLOR.equals(subtype);
  }

  private static boolean isValidValueForEnumType(Value displayValue, Type uiType) {
    // Both callers test isEnumType first, so the argument check holds; a null display value
    // throws, while a null-valued Value is accepted below.
    Preconditions.checkNotNull(displayValue, "The evaluated display value cannot be null.");
    Preconditions.checkArgument(isEnumType(uiType), "The type must be an enum type.");

    // a null value is allowed
    if(displayValue.isNull()) {
      return true;
    } else if(!Type.STRING.equals(displayValue.getType())) {
      // only string values can be valid
      return false;
    }

    // Chart colors use CastToChartColor's own check; other enums must equal a constant's toString
    // exactly, so the letter case has to match.
    String value = String.valueOf(displayValue.getValue());
    // special case for chart colors
    if (Type.CHART_COLOR.equals(uiType)) {
      return CastToChartColor.isValidColor(value);
    }
    // all other enums should be case sensitive
    Class<? extends Enum<?>> enumClass = SystemDatatypeProvider.getEnumCdt(uiType.getQName());
    return Lists.newArrayList(enumClass.getEnumConstants()).stream()
        .anyMatch(e -> e.toString().equals(value));
  }

  /**
   * The type id of the subtype if it can be shown as a literal, otherwise a null value
   */
  private static Value getUiType(boolean useEditLinkOrText, Type subtype) {
    if (useEditLinkOrText) {
      //If we are using a readOnly text, edit link, or list then UI type doesn't really apply.
      return Type.NULL.nullValue();
    }
    // The long type id is narrowed to an int for the INTEGER value.
    return Type.INTEGER.valueOf(Integer.valueOf(subtype.getTypeId().intValue()));
  }


  /**
   * Overrides apply only under a system rule parent; the rule input metadata wins, and if it has
   * no entry or its entry has a null override type, the common parameter map is tried by element
   * name.
   */
  private static Optional<Type> getOverrideType(ParseModel parentParseModel, ParseModel currentParseModel) {
    Optional<Type> overrideType = Optional.empty();
    if (parentParseModel != null && parentParseModel.isSystemRule()) {
      Optional<RuleInputEntry> ruleInputEntry = SystemRuleMetadata.getRuleInputEntry(parentParseModel, currentParseModel);
      if (ruleInputEntry.isPresent()) {
        overrideType = Optional.ofNullable(ruleInputEntry.get().getOverrideType());
      }

      overrideType = overrideType.isPresent() ? overrideType : getCommonParameterOverrideType(currentParseModel);
    }

    return overrideType;
  }

  private static Optional<Type> getCommonParameterOverrideType(ParseModel currentParseModel){
    String elementName = currentParseModel.getElementName();
    // Throws a NullPointerException for an unnamed element, but this is reached only under a
    // system rule parent with no metadata override.
    Preconditions.checkNotNull(elementName,"The current parse model element name must not be null");
    // The name is lowercased before lookup, so an element named labelPosition matches the
    // "labelposition" key.
    return Optional.ofNullable(getCommonOverrideParameterMap().get(elementName.toLowerCase()));
  }

  private static Map<String,Type> getCommonOverrideParameterMap(){
    // lazily built on first use
    if(commonOverrideParameterMap == null){
      // Each type is resolved from the class's simple name in one fixed namespace, so renaming one
      // of these classes changes which type is found.
      commonOverrideParameterMap = ImmutableMap.<String, Type> builder()
          .put(ALIGN, getType(Align.class))
          .put(LABEL_POSITION, getType(LabelPosition.class))
          .put(REFRESH_AFTER, getType(RefreshAfterMode.class))
          .build();
    }

    return commonOverrideParameterMap;
  }

  private static Type getType(Class<?> clazz){
    QName qname = new QName("http://www.appian.com/ae/types/2009", clazz.getSimpleName());
    return Type.getType(qname);
  }

  /**
   * Determines which UI rule to use for the parse model
   */
  private static Value<Id> getUiRule(boolean useEditLinkOrText, boolean readOnly) {
    // The read-only flag matters only for edit links or text; an editable literal always gets the
    // literal editor rule, even when readOnly is true.
    if(useEditLinkOrText) {
      if(readOnly) {
        return getReadOnlyTextUiRule();
      }
      return getEditLinkUiRule();
    }
    return getLiteralUiRule();
  }

  private static Value<Id> getLiteralUiRule() {
    if(null == LITERAL_EDITOR_VIEW_FUNCTION) {
      LITERAL_EDITOR_VIEW_FUNCTION = Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, LITERAL_EDITOR_VIEW_RULE_NAME));
    }
    return LITERAL_EDITOR_VIEW_FUNCTION;
  }

  private static Value<Id> getReadOnlyTextUiRule() {
    if(null == READ_ONLY_TEXT_VIEW_FUNCTION) {
      READ_ONLY_TEXT_VIEW_FUNCTION = Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, READ_ONLY_TEXT_VIEW_RULE_NAME));
    }
    return READ_ONLY_TEXT_VIEW_FUNCTION;
  }

  private static Value<Id> getEditLinkUiRule() {
    if(null == EDIT_LINK_VIEW_FUNCTION) {
      EDIT_LINK_VIEW_FUNCTION = Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, EDIT_LINK_VIEW_RULE_NAME));
    }
    return EDIT_LINK_VIEW_FUNCTION;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Takes exactly four arguments: parent parse model, current parse model, path and readOnly; a
    // null path or readOnly becomes a typed null value.
    super.check(value, 4, 4);

    return getLiteralViewModel(evalPath, context, Value.isNull(value[0]) ? null : new LazyParseModel(value[0]),
        Value.isNull(value[1]) ? null : new LazyParseModel(value[1]),
        null == value[2] ? Type.LIST_OF_VARIANT.nullValue() : value[2].getRuntimeValue(),
        null == value[3] ? Type.BOOLEAN.nullValue() : value[3].getRuntimeValue());
  }

  @Override
  public NavigatorViewModel createNavigatorViewModel(EvalPath evalPath, AppianScriptContext context,
      ViewModelCreatorParameters params) throws ScriptException {
    Value<? extends FieldAddressable> parentPMValue = params.getParentParseModel();
    ParseModel currentParseModel = new LazyParseModel(params.getCurrentParseModel());
    ParseModel parentParseModel = Value.isNull(parentPMValue)? null : new LazyParseModel((Value) parentPMValue);

    Type subtype = getParseModelSubtype(currentParseModel);
    Type overrideSubtype = getOverrideSubtype(parentParseModel, currentParseModel, subtype);
    // Starts from the node's raw source text; an empty text is kept as it is, and non-string or
    // null display values also leave the raw text.
    String primaryText = currentParseModel.getValue();
    if (!Strings.isNullOrEmpty(primaryText)) {
      Value displayValue = ViewModelCreatorHelper.getDisplayValue(evalPath, context, currentParseModel);
      // A non-null string display value replaces the text; a valid enum value is shown by its
      // localized friendly name, and anything else is wrapped in quotes, so abc becomes "abc".
      if ((displayValue.getType()) == Type.STRING && !displayValue.isNull()) {
        primaryText = String.valueOf(displayValue.getValue());
        if (isEnumType(overrideSubtype) && isValidValueForEnumType(displayValue, overrideSubtype)) {
          primaryText = EnumFriendlyNames.getEnumFriendlyName(overrideSubtype, primaryText, context.getLocale());
        } else {
          primaryText = "\"" + primaryText + "\"";
        }
      }
    }

    return NavigatorViewModel.create(params)
        .setValue(NavigatorViewModelCreatorHelper.getPath(context, params))
        .setSelectionValue(NavigatorViewModelCreatorHelper.getParentPath(context, params))
        .setPrimaryText(primaryText)
        .setPrimaryType(NavigatorViewModel.NavigatorViewModelType.LITERAL);
  }

  private static Type getParseModelSubtype(ParseModel parseModel) {
    List<ParseModelNodeSubtype> subtypes = parseModel.getSubtypes();
    // Only the first subtype is used; an empty list fails the assumption instead of falling back.
    Assume.that(subtypes.size() > 0, "Literal parse models always have one integer subtype");
    return subtypes.get(0).getCorrespondingType();
  }

  private static Type getOverrideSubtype(ParseModel parentParseModel, ParseModel currentParseModel, Type fallbackSubtype) {
    Optional<Type> overrideType = getOverrideType(parentParseModel, currentParseModel);
    // The node's own subtype is returned when no override applies.
    return overrideType.orElse(fallbackSubtype);
  }
}
