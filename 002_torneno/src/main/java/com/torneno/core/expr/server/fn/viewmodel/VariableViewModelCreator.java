package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.server.fn.designview.ParseModelToExpression;
import com.torneno.core.data.parsemodel.ParseModelNodeType;
import com.torneno.exprdesigner.data.VariableExpression;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Builds the navigator view model of a variable node.
 */
public final class VariableViewModelCreator implements NavigatorViewModelCreator {
  private static final char COLON = ':';
  private static final VariableViewModelCreator INSTANCE = new VariableViewModelCreator();
  /**
   * A valid variable in any other domain is not handled by this creator.
   */
  private static final Set<Domain> VALID_DOMAINS = Sets
      .newHashSet(Domain.RI, Domain.LOCAL, Domain.RECORD_FIELD, Domain.RECORD_PROPERTY);
  
  private VariableViewModelCreator() {    
  }

  /**
   * Returns the singleton instance of {@code VariableViewModelCreator}.
   * 
   * @return the instance
   */
  public static VariableViewModelCreator getInstance() {
    return INSTANCE;
  }

  /**
   * @see com.torneno.core.expr.server.fn.viewmodel.ViewModelCreator#handles(ViewModelCreatorParameters, ParseModelNodeType)
   * Handles nodes whose expression is a valid variable in one of the supported domains.
   */
  @Override
  public boolean handles(ViewModelCreatorParameters params, ParseModelNodeType key) {
    String expression = ParseModelToExpression.getExpression(params.getCurrentParseModel());
    // The expression is parsed with Domain.DEFAULT, and only a valid parse whose domain is in
    // VALID_DOMAINS is accepted.
    VariableExpression variableExpression = VariableExpression.create(Domain.DEFAULT, expression);
    return checkValidDomainAndValidVariable(variableExpression);
  }

  /**
   * @param params the parameters which get passed to this function when invoking this viewModelCreator.
   * @return {@link NavigatorViewModel} with the variable name as primary text and any expression after the colon as secondary text.
   */
  @Override
  public NavigatorViewModel createNavigatorViewModel(ViewModelCreatorParameters params) {
    NavigatorViewModel viewModel = ParentNavigatorViewModelCreator.createChildNavigatorViewModel(params);
    String value = ParseModelToExpression.getExpression(params.getCurrentParseModel());
    VariableExpression variableExpression = VariableExpression.create(Domain.DEFAULT, value);

    String varName = variableExpression.getIndexedNameWithDomain();
    String varExpression = variableExpression.getIndexedExpressionWithDomain();
    // The search starts after the indexed expression's length, so no colon inside the variable
    // part is taken. For "local!x: 1 + 2" with a 7-character expression part, the colon at index 7
    // gives secondary text "1 + 2".
    int colonIndex = value.indexOf(COLON, varExpression.length());
    if (colonIndex >= 0) {
      viewModel.setSecondaryText(value.substring(colonIndex + 1).trim());
      viewModel.setSecondaryType(NavigatorViewModel.NavigatorViewModelType.EXPRESSION);
    }
    // The primary text is set whether or not a colon was found.
    viewModel.setPrimaryText(varName);
    viewModel.setPrimaryType(NavigatorViewModel.NavigatorViewModelType.VARIABLE);
    return viewModel;
  }

  private boolean checkValidDomainAndValidVariable(VariableExpression variableExpression) {
    // Validity is checked before the domain is read.
    if (!variableExpression.isValidVariable()) {
      return false;
    }
    Domain domain = variableExpression.getDomain();
    return VALID_DOMAINS.contains(domain);
  }

}
