/*
 * Configures a variable picker for parameters that come in value/saveinto pairs. handles stores
 * the variable collections from the VARIABLES bindings on the instance and asks a
 * HierarchySelectionTrigger, built from them and the parent's value, whether the current value
 * triggers it. getDisplayValue, getInitialValue and the inherited inline choices then read those
 * stored collections, so handles must run on the same instance first. The type filter is SPECIFIED
 * and uses the rule-input type documented for the paired value parameter. Display and initial
 * values are filled only when the current value parses to a valid variable found in the pool;
 * otherwise they are empty strings.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.fn.variablesearch.VariableBindingsSearch;
import com.torneno.exprdesigner.ExpressionDocumentationReader;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.core.data.parsemodel.ParseModelNodeType;
import com.torneno.exprdesigner.data.VariableExpression;
import com.torneno.exprdesigner.data.VariableSignature;
import com.torneno.exprdesigner.presentation.HierarchySelectionTrigger;
import com.torneno.exprdesigner.variablebindingsutils.VariableBindingsNameFormatter;
import com.torneno.exprdesigner.variablebindingsutils.VariableBindingsTokenGenerator;
import com.torneno.exprdesigner.variablebindingsutils.VariableBindingsTokens;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.Optional;

/**
 * A view model creator for the value parameter in fns that have xxxvalue and xxxsaveinto
 * parameter pairs.
 */
final class ValueSaveIntoViewModelCreator extends VariablePickerViewModelCreator
{
  private final ExpressionDocumentationReader docReader = ExpressionDocumentationReader.getExpressionDocumentationReader();
  private static final String VALUE_STRING = "value";
  private static final String SAVEINTO_STRING = "saveinto";

  public ValueSaveIntoViewModelCreator()
  {
    // Only the VARIABLES optional parameter is requested for this creator.
    super(Lists.newArrayList(ViewModelCreatorParameters.OptionalParameter.VARIABLES));
  }

  @Override
  public boolean handles(ViewModelCreatorParameters params, ParseModelNodeType type)
  {
    ParseModel parentParseModel = params.getParentParseModel();
    if (null == parentParseModel)
    {
      // Returns before the stored collections are replaced, so those from the previous call
      // remain.
      return false;
    }
    // Shared state that later calls on this instance depend on.
    setVariableCollections(params.getVariableCollectionsFromBindings(ViewModelCreatorParameters.OptionalParameter.VARIABLES));
    HierarchySelectionTrigger trigger = HierarchySelectionTrigger.create(
        getVariableCollections(),
        parentParseModel.toValue());

    return trigger.isTriggeredBy(params.getCurrentParseModel().toValue());
  }

  @Override
  public VariableBindingsSearch.FilterType getFilterType()
  {
    return VariableBindingsSearch.FilterType.SPECIFIED;
  }

  @Override
  public Optional<Long> getFilterId(ViewModelCreatorParameters params)
  {
    return getTypeFilterId(params.getParentParseModel(), params.getCurrentParseModel());
  }

  @Override
  public String getDisplayValue(ViewModelCreatorParameters params)
  {
    String value = params.getCurrentParseModel().getValue();
    VariablePool variables = new VariablePool(getVariableCollections());
    if (!Strings.isNullOrEmpty(value))
    {
      VariableExpression givenVariable = VariableExpression.create(value);
      if (givenVariable.isValidVariable() && variables.containsVariable(givenVariable))
      {
        VariableBindingsTokenGenerator tokenGenerator = VariableBindingsTokenGenerator.getInstance();
        // The display name is formatted from tokens generated with false plus the matching
        // variable signature. getInitialValue instead uses tokens generated with true and no
        // signature.
        VariableBindingsTokens tokens = tokenGenerator.generateTokens(value, false);
        VariableSignature variable = variables.getVariable(givenVariable);
        return VariableBindingsNameFormatter.formatPathDisplayName(tokens.getTokens(), variable);
      }
    }
    return "";
  }

  @Override
  public String getInitialValue(ViewModelCreatorParameters params)
  {
    String value = params.getCurrentParseModel().getValue();
    VariablePool variables = new VariablePool(getVariableCollections());
    if (!Strings.isNullOrEmpty(value))
    {
      VariableExpression givenVariable = VariableExpression.create(value);
      if (givenVariable.isValidVariable() && variables.containsVariable(givenVariable))
      {
        VariableBindingsTokenGenerator tokenGenerator = VariableBindingsTokenGenerator.getInstance();
        VariableBindingsTokens tokens = tokenGenerator.generateTokens(value, true);
        return VariableBindingsNameFormatter.formatPathExpressionableName(tokens.getTokens());
      }
    }
    return "";
  }

  @Override
  protected Dictionary getVariables(ViewModelCreatorParameters params)
  {
    return params.getVariableBindings(ViewModelCreatorParameters.OptionalParameter.VARIABLES).getValue();
  }

  @Override
  public boolean getExcludeDomain()
  {
    // The picker lists only the filtered kinds and offers no free-text entry.
    return false;
  }

  @Override
  public boolean isTextLiteral()
  {
    return false;
  }

  private Optional<Long> getTypeFilterId(ParseModel<ParseModel> parentModel, ParseModel<ParseModel> currentModel)
  {
    // The name is lower-cased so that mixed-case names match SAVEINTO_STRING. Example:
    // "selectionSaveInto" becomes "selectionsaveinto"; removing the 8 characters of "saveinto" and
    // appending "value" gives "selectionvalue".
    String parameterName = currentModel.getElementName().toLowerCase();
    String valueParameterName;
    // a saveinto parameter takes the type of its paired value parameter
    if (parameterName.endsWith(SAVEINTO_STRING))
    {
      valueParameterName = parameterName.substring(0, parameterName.length() - SAVEINTO_STRING.length()) + VALUE_STRING;
    }
    else
    {
      valueParameterName = parameterName;
    }
    return Optional.of(
      docReader.getRuleInputType(parentModel.getSubtypes().get(0), parentModel.getName(), valueParameterName));
  }
}
