/*
 * Builds the navigator view model for a parse model whose expression is a variable in the RI or
 * LOCAL domain. handles renders the current parse model back to expression text, parses it as an
 * indexed variable definition, and accepts it only when checkValidDomainAndValidVariable passes.
 * createNavigatorViewModel renders the same text again, uses the shared pattern to pick the
 * indexed or plain parse, and sets the domain-qualified name as primary text. Any text after a
 * later colon becomes the secondary text.
 */
package com.torneno.core.expr.fn.viewmodel;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.designview.ParseModelToExpression;
import com.torneno.exprdesigner.data.VariableExpression;
import com.google.gwt.regexp.shared.RegExp;

import com.torneno.core.expr.exceptions.ScriptException;

public final class VariableViewModelCreator implements NavigatorViewModelCreator {
	private final static VariableViewModelCreator INSTANCE = new VariableViewModelCreator();
	private static final char COLON = ':';
	/**
	 * Case-insensitive match of text that starts with the RI or LOCAL domain text and "!",
	 * followed by a run with no colon, CR, LF or slash that contains a dot; nothing is required
	 * after that run, so trailing text is allowed.
	 */
	private static final RegExp variableDefinitionWithIndexing = RegExp.compile("^(" + Domain.RI.toString() + "|" + Domain.LOCAL.toString() + ")\\![^\\:\\r\\n\\/]*\\.[^\\:\\r\\n\\/]*", "i");

	private VariableViewModelCreator() {}

	public static VariableViewModelCreator getInstance() {
		return INSTANCE;
	}

	/*
	 * Checks if an expression is declaring a variable to determine whether or
	 * not the VariableViewModelCreator class is responsible for
	 * creating the ViewModel for the given parseModel.
	 */
	@Override
	public boolean handles(ViewModelCreatorParameters params, String type) {
		String expression = ParseModelToExpression.getExpression(params.getCurrentParseModel());

		// Always uses the indexed factory here, even for text with no dot, so acceptance depends
		// only on validity and domain.
		VariableExpression variableExpression = VariableExpression.createIndexedVariableDefinition(Domain.DEFAULT, expression);
		return checkValidDomainAndValidVariable(variableExpression);
	}

	@Override
	public NavigatorViewModel createNavigatorViewModel(EvalPath evalPath, AppianScriptContext appianScriptContext, ViewModelCreatorParameters params) throws ScriptException {
		NavigatorViewModel viewModel = NavigatorViewModelCreatorHelper.createChildNavigatorViewModel(evalPath, appianScriptContext, params);
		String value = ParseModelToExpression.getExpression(params.getCurrentParseModel());
		VariableExpression variableExpression;
		if (variableDefinitionWithIndexing.test(value)) {
			// Case 1: index operator exists in variable
			variableExpression = VariableExpression.createIndexedVariableDefinition(Domain.DEFAULT, value);
		} else {
			// Case 2: variable with no defaults or indexing
			variableExpression = VariableExpression.createVariableDefinition(Domain.DEFAULT, value);
		}

		String varName = variableExpression.getNameWithDomain();
		// The colon search starts after the parsed expression, so a colon inside the variable part
		// is skipped. For example, if "X!a: 1" parses to a 3-character expression, the colon is
		// found at 3 and the secondary text is "1". With no such colon, idx is -1 and no secondary
		// text is set.
		int idx = value.indexOf(COLON, variableExpression.getExpressionWithDomain().length());
		if (idx >= 0) {
			viewModel.setSecondaryText(value.substring(idx + 1).trim());
			viewModel.setSecondaryType(NavigatorViewModel.NavigatorViewModelType.EXPRESSION);
		}

		viewModel.setPrimaryText(varName);
		viewModel.setPrimaryType(NavigatorViewModel.NavigatorViewModelType.VARIABLE);

		return viewModel;
	}

	/**
	 * An invalid variable is rejected before its domain is read, and any domain other than RI or
	 * LOCAL is rejected.
	 */
	private boolean checkValidDomainAndValidVariable(VariableExpression variableExpression) {
		if (!variableExpression.isValidVariable()) {
			return false;
		}

		Domain domain = variableExpression.getDomain();
		return Domain.RI.equals(domain) || Domain.LOCAL.equals(domain);
	}

	/**
	 * Lets code in this package test text against the same compiled pattern that
	 * createNavigatorViewModel uses.
	 */
	protected static RegExp getRegex() {
		return variableDefinitionWithIndexing;
	}
}
