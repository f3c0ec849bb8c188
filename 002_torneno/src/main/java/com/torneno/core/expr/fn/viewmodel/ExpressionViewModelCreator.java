/*
 * Builds the config-panel dictionary and the navigator entry for parse-model nodes whose type
 * string is EXPRESSION, reached either through the creator interfaces or as an expression function
 * through eval. Both config-panel paths end in the static getExpressionViewModel, which reads the
 * node's value, element type and unlimited flag and fills every other field with fixed defaults.
 * Shared boolean, empty-string and rule-reference values sit in static fields that are built on
 * first use and then reused by every call.
 */
package com.torneno.core.expr.fn.viewmodel;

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
import com.torneno.core.util.FluentDictionary;
import com.torneno.core.data.parsemodel.ParseModelNodeType;
import com.torneno.core.data.parsemodel.ParseModelToValueCdtConverter;

import com.torneno.core.expr.exceptions.ScriptException;

/**
 * Creates CONFIG_PANEL and NAVIGATOR view models for EXPRESSION compound nodes.
 */
public final class ExpressionViewModelCreator extends Function implements ConfigPanelViewModelCreator, NavigatorViewModelCreator {
  /** Function Identifier for this function */
  public static final String FN_NAME = "designView_expressionViewModelCreator_appian_internal";

  // the functions used for the UI rule for different edit modes
  private static final String READ_ONLY_TEXT_VIEW_RULE_NAME = "expd_designView_readOnlyTextView";
  /**
   * Both rule names are wrapped as SYS-domain id references by the lazy getters below, and the
   * read-only one is picked only when readOnly equals the boolean true value.
   */
  private static final String EDIT_LINK_VIEW_RULE_NAME = "expd_designView_editLinkView";

  /**
   * These caches start null and are filled by their getter on first request, so code must read
   * them through the getters and not the fields.
   */
  private static Value<Integer> FALSE = null;
  private static Value<Integer> TRUE = null;
  private static Value<String> EMPTY_STRING_VALUE = null;
  private static Value<Id> READ_ONLY_TEXT_VIEW_FUNCTION = null;
  private static Value<Id> EDIT_LINK_VIEW_FUNCTION = null;

  // Config Panel View Model Fields
  private static final String IS_RESETTABLE = "isResettable";
  private static final String ICONTYPE = "iconType";
  private static final String IS_EMPTY_ELEMENT = "isEmptyElement";
  private static final String UNLIMITED_PARAM_POSITION = "unlimitedParamPosition";
  private static final String IS_UNLIMITED_PARAM = "isUnlimitedParam";
  private static final String ELEMENT_TYPE = "elementType";
  private static final String DETAILS = "details";
  private static final String ELEMENT_NAME = "elementName";

  /**
   * Sole key of the details dictionary, and its value is always the boolean true value.
   */
  private static final String[] DETAILS_KEYWORDS = new String[] {"readonly"};

  private static final ExpressionViewModelCreator INSTANCE = new ExpressionViewModelCreator();

  private ExpressionViewModelCreator() {}

  public static ExpressionViewModelCreator getInstance() {
    return INSTANCE;
  }

  @Override
  public boolean handles(ViewModelCreatorParameters params, String type) {
    return ParseModelNodeType.EXPRESSION.toString()
        .equals(type);
  }

  @Override
  public Value createConfigPanelViewModel(
      EvalPath evalPath,
      AppianScriptContext context,
      ViewModelCreatorParameters params) {
    return getExpressionViewModel(params.getCurrentParseModel(), params.getPath(), params.getReadOnly());
  }

  public static Value getExpressionViewModel(
      Value<? extends FieldAddressable> currentParseModel,
      Value<Variant[]> path,
      Value<Integer> readOnly) {
    // A missing or null parse model yields a NULL-typed value instead of a dictionary, so callers
    // must handle a non-dictionary result.
    if (null == currentParseModel || currentParseModel.isNull()) {
      return Type.NULL.nullValue();
    }
    FieldAddressable parseModel = currentParseModel.getValue();
    // The node's value is shown as trimmed text, so a value of "  a + b " is shown as "a + b", and
    // a null value becomes the empty string.
    Object value = parseModel.get("value");
    String displayValue = "";
    if (null != value) {
      displayValue = String.valueOf(value)
          .trim();
    }

    final Dictionary details = new Dictionary(DETAILS_KEYWORDS, new Value[] {getTrueValue()});

    // Info from cdt
    String elementType = (String) parseModel.get(ELEMENT_TYPE);
    // A null or false readOnly fails this equality test, so only an explicit true selects the
    // read-only text view and anything else gets the edit-link view.
    Value<Id> uiRule = getUiRule(getTrueValue().equals(readOnly));
    Value isUnlimited = parseModel.getValue(IS_UNLIMITED_PARAM);
    // Info that is by default the same for all expressions
    Value isResettable = getTrueValue().equals(isUnlimited) ? getFalseValue() : getTrueValue();
    // isResettable was computed before this default is applied, so a null unlimited flag still
    // leaves the node resettable, and only a true flag makes it non-resettable.
    if (isUnlimited == null || isUnlimited.isNull()) {
      isUnlimited = getFalseValue();
    }

    // The empty title and elementName are placeholders, and the keyworded creator's child callback
    // replaces both fields on each child view model it receives.
    return new FluentDictionary()
        .put("title", getEmptyStringValue())
        .put(ELEMENT_NAME, getEmptyStringValue())
        .put("value", Type.STRING.valueOf(displayValue))
        .put(DETAILS, Type.DICTIONARY.valueOf(details))
        .put("path", path)
        .put(ELEMENT_TYPE, Type.STRING.valueOf(elementType))
        .put("uiRule", uiRule)
        .put(IS_UNLIMITED_PARAM, isUnlimited)
        .put(UNLIMITED_PARAM_POSITION, getEmptyStringValue())
        .put(IS_EMPTY_ELEMENT, getFalseValue())
        .put(ICONTYPE, Type.NULL.nullValue())
        .put(IS_RESETTABLE, isResettable)
        .toValue();
  }

  private static Value<Id> getUiRule(boolean readOnly) {
    if (readOnly) {
      return getReadOnlyTextUiRule();
    } else {
      return getEditLinkUiRule();
    }
  }

  private static Value<Integer> getTrueValue() {
    if (null == TRUE) {
      TRUE = Type.BOOLEAN.valueOf(Type.BOOLEAN_TRUE);
    }
    return TRUE;
  }

  private static Value<Integer> getFalseValue() {
    if (null == FALSE) {
      FALSE = Type.BOOLEAN.valueOf(Type.BOOLEAN_FALSE);
    }
    return FALSE;
  }

  private static Value<String> getEmptyStringValue() {
    if (null == EMPTY_STRING_VALUE) {
      EMPTY_STRING_VALUE = Type.STRING.valueOf("");
    }
    return EMPTY_STRING_VALUE;
  }

  private static Value<Id> getReadOnlyTextUiRule() {
    if (null == READ_ONLY_TEXT_VIEW_FUNCTION) {
      READ_ONLY_TEXT_VIEW_FUNCTION = Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, READ_ONLY_TEXT_VIEW_RULE_NAME));
    }
    return READ_ONLY_TEXT_VIEW_FUNCTION;
  }

  private static Value<Id> getEditLinkUiRule() {
    if (null == EDIT_LINK_VIEW_FUNCTION) {
      EDIT_LINK_VIEW_FUNCTION = Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, EDIT_LINK_VIEW_RULE_NAME));
    }
    return EDIT_LINK_VIEW_FUNCTION;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext asc) throws ScriptException {
    // Exactly three arguments are required. A null slot becomes a typed null, so a missing parse
    // model reaches the NULL-result case and a missing readOnly selects the edit-link view.
    super.check(value, 3, 3);
    return getExpressionViewModel(
        (null == value[0]) ? ParseModelToValueCdtConverter.getParseModelType().nullValue() : value[0].getRuntimeValue(),
        (null == value[1]) ? Type.LIST_OF_VARIANT.nullValue() : value[1].getRuntimeValue(),
        (null == value[2]) ? Type.BOOLEAN.nullValue() : value[2].getRuntimeValue());
  }

  @Override
  public NavigatorViewModel createNavigatorViewModel(
      EvalPath evalPath,
      AppianScriptContext context,
      ViewModelCreatorParameters params) throws ScriptException {
    // Reuses the generic child navigator entry and only overrides its primary type to EXPRESSION.
    return NavigatorViewModelCreatorHelper.createChildNavigatorViewModel(evalPath, context, params)
        .setPrimaryType(NavigatorViewModel.NavigatorViewModelType.EXPRESSION);
  }
}
