/*
 * Produces the config-panel view model for saveInto-style parameters of rules and functions.
 * handles accepts a node only when it has a parent and a HierarchySelectionTrigger, built from the
 * variable collections and the parent, reports that the current node triggers it.
 * createConfigPanelViewModel first validates its inputs. It then derives a type id from the
 * documented type of the matching value parameter and uses that id to filter the variable choices.
 * The current node's text is resolved against a VariablePool to get display and initial values,
 * and everything is packed through ValueSaveIntoViewModel. VARIABLES is the only optional
 * parameter accepted.
 */
package com.torneno.core.expr.fn.viewmodel;

import static com.torneno.core.expr.portable.Value.isNull;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.server.fn.designview.BindingsDictionaryToNestedChoiceFunction;
import com.torneno.core.expr.fn.designview.GetParameterDisplayNameAppianInternal;
import com.torneno.core.expr.fn.variablesearch.VariableBindingsSearch.FilterType;
import com.torneno.core.expr.fn.viewmodel.ViewModelCreatorParameters.OptionalParameter;
import com.torneno.core.util.FluentDictionary;
import com.torneno.exprdesigner.ExpressionDocumentationReader;
import com.torneno.exprdesigner.LazyParseModel;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.exprdesigner.data.VariableExpression;
import com.torneno.exprdesigner.data.VariableSignature;
import com.torneno.exprdesigner.presentation.HierarchySelectionTrigger;
import com.torneno.exprdesigner.presentation.VariableCollection;
import com.torneno.exprdesigner.variablebindingsutils.VariableBindingsNameFormatter;
import com.torneno.exprdesigner.variablebindingsutils.VariableBindingsTokenGenerator;
import com.torneno.exprdesigner.variablebindingsutils.VariableBindingsTokens;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;

import com.torneno.core.expr.exceptions.ScriptException;

public class ValueSaveIntoViewModelCreator implements ConfigPanelViewModelCreator {

  /**
   * Both suffix constants are lowercase because the element name is lowercased before it is
   * compared and rebuilt in getTypeFilterId.
   */
  private static final String VALUE_STRING = "value";
  private static final String SAVEINTO_STRING = "saveinto";
  /**
   * The same list instance is returned on every call to acceptedAdditionalParameters.
   */
  private static final List<OptionalParameter> acceptedAdditionalParameters =
      Lists.newArrayList(OptionalParameter.VARIABLES);
  private static final BindingsDictionaryToNestedChoiceFunction BINDINGS_TO_NESTED_CHOICE_FN =
      new BindingsDictionaryToNestedChoiceFunction();
  private final ExpressionDocumentationReader docReader = ExpressionDocumentationReader.getExpressionDocumentationReader();

  @Override
  public boolean handles(ViewModelCreatorParameters params, String type) {
    // This function is responsible for creation of the view model for all "saveinto" params for rules and functions. 
    if (null == params.getParentParseModel() || params.getParentParseModel().isNull()) {
      // if there is no parent model, it cannot be a "saveinto" parameter
      return false;
    }
    // The trigger is rebuilt on each call from the current variable collections and the parent
    // parse model.
    HierarchySelectionTrigger trigger = HierarchySelectionTrigger.create(
        params.getVariableCollections(), params.getParentParseModel());
    return trigger.isTriggeredBy(params.getCurrentParseModel());
  }
  
  /**
   * Takes the last path element's runtime value as a string; for a path ending in "saveInto" it
   * returns "saveInto". An empty path would raise an index error, so callers must check for that
   * first.
   */
  private String getLastPathPiece(Value path) {
    Variant[] unwrappedPath = (Variant[]) path.getRuntimeValue().getValue();
    return unwrappedPath[unwrappedPath.length - 1].getRuntimeValue().getValue().toString();
  }

  @Override
  public List<OptionalParameter> acceptedAdditionalParameters() {
    return acceptedAdditionalParameters;
  }
  
  @Override
  public Value createConfigPanelViewModel(EvalPath parent, AppianScriptContext scriptContext,
      ViewModelCreatorParameters params) throws ScriptException {
    // Each failed check throws NullPointerException with the given message before any work is
    // done.
    Preconditions.checkNotNull(params.getPath(), "Current path cannot be null");
    Preconditions.checkNotNull(params.getCurrentParseModel(), "Current parse model cannot be null");
    Preconditions.checkNotNull(params.getParentParseModel(), "Parent parse model cannot be null");
    // The earlier null checks must run first because this line dereferences the path and its
    // Variant[] value.
    Preconditions.checkElementIndex(0, params.getPath().getValue().length, "Path cannot be empty");

    Value<Variant[]> path = params.getPath();
    // The one type id drives both the filtering of the inline choices and the typeFilter field of
    // the model.
    Integer typeFilterId = getTypeFilterId(params.getParentParseModel(), params.getCurrentParseModel());

    VariableCollection[] variableCollections = params.getVariableCollections();
    // The pool wraps the same collections array that is passed to the nested-choice conversion.
    VariablePool variablePool = new VariablePool(variableCollections);

    // Only variables matching the type id are offered, because the filter type is SPECIFIED and
    // the id is given.
    Value<?> nestedChoices = BINDINGS_TO_NESTED_CHOICE_FN.convertToNestedChoice(variableCollections, FilterType.SPECIFIED,
        Optional.of(typeFilterId.longValue()), false, scriptContext.getTypeService()).toValue();

    ParseModel parentParseModel = new LazyParseModel(params.getParentParseModel());
    ParseModel currentParseModel = new LazyParseModel(params.getCurrentParseModel());
    String parameterDisplayName = GetParameterDisplayNameAppianInternal.getParameterDisplayName(parentParseModel, currentParseModel, scriptContext.getLocale());
    // The node's raw text becomes the starting value; getDisplayValue and getInitialValue both
    // read it.
    Value<String> currentValue = Type.STRING.valueOf(currentParseModel.getValue());
    ValueSaveIntoViewModel model = ValueSaveIntoViewModel.getBuilder()
        .setTitle(Type.STRING.valueOf(parameterDisplayName))
        .setPath(path)
        .setSavePaths(makeSavePaths(path))
        .setVariables(params.getVariables())
        .setInlineChoices(nestedChoices)
        .setTypeFilter(Type.INTEGER.valueOf(typeFilterId))
        .setDisplayValue(getDisplayValue(variablePool, currentValue))
        .setInitialValue(getInitialValue(variablePool, currentValue));

    return model.build();
  }

  /**
   * Builds a single-entry dictionary that maps the last path piece to the full path; for a path
   * ending in "saveInto" the result is {saveInto: path}.
   */
  private Value<Dictionary> makeSavePaths(Value<Variant[]> path) {
    FluentDictionary savePaths = new FluentDictionary();
    String key = getLastPathPiece(path);
    savePaths.put(key, path);
    return savePaths.toValue();
  }

  /**
   * Returns a Type.NULL value when the text is null, is not a valid variable expression, or is
   * absent from the pool. Otherwise it formats a display name from the tokens, generated with
   * false, and the pool's signature for that variable.
   */
  private Value<String> getDisplayValue(VariablePool variables,
      Value parseModelValueField) {
    if (!isNull(parseModelValueField)) {
      String currentValue = (String) parseModelValueField.getRuntimeValue().getValue();
      VariableExpression givenVariable = VariableExpression.create(currentValue);
      if (givenVariable.isValidVariable() && variables.containsVariable(givenVariable)) {
        VariableBindingsTokenGenerator tokenGenerator = VariableBindingsTokenGenerator.getInstance();
        VariableBindingsTokens tokens = tokenGenerator.generateTokens(currentValue, false);

        VariableSignature variable = variables.getVariable(givenVariable);
        String formattedValue = VariableBindingsNameFormatter.formatPathDisplayName(tokens.getTokens(), variable);
        return Type.STRING.valueOf(formattedValue);
      }
    }
    return Type.NULL.nullValue();
  }

  /**
   * Uses the same checks as getDisplayValue, but generates tokens with true and formats them as an
   * expressionable name without a signature, giving the editable form instead of the display form.
   */
  private Value<String> getInitialValue(VariablePool variables,
      Value parseModelValueField) {
    if (!isNull(parseModelValueField)) {
      String currentValue = (String) parseModelValueField.getRuntimeValue().getValue();
      VariableExpression givenVariable = VariableExpression.create(currentValue);
      if (givenVariable.isValidVariable() && variables.containsVariable(givenVariable)) {
        VariableBindingsTokenGenerator tokenGenerator = VariableBindingsTokenGenerator.getInstance();
        VariableBindingsTokens tokens = tokenGenerator.generateTokens(currentValue, true);

        return Type.STRING.valueOf(VariableBindingsNameFormatter.formatPathExpressionableName(tokens.getTokens()));
      }
    }
    return Type.NULL.nullValue();
  }

  /**
   * Maps a saveInto parameter to its value counterpart before looking up the documented type.
   * "selectionSaveInto" lowercases to "selectionsaveinto" and becomes "selectionvalue", and
   * "saveInto" becomes "value". Any other name is used as is, lowercased.
   */
  private Integer getTypeFilterId(Value<? extends FieldAddressable> parentModelValue,
      Value<? extends FieldAddressable> currentModelValue) {

    LazyParseModel parentModel = new LazyParseModel(parentModelValue);
    LazyParseModel currentModel = new LazyParseModel(currentModelValue);

    String parameterName = currentModel.getElementName().toLowerCase();
    String valueParameterName;
    if (parameterName.endsWith(SAVEINTO_STRING)) {
      valueParameterName = parameterName.substring(0, parameterName.length() - SAVEINTO_STRING.length()) + VALUE_STRING;
    }
    else {
      valueParameterName = parameterName;
    }
    // The lookup keys on the parent's first subtype, the parent's name and the derived parameter
    // name, and the result is narrowed to int.
    return docReader.getRuleInputType(parentModel.getSubtypes().get(0), parentModel.getName(), valueParameterName).intValue();
  }
}
