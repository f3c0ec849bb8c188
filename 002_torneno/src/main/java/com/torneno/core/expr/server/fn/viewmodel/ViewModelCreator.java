package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.parsemodel.ParseModelNodeType;
import com.google.common.collect.Lists;

import java.util.List;

/** This interface will be implemented by ViewModelCreator implementations. */
public interface ViewModelCreator {
  /** Key for the value field in configuration popup. */
  String VALUE_KEY = "value";
  /** Key for the value field in the configuration model. Use when the configuration model value is a string. */
  String TITLE_KEY = "title";
  /** Key for the path field in configuration popup. */
  String PATH_KEY = "path";
  /** Indicates that the ParseModelNode label should be rendered using the specified uiRule. */
  String UI_RULE_KEY = "uiRule";

  /**
   * Checks if the current ParseModelNode, the given list of keys, or the show when constraint on the
   * configuration model passes.
   * 
   * @param params the parameters which get passed to this function when invoking this viewModelCreator.
   * @param key parseModelNodeType which is simply the ParseModelNodeType value of the ParseModelNode in the current
   * @return if this viewModelCreator handles this key.
   */
  boolean handles(ViewModelCreatorParameters params, ParseModelNodeType key);

  /**
   * Returns additional parameters that this ViewModelCreator needs.
   * @return A list of additional parameters.
   */
  default List<ViewModelCreatorParameters.OptionalParameter> acceptedAdditionalParameters() {
    // Returns a fresh empty list, so by default filterOptionalParams drops every optional
    // parameter unless an implementation overrides this.
    return Lists.newArrayList();
  }

  /**
   * Accept a set of a ViewModelCreatorParameters and filter out any additional parameters not in acceptedAdditionalParameters. This method also copies the
   * parameters so that they can be modified.
   * 
   * @param params the parameters for this viewModelCreator.
   * @return a transformed set of ViewModelCreator parameters.
   */
  default ViewModelCreatorParameters filterOptionalParameters(ViewModelCreatorParameters params) {
    // A null optional-parameters value gives a clone with an empty dictionary.
    return params.cloneAndFilterOptionalParams(acceptedAdditionalParameters());
  }

}
