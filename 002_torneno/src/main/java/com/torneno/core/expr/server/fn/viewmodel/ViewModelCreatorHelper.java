package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.dynamic.Indirect;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.exceptions.KeyNotFoundException;
import com.torneno.core.data.parsemodel.ParseModel;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;

/**
 * Consolidates the common helper functions for ViewModelCreators OR ViewModels.
 * These are general and are not specific to any ViewModelCreator.
 */
final class ViewModelCreatorHelper {

  /**
   * One shared Indirect instance evaluates every label literal.
   */
  private static final Indirect EVAL_FUNCTION = new Indirect();
  private static final String LABEL = "label";

  private ViewModelCreatorHelper() {}

  static Value<Dictionary[]> convertToListValue(List<? extends ConfigPanelViewModel> listOfViewModels) {
    List<Dictionary> listOfDictionary = Lists.newArrayListWithCapacity(listOfViewModels.size());
    // Each view model is built once, and the output keeps the input order.
    for (ConfigPanelViewModel viewModel : listOfViewModels) {
      Value<Dictionary> viewModelValue = viewModel.build();
      listOfDictionary.add(viewModelValue.getValue());
    }
    return Type.LIST_OF_DICTIONARY.valueOf(listOfDictionary.toArray(new Dictionary[listOfDictionary.size()]));
  }

  /* 
   * Only use this when you have verified that displayNodeType is literal. This should be used as a utility method for getLabelNodeText.
   */
  static Value getDisplayValue(EvalPath evalPath, AppianScriptContext context, ParseModel parseModel) throws ScriptException {
    // The literal's source text is evaluated. Null or empty text gives a null Value without
    // evaluation.
    return evaluateExpression(evalPath, context, parseModel.getValue());
  }
  
  /*
   * Function that tests whether the value for the "label" key exists in the parseModel and is_a literal node. 
   * If a literal node, the value is evaluated and returned.
   */
  static Optional<String> getLabelNodeText(EvalPath evalPath, AppianScriptContext context, ParseModel parseModel) throws ScriptException {
    return getLabelNodeText(evalPath, context, parseModel, null);
  }

  /*
   * Same as getLabelNodeText but allows the user to specify literalValueFallbackText to display if get value from label is not successful
   */
  static Optional<String> getLabelNodeText(EvalPath evalPath, AppianScriptContext context, ParseModel parseModel, String literalValueFallbackText)
      throws ScriptException {
    // A missing key yields empty here, and the catch below gives the same result if the lookup
    // still fails.
    if (!parseModel.hasChildWithKey(LABEL)) {
      return Optional.empty();
    }

    ParseModel childParseModel;

    try {
      childParseModel = parseModel.getChildByKey(LABEL);
    } catch (KeyNotFoundException e) {
      return Optional.empty();
    }

    // A non-literal label is never evaluated. The fallback is returned instead and may be null,
    // which gives empty.
    if (!childParseModel.isLiteral()) {
      return Optional.ofNullable(literalValueFallbackText);
    }

    // check for empty string during serialization to avoid evaluating an empty expression.
    if (Strings.isNullOrEmpty(childParseModel.getValue())) {
      return Optional.empty();
    }

    // Get the value of the literal node
    Value displayValue = ViewModelCreatorHelper.getDisplayValue(evalPath, context, childParseModel);
    String displayValueText = "";

    // A null result keeps the text "", which ends in the empty return below.
    if (!displayValue.isNull()) {
      displayValueText = String.valueOf(displayValue.getValue()).trim();
    }

    // Emptiness is judged on the trimmed text, but the untrimmed string is returned, so "  Name "
    // comes back as "  Name ". Whitespace-only strings and non-string results give empty.
    if (displayValue.getType() == Type.STRING && !Strings.isNullOrEmpty(displayValueText)) {
      return Optional.of(String.valueOf(displayValue.getValue()));
    }
    // if the value is not a string or if the string is an empty string
    return Optional.empty();
  }

  private static Value evaluateExpression(EvalPath evalPath, AppianScriptContext context, String value) throws ScriptException {
    if (!Strings.isNullOrEmpty(value)) {
      return EVAL_FUNCTION.eval(evalPath, new Value[] { Type.STRING.valueOf(value) }, context);
    }

    return Type.NULL.nullValue();
  }

}
