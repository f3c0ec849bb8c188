package com.torneno.core.expr.fn.viewmodel;

import com.google.common.collect.Lists;

import java.util.List;

public interface ViewModelCreator {
	String PATH_KEY = "path";
	String VALUE_KEY = "value";
	String UI_RULE_KEY = "uiRule";
	String TITLE_KEY = "title";

	/**
	 * This method checks if a PS corresponds to a view model that this class can create.
	 *
	 * It is important that these methods do not have side-effects when executed before ruling
	 * in favor of the current class.
	 */
	boolean handles(ViewModelCreatorParameters params, String type);

	/**
	 * By default no optional parameters are accepted, so filterOptionalParams drops them all
	 * unless this is overridden.
	 */
	default List<ViewModelCreatorParameters.OptionalParameter> acceptedAdditionalParameters() {
		return Lists.newArrayList();
	}

	/**
	 * Builds a new parameters object and leaves the one passed in unchanged.
	 */
	default ViewModelCreatorParameters filterOptionalParameters(ViewModelCreatorParameters params) {
		return params.cloneAndFilterOptionalParams(acceptedAdditionalParameters());
	}
}
